/*
 * Shows a TopoMap in an AWT window: the constructor sizes, titles and shows the frame, and paint
 * redraws the whole picture on each repaint. paint draws a gray grid, widens the map's edit window
 * by every edge's MBR to get drawing bounds, then derives one scale factor and uses the same
 * transform to project edges, nodes and face labels. The frame shares state with the map: the
 * constructor reads map.topologyName, and paint reads map.editWindow and sets it when it is null.
 */
package oracle.spatial.topo;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;

/** Class TopoFrame represents the GUI of an object of
 *  TopoMap class.
 */
public class TopoFrame extends Frame
{
    /** A TopoMap object associated with an object of
     * TopoFrame class.
     */
    private TopoMap map;

    /** Constructs a new TopoFrame object with 1 type
     *  parameter.
     */
    public TopoFrame(final TopoMap map)
    {
        // The map is stored before show(), because paint may run once the frame is visible and it
        // reads this field.
        this.map = map;
        this.addWindowListener(new WindowAdapter(){
            public void windowClosing(WindowEvent we){
                // Closing only disposes this window; nothing here calls System.exit on close.
                dispose();
            }
        });
        setSize(840, 840);
        setLocation(10, 30);
        setBackground(Color.black);
        setTitle("Topology " + map.topologyName);
        show();
    }

    /** Paints the topology map represented by an object of TopoMap class.
     */
    public void paint(Graphics g)
    {
        // border and width describe a 740-pixel square plot inset 50 pixels in the 840x840 frame
        // (50+740+50=840).
        int border = 50;
        int width = 740;

        // clear the window area.
        g.clearRect(0, 0, 840, 840);

        // draw grids.
        g.setColor(new Color(120, 120, 120));
        // Eleven lines in each direction give ten cells; for i=5 the line sits at 5*740/10+50=420.
        for (int i = 0; i < 11; i++)
        {
            g.drawLine(i * width / 10 + border,
                       border,
                       i * width / 10 + border,
                       width + border);
            g.drawLine(border,
                       i * width / 10 + border,
                       width + border,
                       i * width / 10 + border);
        }

        // draw the edges.
        g.setColor(new Color(180, 180, 180));
        try
        {
            g.setColor(new Color(255, 80, 80));
            Iterator iter = map.getEdgeIterator();
            Point2DD[] bounds = new Point2DD[2];
            // editWindow is filled from the cache bounds on the first paint and then reused;
            // bounds holds copies of its corners, so the loop below widens only the local copy.
            if (map.editWindow == null)
            {
                map.editWindow = map.getCacheBounds();
            }
            bounds[0] = new Point2DD(map.editWindow[0]);
            bounds[1] = new Point2DD(map.editWindow[1]);
            Point2DD tmpMBR[] = new Point2DD[2];
            tmpMBR[0] = new Point2DD();
            tmpMBR[1] = new Point2DD();
            Edge edge;

            while (iter.hasNext())
            {
                edge = (Edge)iter.next();
                // Each edge's MBR can only enlarge the bounds, so edges lying outside the edit
                // window still fit on screen.
                edge.computeMBR(tmpMBR);
                if (tmpMBR[0].x < bounds[0].x)
                {
                    bounds[0].x = tmpMBR[0].x;
                }
                if (tmpMBR[0].y < bounds[0].y)
                {
                    bounds[0].y = tmpMBR[0].y;
                }
                if (tmpMBR[1].x > bounds[1].x)
                {
                    bounds[1].x = tmpMBR[1].x;
                }
                if (tmpMBR[1].y > bounds[1].y)
                {
                    bounds[1].y = tmpMBR[1].y;
                }
            }
            // One factor for both axes keeps the aspect ratio: extents of 200 by 100 give coeff
            // 740/200=3.7, so the y range fills only 370 pixels.
            double coeff = (double)width /
                           Math.max(bounds[1].x - bounds[0].x,
                                    bounds[1].y - bounds[0].y);
            Point2DD pa;
            Point2DD pb;
            iter = map.getEdgeIterator();
            while (iter.hasNext())
            {
                edge = (Edge)iter.next();
                pa = edge.coords[0];
                int x1 = (int)Math.round(coeff * (pa.x - bounds[0].x)) + border;
                // Subtracting from width flips the y axis, since screen y grows downward; a point
                // at bounds[0].y lands at 740+50=790.
                int y1 = (int)(width - Math.round(coeff * (pa.y - bounds[0].y))) + border;
                int x2, y2;
                for (int i = 1; i < edge.coords.length; i++)
                {
                    pb = edge.coords[i];
                    x2 = (int)Math.round(coeff * (pb.x - bounds[0].x)) + border;
                    y2 = (int)(width - Math.round(coeff * (pb.y - bounds[0].y))) + border;
                    g.drawLine(x1, y1, x2, y2);
                    g.fillOval(x2 - 2, y2 - 2, 5, 5);
                    // Only the first segment of each edge gets the arrowhead and the ID label,
                    // both placed at its midpoint.
                    if (i == 1)
                    {
                        int dx = x2 - x1, dy = y2 - y1;
                        double norm = Math.sqrt(dx * dx + dy * dy);
                        // The two barbs are the segment direction rotated by +135 and -135
                        // degrees, with 0.707 as cos 45 and division by norm giving unit length,
                        // so both point back toward the start and mark the edge's direction.
                        double unitDx1 = 0.707 * (dy - dx) / norm;
                        double unitDy1 = 0.707 * (-dy - dx) / norm;
                        double unitDx2 = 0.707 * (-dy - dx) / norm;
                        double unitDy2 = 0.707 * (-dy + dx) / norm;
                        int middlex = (x2 + x1) / 2;
                        int middley = (y2 + y1) / 2;
                        g.drawLine(middlex,
                                   middley,
                                   middlex + (int)(10 * unitDx1),
                                   middley + (int)(10 * unitDy1));
                        g.drawLine(middlex,
                                   middley,
                                   middlex + (int)(10 * unitDx2),
                                   middley + (int)(10 * unitDy2));
                        g.drawString(new Integer(edge.id).toString(),
                                     middlex + 6,
                                     middley + 6);
                    }
                    x1 = x2;
                    y1 = y2;
                }
            }

            // draw the nodes.
            g.setColor(new Color(140, 140, 255));
            Iterator iter1 = map.getNodeIterator();
            Node node;
            Point2DD p;
            while (iter1.hasNext())
            {
                node = (Node)iter1.next();
                p = node.coord;
                int x = (int)Math.round(coeff * (p.x - bounds[0].x)) + border;
                int y = (int)(width - Math.round(coeff * (p.y - bounds[0].y))) + border;
                g.fillOval(x - 4, y - 4, 8, 8);
                g.drawString(new Integer(node.id).toString(), x - 6, y - 6);
            }

            // draw the face numbers.
            g.setColor(new Color(128, 255, 128));
            iter1 = map.getFaceIterator();
            Face face;
            while (iter1.hasNext())
            {
                face = (Face)iter1.next();
                // The universe face is skipped, so only the other faces receive a label.
                if (face.id == TopoMap.UNIVERSE_FACE)
                {
                    continue;
                }
                // The boundary edge ID is signed; its sign decides below which end of the edge's
                // coordinates is read.
                int faceEdgeId = face.boundaryEdge;
                Edge faceEdge = map.getEdge(faceEdgeId);
                // A negative boundary edge ID means the edge is traversed in reverse, so its last
                // two points are used instead of its first two.
                int x1 = (int)Math.round(coeff *
                                         (faceEdge.coords[faceEdgeId > 0
                                                          ? 0 :
                                                          faceEdge.coords.length - 1].x -
                                          bounds[0].x)) + border;
                int y1 = (int)
                         (width -
                          Math.round(coeff * (faceEdge.coords[faceEdgeId > 0 ?
                        0 :
                        faceEdge.coords.length - 1].y -
                                              bounds[0].y))) + border;
                int x2 = (int)Math.round(coeff *
                                         (faceEdge.coords[faceEdgeId > 0
                                                          ? 1 :
                                                          faceEdge.coords.length - 2].x -
                                          bounds[0].x)) + border;
                int y2 = (int)
                         (width -
                          Math.round(coeff * (faceEdge.coords[faceEdgeId > 0 ?
                        1 :
                        faceEdge.coords.length - 2].y -
                                              bounds[0].y))) + border;
                int dx = x2 - x1, dy = y2 - y1;
                double norm = Math.sqrt(dx * dx + dy * dy);
                // The label sits 16 pixels from the midpoint of the boundary's first segment along
                // (dy, -dx)/norm, a unit vector perpendicular to that segment; adding 0.5 before
                // the int cast rounds the position.
                g.drawString(new Integer(face.id).toString(),
                             (int)((x2 + x1) / 2.0 + dy * 16.0 / norm + 0.5),
                             (int)((y2 + y1) / 2.0 - dx * 16.0 / norm + 0.5));
            }
        }
        catch (Exception e)
        {
            // Any exception raised while painting prints its stack trace and then ends the whole
            // JVM, not just this window.
            e.printStackTrace();
            System.exit(1);
        }

    }
}
