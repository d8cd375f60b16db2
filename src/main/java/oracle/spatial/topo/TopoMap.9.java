package oracle.spatial.topo;

import java.awt.geom.Point2D;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;

/**
* class <code> TopoMap </code> represents a topology map
**/

public class TopoMap {

    Int reuseInt = new Int();
    boolean snapGrid = false;

    private int srid;

    private HashMap nodeHashMap;
    private HashMap faceHashMap;

    private boolean isEditable = false;

    Point2DD editWindow [];
    private boolean isWholeTopologyLoaded = false;
    private boolean isWindowLoaded = false;

    private boolean areEdgesIndexed = false;
    private boolean areFacesIndexed = false;
    private RTree edgeRTree;
    private RTree faceRTree;

    class AlongSegmentComparator implements Comparator
    {
       Point2DD p;
       AlongSegmentComparator(Point2DD _p)
       {
           p = new Point2DD(_p);
       }
       public int compare(Object o1, Object o2)
       {
           // Squared distances from p give the same order as true distances without a square root.
           // Equal distances compare as 0.
           double d1 = (((SmartPoint)o1).coord.x - p.x)*(((SmartPoint)o1).coord.x - p.x) +
                    (((SmartPoint)o1).coord.y - p.y)*(((SmartPoint)o1).coord.y - p.y);
           double d2 = (((SmartPoint)o2).coord.x - p.x)*(((SmartPoint)o2).coord.x - p.x) +
                    (((SmartPoint)o2).coord.y - p.y)*(((SmartPoint)o2).coord.y - p.y);
           if(d1>d2) return 1;
           if (d1==d2) return 0;
           return -1;
       }
    }

    class AlongEdgeComparator implements Comparator
    {
        Edge e;
        AlongEdgeComparator(Edge _e)
        {
           e = _e;
        }
        public int compare(Object o1, Object o2)
        {
            EdgeSplit sp1 = (EdgeSplit)o1;
            EdgeSplit sp2 = (EdgeSplit)o2;
            // Splits are ordered by the vertex they follow, so every split after vertex 2 comes
            // before any split after vertex 3.
            if (sp1.vertex > sp2.vertex) return 1;
            if (sp1.vertex < sp2.vertex) return -1;
            // At the same vertex, a split lying exactly on the vertex sorts before one lying
            // inside the following segment. Ties after that are broken by distance from the
            // vertex.
            if (sp1.openSet && !sp2.openSet) return 1;
            if (sp2.openSet && !sp1.openSet) return -1;

            Point2DD p = e.coords[sp1.vertex];
            double d1 = (sp1.coord.x - p.x)*(sp1.coord.x - p.x) +(sp1.coord.y - p.y)*(sp1.coord.y - p.y);
            double d2 = (sp2.coord.x - p.x)*(sp2.coord.x - p.x) +(sp2.coord.y - p.y)*(sp2.coord.y - p.y);
            if(d1>d2) return 1;
            if (d1==d2) return 0;
            return -1;
        }
    }

    class SmartPoint
    {
        int index;
        Point2DD coord = new Point2DD();
        SmartPoint next = null;
        SmartPoint prev = null;
        ArrayList aL = null; // keeps point splits for tree edges
        IntArrayList nodeList = null;
        int nodeID;        

        // created and assigned nodeID in case the point was inserted
        // and used as a node positioned in the middle of a given edge
        
        SmartPoint() {}
        SmartPoint(Point2DD _coord)
        {
           coord.x = _coord.x;
           coord.y = _coord.y;
        }
        SmartPoint(int _index, Point2DD _coord)
        {
           index = _index;
           coord.x = _coord.x;
           coord.y = _coord.y;
        }       
    }

    class EdgeSplit
    {
      Point2DD coord = new Point2DD();
      SmartPoint sp ;
      int vertex ;  // split goes after vertix
      boolean openSet; // point on line but not on the vertex or anypoint;
      EdgeSplit() { }

      EdgeSplit(Point2DD _coord, SmartPoint _sp, int _vertex, boolean _openSet)
      {
      	coord.x = _coord.x;
      	coord.y = _coord.y;
      	sp = _sp;
      	vertex = _vertex;
      	openSet = _openSet;
      }
    }

    class PointStackEntry
    {
         SmartPoint sp;
         boolean fromTree;
         PointStackEntry() {}
         PointStackEntry(SmartPoint _sp, boolean _fromTree)
         {
             sp = _sp;
             fromTree = _fromTree;
         }
    }

    
    /**
     * Inserts a polygon geometry and its constitutive edges into the
     * topological data model representation.  Returns (as an <code>int[]</code>) 
     * the array of all new face IDs.
     * @param geom The polygon geometry being inserted
     * @return The array of all new face IDs.
     * @throws InvalidTopoOperationException if the parameter is geometrically invalid 
     * @throws SQLException if a SQL Error is encountered
     * @throws TopoEntityNotFoundException is an internal edge creation procedure is invoked with an invalid argument or another internal error occurs.
     * @throws Exception if another error is encountered
     */

    public int[] addPolygonGeometry(JGeometry geom) throws InvalidTopoOperationException, SQLException,
                                        TopoEntityNotFoundException, Exception
    {
        int geomType = geom.getType();
        // Only polygon (3) and multi-polygon (7) geometry types are accepted.
        if ((geomType!=3) && (geomType!=7)) throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry that is not a polygon or multi-polygon");
        if (geom.getSRID()!=srid) throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry whose SRID does not match the topology");
        int elemInfoArray [] = geom.getElemInfo();
        double [] ordinatesArray = geom.getOrdinatesArray();
        // Each element takes three entries in the element info array: offset, element type and
        // interpretation.
        int rings = elemInfoArray.length / 3;

        // Arcs in polygons not currently handled
        for (int i=0; i < rings; i++)
        {
           int etype = elemInfoArray[i*3+1];
           if ((etype==5) || (etype==1005) || (etype==2005)) throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry that contains circular arcs");
       }

       try
       {
           IntArrayList faceIDList = new IntArrayList(40);  
           IntArrayList positiveFaceIDList = new IntArrayList(20);
           // Cycle through rings
           for (int i=rings-1; i >= 0; i--)
           {
               // prepare this ring's coordinates into ptArr
               int offset = elemInfoArray[i*3] - 1;
               // Ordinates for one ring run from its own offset to just before the next ring's.
               // Offsets in the element info are 1-based, so the next start minus 3 is the x index
               // of this ring's last point. For example, starts 1 and 11 give offset 0, endOffset
               // 8 and five points.
               int endOffset = (i==rings-1)? ordinatesArray.length-2 : elemInfoArray[(i+1)*3]-3;
               Point2DD ptArr [] = new Point2DD[(endOffset-offset)/2+1];

               // flip orientation if it is an inner boundary (= elem type 2003)
               if (elemInfoArray[i*3+1] == 2003)
               {
                   int k=0;
                   for (int j=endOffset; j>=offset; j-=2,k++)
                   {
                       ptArr[k] = new Point2DD(ordinatesArray[j], ordinatesArray[j+1]);
                   }
                   // add the face
                   int [] fid = addPolygonGeometry(ptArr);
                   // mark this face as a hole by adding it to the positiveFaceIDList
                   for (int j=0; j<fid.length; j++)
                       positiveFaceIDList.add(fid[j]);
               } else
               {
                  // copy coordinates into ptArr as they are if it is a positive
                  // way outer ring (= elem type 1003)
                  int k=0;
                  for (int j=offset; j<=endOffset; j+=2,k++)
                  {
                      ptArr[k] = new Point2DD(ordinatesArray[j], ordinatesArray[j+1]);
                  }
                  // add the face
                  int [] faceIDArray = addPolygonGeometry(ptArr);

                  // add faces created by addPolygonGeometry(ptArr) to the faceIDList
                  for (int j=0; j<faceIDArray.length; j++)
                      faceIDList.add(faceIDArray[j]);
               }
           }
           // remove faces that are just holes from faceIDList
           for (int i=0; i<positiveFaceIDList.size(); i++)
           {
               // Faces reported for inner rings are taken out, so the result holds only the faces
               // of outer rings.
               faceIDList.remove(faceIDList.indexOf(positiveFaceIDList.get(i)));
           }

           // copy faceIDList into output array
           int [] outFaceIDArray = new int[faceIDList.size()];
           for (int i=0; i<outFaceIDArray.length; i++)
               outFaceIDArray[i] = faceIDList.getInt(i);
           return outFaceIDArray;
       } catch (Exception ex)
        {      rollbackDB();   throw ex;            }
    }

    /**
     * Inserts a polygon geometry and its constitutive edges into the
     * topological data model representation.  Returns (as an <code>int[]</code>) 
     * the array of all new face IDs.
     * @param ptArr The vertices of the polygon being inserted
     * @return The array of all new face IDs.
     * @throws InvalidTopoOperationException if the parameter is geometrically invalid 
     * @throws SQLException if a SQL Error is encountered
     * @throws TopoEntityNotFoundException is an internal edge creation procedure is invoked with an invalid argument or another internal error occurs.
     * @throws Exception if another error is encountered
     */
    public int[] addPolygonGeometry(Point2DD ptArr[]) throws InvalidTopoOperationException, SQLException,
                                        TopoEntityNotFoundException, Exception
    {

        if (!(ptArr[0].equals(ptArr[ptArr.length-1])))
        throw new InvalidTopoOperationException("First and last vertex of polygon input do not coincide");

        // Only counterclockwise rings are accepted, because the left-face logic below relies on
        // the interior lying to the left.
        if (CompGeom.isClockwise(ptArr))
        throw new InvalidTopoOperationException("Input polygon is clockwise");

        try
        {
            int [] addedEdgeAry = addLinearGeometry(ptArr,3);

            // make a list of all the faces on the left and on the right
            IntArrayList leftFaceList = new IntArrayList(20);
            IntArrayList rightFaceList = new IntArrayList(20);
            for (int i=0; i<addedEdgeAry.length; i++)
            {
                Edge e = getEdge(addedEdgeAry[i]);
                // A negative edge ID has the ring running against the edge's stored direction, so
                // its right face is the one on the ring's left. For a counterclockwise ring, the
                // left side is the interior.
                int face_id = (addedEdgeAry[i]>0)? e.boundedFaceL : e.boundedFaceR;
                if (!leftFaceList.contains(face_id))
                    leftFaceList.add(face_id);
                face_id = (addedEdgeAry[i]>0)? e.boundedFaceR : e.boundedFaceL;
                if (!rightFaceList.contains(face_id))
                    rightFaceList.add(face_id);
            }

            double [][]face_mbr_mat = new double[2][2];
            Point2DD []edge_mbr = new Point2DD[2];
            edge_mbr[0] = new Point2DD();
            edge_mbr[1] = new Point2DD();
            Point2DD midPoint = new Point2DD();
            ArrayList candidateFaceList = new ArrayList(40);
            // We are trying to find any faces inside this polygon

            CompGeom.computeMBR(ptArr,edge_mbr);
            // Rows are axes and columns are min then max, the layout the R-tree search takes.
            face_mbr_mat[0][0] = edge_mbr[0].x;
            face_mbr_mat[0][1] = edge_mbr[1].x;
            face_mbr_mat[1][0] = edge_mbr[0].y;
            face_mbr_mat[1][1] = edge_mbr[1].y;
            Face f;
            // find the MBRs inside this one
            faceRTree.search(face_mbr_mat, candidateFaceList);

            for (int i=0; i<(candidateFaceList.size()); i++)
            {
                f = (Face)candidateFaceList.get(i);
                if (!(leftFaceList.contains(f.id) || rightFaceList.contains(f.id)))
                {
                    // test the midpoint of the face's first boundary segment
                    Edge e = getEdge(f.boundaryEdge);
                    midPoint.x = (e.coords[0].x + e.coords[1].x)/2;
                    midPoint.y = (e.coords[0].y + e.coords[1].y)/2;
                    if (CompGeom.incPointInPolygon(midPoint,ptArr, false))
                    leftFaceList.add(f.id);
                }
            }
            // copy list to output array
            int [] outFaceArray = new int[(leftFaceList.size())];
            for (int i=0; i<leftFaceList.size(); i++)
                outFaceArray[i] = leftFaceList.getInt(i);
            return outFaceArray;
        } catch (Exception ex)
        {      rollbackDB();   throw ex;       }
    }


    /**
     * Deletes all nodes that are not coincident with non-trivial (not of nullnode topology type) 
     * point features
     * @return whether any node was removed
     * @throws TopoEntityNotFoundException 
     * @throws SQLException 
     */
    public boolean removeObsoleteNodes() throws TopoEntityNotFoundException,SQLException
    {
        boolean nodeRemovalMade = false;
        Iterator nodeIterator = getNodeIterator();
        // get nodes into array so that removal process may not mess up the iterator
        Node [] nodeAry = new Node[nodeHashMap.size()];
        for (int i=0; i<nodeAry.length; i++)
            nodeAry[i] = (Node)nodeIterator.next();

        for (int i=0; i<nodeAry.length; i++)
            if (nodeAry[i].containFace == 0)
                try
                {
                    removeNode(nodeAry[i].id);
                    nodeRemovalMade = true;
                } catch (InvalidTopoOperationException ex) { ; }

        return nodeRemovalMade;
    }

    /**
     * Inserts an isolated point geometry into the topological data model representation.
     * Returns the ID of node representing the point
     * @param geom The point geometry being inserted
     * @return The ID of the node representing the point.
     * @throws InvalidTopoOperationException if the parameter is geometrically invalid 
     * @throws SQLException if a SQL Error is encountered
     * @throws TopoEntityNotFoundException is an internal edge creation procedure is invoked with an invalid argument or another internal error occurs.
     * @throws Exception if another error is encountered
     */

    public int addPointGeometry(JGeometry geom) throws InvalidTopoOperationException, SQLException,
                                        TopoEntityNotFoundException, Exception
    {
      if (geom.getType()!=1) throw new InvalidTopoOperationException("addPointGeometry called with a geometry that is not a point");
      Point2D pt = geom.getJavaPoint();
      return addPointGeometry(new Point2DD(((Point2D.Double)pt).x, ((Point2D.Double)pt).y));
    }

    public int addPointGeometry(Point2DD intersectionPoint) throws InvalidTopoOperationException, SQLException,
                                         TopoEntityNotFoundException, Exception
    {
        if (!isWindowLoaded && !isWholeTopologyLoaded)
           throw new InvalidTopoOperationException("Attempted to invoke add point geometry with no data loaded");
        if (!isEditable)
           throw new InvalidTopoOperationException("Attempted to invoke add point geometry on read-only data");

        // The window test is inclusive, so a point on the window border is accepted. It is skipped
        // entirely once the whole topology is loaded.
        if ((!isWholeTopologyLoaded) && ((intersectionPoint.x < editWindow[0].x) || (intersectionPoint.x > editWindow[1].x) || (intersectionPoint.y < editWindow[0].y) || (intersectionPoint.y > editWindow[1].y)))
            throw new InvalidTopoOperationException("Attempted to add point geometry outside the update window");

        // Snapping comes before any lookup, so the exact equals tests below compare snapped
        // coordinates.
        if (snapGrid)
        snapToGrid(intersectionPoint);

        // Only failures from here on trigger rollbackDB. The checks above throw without rolling
        // back.
        try
        {
            int faceID = getContainingFace(intersectionPoint);
            // A nonzero face means the point lies inside a face and becomes an isolated node
            // there. Zero sends it to the edge and node search.
            if (faceID!=0)
                return addIsolatedNode(faceID, intersectionPoint);
            else
            if (areEdgesIndexed && areFacesIndexed)
            {
               // Search edge tree
               double [][]mbr = new double[2][2];
               ArrayList candidateList = null;
               // The search box collapses to the point itself.
               mbr[0][0] = mbr[0][1] = intersectionPoint.x;
               mbr[1][0] = mbr[1][1] = intersectionPoint.y;
               // search edge r tree to try and find the edge
               candidateList = new ArrayList(5);
               edgeRTree.search(mbr,candidateList);
               Edge e;
               for (int i=0; i<candidateList.size(); i++)
               {   
                  e = (Edge)candidateList.get(i);
                  // contains first node
                  if (intersectionPoint.equals(getNode(e.originNode).coord))
                  {
                       return e.originNode;   
                  } else
                  // contains end node
                  if (intersectionPoint.equals(getNode(e.endNode).coord))
                  {
                       return e.endNode;   
                  } else
                  // contains another vertex of the edge
                  {
                      // The loop stops one short of the end because segment k runs from vertex k
                      // to k+1. The last coordinate is the end node, which is already checked.
                      for (int k=0; k<e.coords.length-1; k++)
                      {
                          // The vertex test runs before onLine, so a point on a vertex is reported
                          // as that vertex (false) rather than as lying inside segment k (true).
                          if (intersectionPoint.equals(e.coords[k]))
                              return addNode(e.id, intersectionPoint, k, false, false);
                          else
                          if (CompGeom.onLine(intersectionPoint, e.coords[k], e.coords[k+1]))
                             return addNode(e.id, intersectionPoint, k, true, false);                   
                      }
                  }
               }
               candidateList.clear();
               faceRTree.search(mbr, candidateList);
               // the universal face is not in the face tree, so add it
               // to the candidates explicitly
               reuseInt.i = -1;
               if (faceHashMap.containsKey(reuseInt)) candidateList.add(getFace(-1)); 
               Face f;
               Node n;
               for (int i=0; i<candidateList.size(); i++)
               {
                   f = (Face) candidateList.get(i);
                   for (int k=0; k<f.islandNodes.length; k++)
                   {
                       // Island nodes that cannot be fetched are skipped rather than failing the
                       // whole call.
                       try { n = getNode(f.islandNodes[k]); }
                       catch (TopoEntityNotFoundException ex) { continue; }
                       if (intersectionPoint.equals(n.coord))
                           return n.id;
                   }
               }
               // A point that matches no face, edge or node yields 0, and no node is created.
               return 0;

            } else throw new InvalidTopoOperationException("Attempted to add a point geometry without edge and face indexes");
        } catch (Exception ex)
        {
           // Any failure in the try block rolls back, including the missing-index exception thrown
           // just above.
           rollbackDB();
           throw ex;
        }
    }
    
    
    /**
     * Adjusts the vertices of an EXISTING edge. The lists of derivative edges
     * and new faces are not returned to the caller.
     * @param edgeID The edge
     * @param newCoords The new coordinates of the edge
     * @throws InvalidTopoOperationException if the parameter is geometrically invalid or edge to linear geometry conversion fails
     * @throws SQLException if a SQL Error is encountered
     * @throws TopoEntityNotFoundException is an internal edge creation procedure is invoked with an invalid argument or another internal error occurs.
     */
    

    public void changeEdgeCoords(int edgeID, Point2DD [] newCoords) throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
    {
        // The derivative-edge and new-face lists are created here and dropped after the call.
        changeEdgeCoords(edgeID, newCoords, new ArrayList(), new ArrayList(), true);
    }
}
