package oracle.spatial.topo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import oracle.spatial.util.RTree;

public class TopoMap {

    Int reuseInt = new Int();
    boolean snapGrid = false;
    private HashMap edgeHashMap; // id to edge mapping
    private HashMap faceHashMap; // id to face mapping
    private boolean isEditable = false;
    Point2DD[] editWindow;
    private boolean isWholeTopologyLoaded = false;
    private boolean isWindowLoaded = false;
    private boolean areEdgesIndexed = false;
    private boolean areFacesIndexed = false;
    private RTree edgeRTree;
    private RTree faceRTree;

    /**
     * A vertex of the new line in a doubly linked list. index is the input position, and points
     * inserted later keep 0. aL holds points still to be inserted after this one, and nodeID 0
     * means no node has been assigned yet.
     */
    class SmartPoint {
        int index;
        Point2DD coord = new Point2DD();
        SmartPoint next = null;
        SmartPoint prev = null;
        ArrayList aL = null;

        // ids of the nodes already matched against this point
        IntArrayList nodeList = null;
        int nodeID;

        SmartPoint() {
        }

        SmartPoint(Point2DD src) {
            coord.x = src.x;
            coord.y = src.y;
        }

        SmartPoint(int index, Point2DD src) {
            this.index = index;
            coord.x = src.x;
            coord.y = src.y;
        }
    }

    /**
     * Orders points by distance from p, so the points collected for one segment are linked in
     * along it in order.
     */
    class AlongSegmentComparator implements Comparator {

        Point2DD p;

        AlongSegmentComparator(Point2DD src) {
            p = new Point2DD(src);
        }

        public int compare(Object o, Object o1) {
            // Squared distances order points the same way as distances along a straight segment:
            // from (0,0), (1,0) gives 1 and (3,0) gives 9, so (1,0) comes first.
            double d = (((SmartPoint)o).coord.x-p.x)*(((SmartPoint)o).coord.x-p.x)+(((SmartPoint)o).coord.y-p.y)*(((SmartPoint)o).coord.y-p.y);
            double d1 = (((SmartPoint)o1).coord.x-p.x)*(((SmartPoint)o1).coord.x-p.x)+(((SmartPoint)o1).coord.y-p.y)*(((SmartPoint)o1).coord.y-p.y);
            if (d > d1) {
                return 1;
            } else if (d == d1) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * A pending split of an existing edge: coord is where the node goes, vertex is the edge vertex
     * or segment index, sp is the line point that takes the new node id, and openSet is passed to
     * addNode as is.
     */
    class EdgeSplit {

        Point2DD coord = new Point2DD();
        SmartPoint sp;
        int vertex;
        boolean openSet;

        EdgeSplit() {
        }

        EdgeSplit(Point2DD src, SmartPoint sp, int vertex, boolean openSet) {
            coord.x = src.x;
            coord.y = src.y;
            this.sp = sp;
            this.vertex = vertex;
            this.openSet = openSet;
        }
    }

    /**
     * Requires loaded, editable data, both indexes built, and every vertex inside editWindow
     * unless the whole topology is loaded. Returned ids are negative where an existing edge is
     * reused in reverse.
     */
    private int[] addLinearGeometry(Point2DD[] vertices, int geomType)
        throws InvalidTopoOperationException, SQLException, TopoEntityNotFoundException, Exception {
        // geomType is 2 for a line string and 3 for a polygon;
        // returns the ids of the edges that make up the geometry
        if(!this.isWindowLoaded && !this.isWholeTopologyLoaded)
            throw new InvalidTopoOperationException(
                "Attempted to invoke add linear geometry with no data loaded");
        if(!this.isEditable)
            throw new InvalidTopoOperationException(
                "Attempted to invoke add linear geometry on read-only data");
        if(!this.isWholeTopologyLoaded) {
            for(int v = 0; v < vertices.length; v++) {
                // editWindow[0] holds the minimum corner and editWindow[1] the maximum corner.
                if(vertices[v].x < this.editWindow[0].x || vertices[v].x > this.editWindow[1].x ||
                   vertices[v].y < this.editWindow[0].y || vertices[v].y > this.editWindow[1].y)
                    throw new InvalidTopoOperationException(
                        "Attempted to add linear geometry outside the update window");
            }
        }
        if(geomType == 2 && vertices.length < 2)
            throw new InvalidTopoOperationException(
                "Line geometry passed to addLinearGeometry must have at least 2 vertices");
        // The ring repeats its first vertex at the end, so four vertices is the smallest triangle.
        if(geomType == 3 && vertices.length < 4)
            throw new InvalidTopoOperationException(
                "Polygon geometry passed to addLinearGeometry must have at least 4 vertices");
        if (!this.areEdgesIndexed || !this.areFacesIndexed) {
            throw new InvalidTopoOperationException(
                "addLinearGeometry cannot be processed without both edge and face indexes");
        }
        int nodeCount = 0;
        Point2DD crossingPoint = new Point2DD();
        // Nonzero means a failure calls rollbackDB before the exception is rethrown.
        int rollback = 1;
        boolean isSplit = false;

        // Snapping happens before any coordinate is copied into a SmartPoint.
        if (this.snapGrid) snapToGrid(vertices);
        SmartPoint firstPoint = null;
        SmartPoint pS = null;
        SmartPoint pS0 = null;
        SmartPoint pS1;
        SmartPoint newPoint;
        // initialize R-Tree
        RTree smallLineSegments = new RTree(2, 5, 1);
        // create array for boxes
        double[][][] mBRArrSLS = new double[vertices.length][2][2];
        // create array for objects - the new smartpoint(s)
        Object[] sPArr1 = new Object[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            pS = new SmartPoint(i, vertices[i]);
            if (i == 0) {
                firstPoint = pS;
                pS.prev = null;
            } else {
                pS.prev = pS0;
                pS0.next = pS;
            }
            // calculate the box envelope for the segment starting at this point
            mBRArrSLS[i][0][0] = (i == vertices.length - 1) ? vertices[i].x : Math.min(vertices[i].x, vertices[i+1].x);
            mBRArrSLS[i][0][1] = (i == vertices.length - 1) ? vertices[i].x : Math.max(vertices[i].x, vertices[i+1].x);
            mBRArrSLS[i][1][0] = (i == vertices.length - 1) ? vertices[i].y : Math.min(vertices[i].y, vertices[i+1].y);
            mBRArrSLS[i][1][1] = (i == vertices.length - 1) ? vertices[i].y : Math.max(vertices[i].y, vertices[i+1].y);
            sPArr1[i] = pS;
            pS0 = pS;
        }
        pS.next = null;
        SmartPoint lastPoint = pS;
        // create the rtree with the passed geometry
        smallLineSegments.packTree(mBRArrSLS, sPArr1);

        double[][] ba = new double[2][2];
        ArrayList searchResults = new ArrayList(6);
        ArrayList lineSegResults = new ArrayList(10);

        try {
            // look for segments intersecting another segment in the line just passed
            for (pS = firstPoint; pS.next.next != null; pS = pS.next) {
                ba[0][0] = Math.min(pS.coord.x, pS.next.coord.x);
                ba[0][1] = Math.max(pS.coord.x, pS.next.coord.x);
                ba[1][0] = Math.min(pS.coord.y, pS.next.coord.y);
                ba[1][1] = Math.max(pS.coord.y, pS.next.coord.y);
                lineSegResults.clear();
                smallLineSegments.search(ba, lineSegResults);
                for (int i1 = 0; i1 < lineSegResults.size(); i1++) {
                    pS1 = (SmartPoint)lineSegResults.get(i1);
                    boolean intersectionPointNotMatched = true;
                    // Neighbouring segments always share an endpoint, so they are skipped, and the
                    // index test examines each pair only once. Inserted points still sit only in
                    // the aL lists here, so every list point keeps its input index.
                    if (pS1 != pS.next && pS1 != pS.prev && pS.index < pS1.index) {
                        if (pS.coord.equals(pS1.coord)) {
                            // lines touch each other
                            intersectionPointNotMatched = false;
                            crossingPoint.x = pS.coord.x;
                            crossingPoint.y = pS.coord.y;
                        } else if (CompGeom.onLine(pS1.coord, pS.coord, pS.next.coord)) {
                            intersectionPointNotMatched = false;
                            crossingPoint.x = pS1.coord.x;
                            crossingPoint.y = pS1.coord.y;
                            // crossingPoint is reused across iterations, and this constructor
                            // copies x and y, so each inserted point keeps its own coordinates.
                            newPoint = new SmartPoint(crossingPoint);
                            if (pS.aL == null)
                                pS.aL = new ArrayList(3);
                            pS.aL.add(newPoint);
                            isSplit = true;
                        } else if (pS1.next != null) {
                            if (CompGeom.onLine(pS.coord, pS1.coord, pS1.next.coord)) {
                                intersectionPointNotMatched = false;
                                crossingPoint.x = pS.coord.x;
                                crossingPoint.y = pS.coord.y;
                                newPoint = new SmartPoint(crossingPoint);
                                if (pS1.aL == null)
                                    pS1.aL = new ArrayList(3);
                                pS1.aL.add(newPoint);
                                isSplit = true;
                            } else if (CompGeom.lineLineIntersect(pS.coord,
                                                                  pS.next.coord,
                                                                  pS1.coord,
                                                                  pS1.next.coord,
                                                                  crossingPoint)) {
                                intersectionPointNotMatched = false;
                                newPoint = new SmartPoint(crossingPoint);
                                if (pS.aL == null)
                                    pS.aL = new ArrayList(3);
                                pS.aL.add(newPoint);
                                // Each segment gets its own SmartPoint, since each becomes a
                                // separate link in the list.
                                newPoint = new SmartPoint(crossingPoint);
                                if (pS1.aL == null)
                                    pS1.aL = new ArrayList(3);
                                pS1.aL.add(newPoint);
                                isSplit = true;
                            }
                        }
                        if (!intersectionPointNotMatched) {
                            // a polygon may only touch itself where it closes
                            if (geomType == 3 && (pS != firstPoint || pS1 != lastPoint)) {
                                // Clearing rollback makes the catch block rethrow without calling
                                // rollbackDB.
                                rollback = 0;
                                throw new InvalidTopoOperationException("Polygon geometry self-intersects");
                            }
                            int faceID = getContainingFace(crossingPoint);
                            if (faceID == 0) {
                                // the point is not inside a face: it must lie on an existing node or edge
                                boolean pointLocated = false;
                                searchResults.clear();
                                ba[0][0] = ba[0][1] = crossingPoint.x;
                                ba[1][0] = ba[1][1] = crossingPoint.y;
                                this.faceRTree.search(ba, searchResults);
                                // Face -1 is always searched, as well as the faces whose boxes
                                // hold the point.
                                searchResults.add(getFace(-1));
                                for (int facesFound = 0; facesFound < searchResults.size(); facesFound++) {
                                    Face faceCandidate = (Face)searchResults.get(facesFound);
                                    for (int n = 0; n < faceCandidate.islandNodes.length; n++) {
                                        try {
                                            Node node = getNode(faceCandidate.islandNodes[n]);
                                            if (crossingPoint.equals(node.coord)) {
                                                pointLocated = true;
                                                break;
                                            }
                                        } catch (TopoEntityNotFoundException ex) {
                                            // ignore missing nodes
                                        }
                                    }
                                    if (pointLocated)
                                        break;
                                }
                                if (!pointLocated) {
                                    searchResults.clear();
                                    if (this.edgeRTree.search(ba, searchResults)) {
                                        edgeLoop:
                                        for (int edgesFound = 0; edgesFound < searchResults.size(); edgesFound++) {
                                            Edge edgeCandidate = (Edge)searchResults.get(edgesFound);
                                            // An end node of the edge means the point is already a
                                            // node and nothing is added.
                                            if(crossingPoint.equals(getNode(edgeCandidate.originNode).coord) ||
                                               crossingPoint.equals(getNode(edgeCandidate.endNode).coord)) {
                                                pointLocated = true;
                                                break;
                                            }
                                            // Index 0 is the origin node checked above. A point
                                            // equal to vertex i2 calls addNode with false, a point
                                            // inside segment i2 with true, the same convention as
                                            // EdgeSplit.openSet.
                                            for(int i2 = 0; i2 < edgeCandidate.coords.length - 1; i2++) {
                                                if (crossingPoint.equals(edgeCandidate.coords[i2])) {
                                                    pointLocated = true;
                                                    addNode(edgeCandidate.id, crossingPoint, i2, false, false);
                                                    break edgeLoop;
                                                }
                                                if (CompGeom.onLine(crossingPoint,
                                                        edgeCandidate.coords[i2],
                                                        edgeCandidate.coords[i2+1])) {
                                                    pointLocated = true;
                                                    addNode(edgeCandidate.id, crossingPoint, i2, true, false);
                                                    break edgeLoop;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (!pointLocated) {
                                    throw new Exception(
                                            "Cannot locate a point in the topology context");
                                }
                                // A point found on an existing node or edge needs no isolated
                                // node.
                                continue;
                            }
                            // Face -1 is locked before an isolated node is added to it.
                            if (faceID == -1) {
                                lockUniverse();
                            }
                            addIsolatedNode(faceID, crossingPoint);
                        }
                    }
                }
            }
            if (isSplit) {
                // insert the collected crossing points into the line, in order of distance along each segment
                pS = firstPoint;
                while (pS != lastPoint) {
                    if (pS.aL != null) {
                        if (pS.coord.x < pS.next.coord.x) {
                            ba[0][0] = pS.coord.x;
                            ba[0][1] = pS.next.coord.x;
                        } else {
                            ba[0][1] = pS.coord.x;
                            ba[0][0] = pS.next.coord.x;
                        }
                        if (pS.coord.y < pS.next.coord.y) {
                            ba[1][0] = pS.coord.y;
                            ba[1][1] = pS.next.coord.y;
                        } else {
                            ba[1][1] = pS.coord.y;
                            ba[1][0] = pS.next.coord.y;
                        }
                        // the old segment is replaced by its pieces
                        smallLineSegments.removeEntry(ba, pS);
                        Object[] newPointsSortList = pS.aL.toArray();
                        AlongSegmentComparator sC = new AlongSegmentComparator(pS.coord);
                        Arrays.sort(newPointsSortList, 0, newPointsSortList.length, sC);
                        SmartPoint sN1 = pS.next;
                        pS1 = pS;
                        for (int i1N = 0; i1N < newPointsSortList.length; i1N++) {
                            pS1.next = (SmartPoint)newPointsSortList[i1N];
                            ba[0][0] = (pS1.coord.x < pS1.next.coord.x) ? pS1.coord.x : pS1.next.coord.x;
                            ba[0][1] = (pS1.coord.x > pS1.next.coord.x) ? pS1.coord.x : pS1.next.coord.x;
                            ba[1][0] = (pS1.coord.y < pS1.next.coord.y) ? pS1.coord.y : pS1.next.coord.y;
                            ba[1][1] = (pS1.coord.y > pS1.next.coord.y) ? pS1.coord.y : pS1.next.coord.y;
                            smallLineSegments.addEntry(ba, pS1);
                            pS1.next.prev = pS1;
                            pS1 = pS1.next;
                        }
                        pS1.next = sN1;
                        ba[0][0] = (pS1.coord.x < pS1.next.coord.x) ? pS1.coord.x : pS1.next.coord.x;
                        ba[0][1] = (pS1.coord.x > pS1.next.coord.x) ? pS1.coord.x : pS1.next.coord.x;
                        ba[1][0] = (pS1.coord.y < pS1.next.coord.y) ? pS1.coord.y : pS1.next.coord.y;
                        ba[1][1] = (pS1.coord.y > pS1.next.coord.y) ? pS1.coord.y : pS1.next.coord.y;
                        smallLineSegments.addEntry(ba, pS1);
                        sN1.prev = pS1;
                        pS.aL = null;
                        // Resumes from the last inserted point, whose next is the old successor;
                        // the inserted points have no aL lists of their own.
                        pS = pS1;
                    } else
                        pS = pS.next;
                }
            }

            boolean hasNodePoints = false;
            searchResults.clear();
            ArrayList splitList = new ArrayList(10);
            // The box of the whole new line limits which edges and faces are examined.
            double[][] mbh = smallLineSegments.getMBH();
            // match the new line against the existing edges, splitting them where they meet
            this.edgeRTree.search(mbh, searchResults);
            for (int e = 0; e < searchResults.size(); e++) {
                Edge edge = (Edge)searchResults.get(e);
                for (int end = 0; end < 2; end++) {
                    int edgeNodeID = end == 0 ? edge.originNode : edge.endNode;
                    Node node = getNode(edgeNodeID);
                    ba[0][0] = ba[0][1] = node.coord.x;
                    ba[1][0] = ba[1][1] = node.coord.y;
                    lineSegResults.clear();
                    smallLineSegments.search(ba, lineSegResults);
                    for (int s = 0; s < lineSegResults.size(); s++) {
                        pS = (SmartPoint)lineSegResults.get(s);
                        // A node at an edge end is shared by every edge meeting there and can come
                        // back once per edge. Recording its id per point stops it from being
                        // counted or inserted twice, which would throw off the edge count.
                        if (pS.nodeList == null)
                            pS.nodeList = new IntArrayList(3);
                        if (!pS.nodeList.contains(edgeNodeID)) {
                            pS.nodeList.add(edgeNodeID);
                            if (pS.coord.equals(node.coord)) {
                                nodeCount++;
                                pS.nodeID = node.id;
                            } else if (pS != lastPoint
                                    && CompGeom.onLine(node.coord, pS.coord, pS.next.coord)) {
                                pS1 = new SmartPoint(node.coord);
                                nodeCount++;
                                pS1.nodeID = node.id;
                                if (pS.aL == null)
                                    pS.aL = new ArrayList(3);
                                pS.aL.add(pS1);
                                hasNodePoints = true;
                            }
                        }
                    }
                }
                splitList.clear();
                for (int v = 0; v < edge.coords.length - 1; v++) {
                    if (edge.coords[v].x < edge.coords[v + 1].x) {
                        ba[0][0] = edge.coords[v].x;
                        ba[0][1] = edge.coords[v + 1].x;
                    } else {
                        ba[0][1] = edge.coords[v].x;
                        ba[0][0] = edge.coords[v + 1].x;
                    }
                    if (edge.coords[v].y < edge.coords[v + 1].y) {
                        ba[1][0] = edge.coords[v].y;
                        ba[1][1] = edge.coords[v + 1].y;
                    } else {
                        ba[1][1] = edge.coords[v].y;
                        ba[1][0] = edge.coords[v + 1].y;
                    }
                    lineSegResults.clear();
                    smallLineSegments.search(ba, lineSegResults);
                    for (int s = 0; s < lineSegResults.size(); s++) {
                        pS = (SmartPoint)lineSegResults.get(s);
                        // Vertex 0 is the origin node, already matched above.
                        if (v > 0) {
                            if (edge.coords[v].equals(pS.coord)) {
                                // no split where both lines run along each other through this vertex
                                if (pS != firstPoint && pS != lastPoint
                                        && (CompGeom.areSegmentsParallel(pS.coord, pS.next.coord,
                                        edge.coords[v], edge.coords[v + 1], true)
                                        && CompGeom.areSegmentsParallel(pS.coord, pS.prev.coord,
                                        edge.coords[v], edge.coords[v - 1], true)
                                        || CompGeom.areSegmentsParallel(pS.coord, pS.next.coord,
                                        edge.coords[v], edge.coords[v - 1], true)
                                        && CompGeom.areSegmentsParallel(pS.coord, pS.prev.coord,
                                        edge.coords[v], edge.coords[v + 1], true))) {
                                    continue;
                                }
                                nodeCount++;
                                splitList.add(new EdgeSplit(pS.coord, pS, v, false));
                                continue;
                            }
                            // An interior edge vertex lying on a new segment always becomes a line
                            // point. The edge is not split there when the tests below find it
                            // running straight along the segment.
                            if (pS != lastPoint
                                    && CompGeom.onLine(edge.coords[v], pS.coord, pS.next.coord)) {
                                pS1 = new SmartPoint(edge.coords[v]);
                                if (pS.aL == null)
                                    pS.aL = new ArrayList(3);
                                pS.aL.add(pS1);
                                hasNodePoints = true;
                                if (CompGeom.areSegmentsParallel(pS.coord, pS.next.coord,
                                        edge.coords[v - 1], edge.coords[v + 1], false)
                                        && CompGeom.areSegmentsParallel(edge.coords[v], edge.coords[v - 1],
                                        edge.coords[v], edge.coords[v + 1], false)) {
                                    continue;
                                }
                                nodeCount++;
                                splitList.add(new EdgeSplit(edge.coords[v], pS1, v, false));
                                continue;
                            }
                        }
                        // A line vertex on edge segment v splits the edge unless the line runs
                        // straight along the edge through it; the line's first and last points
                        // always split it.
                        if (CompGeom.onLine(pS.coord, edge.coords[v], edge.coords[v + 1])) {
                            if (pS == firstPoint || pS == lastPoint
                                    || !CompGeom.areSegmentsParallel(pS.prev.coord, pS.next.coord,
                                    edge.coords[v], edge.coords[v + 1], false)
                                    || !CompGeom.areSegmentsParallel(pS.prev.coord, pS.coord,
                                    pS.next.coord, pS.coord, false)) {
                                nodeCount++;
                                splitList.add(new EdgeSplit(pS.coord, pS, v, true));
                            }
                        } else if (pS != lastPoint && CompGeom.lineLineIntersect(pS.coord, pS.next.coord,
                                edge.coords[v], edge.coords[v + 1], crossingPoint)) {
                            pS1 = new SmartPoint(crossingPoint);
                            nodeCount++;
                            if (pS.aL == null)
                                pS.aL = new ArrayList(3);
                            pS.aL.add(pS1);
                            hasNodePoints = true;
                            splitList.add(new EdgeSplit(crossingPoint, pS1, v, true));
                        }
                    }
                }
                if (splitList.size() > 0) {
                    Object[] splits = splitList.toArray();
                    AlongEdgeComparator eC = new AlongEdgeComparator(edge);
                    // Splits are applied in order along the edge, so split.vertex never drops
                    // below prevVertex and the relative vertex passed to addNode stays
                    // non-negative.
                    Arrays.sort(splits, 0, splits.length, eC);
                    int prevVertex = 0;
                    for (int k = 0; k < splits.length; k++) {
                        EdgeSplit split = (EdgeSplit)splits[k];
                        // vertex positions are relative to the remaining part of the split edge
                        split.sp.nodeID = addNode(edge.id, split.coord, split.vertex - prevVertex, split.openSet, false);
                        // Each later split applies to the edge reached through nextEdgeL from the
                        // piece just made; with splits at vertices 2 and 5, addNode receives 2 and
                        // then 3.
                        edge = getEdge(edge.nextEdgeL);
                        prevVertex = split.vertex;
                    }
                }
            }
            // match the new line against the isolated nodes of the faces it covers
            searchResults.clear();
            this.faceRTree.search(mbh, searchResults);
            // Face -1 is added only when faceHashMap holds it.
            reuseInt.i = -1;
            if (faceHashMap.containsKey(reuseInt)) {
                searchResults.add(getFace(-1));
            }
            for (int f = 0; f < searchResults.size(); f++) {
                Face face = (Face)searchResults.get(f);
                for (int n = 0; n < face.islandNodes.length; n++) {
                    Node node;
                    try {
                        node = getNode(face.islandNodes[n]);
                    } catch (TopoEntityNotFoundException ex) {
                        // Island nodes that cannot be loaded are skipped.
                        continue;
                    }
                    ba[0][0] = ba[0][1] = node.coord.x;
                    ba[1][0] = ba[1][1] = node.coord.y;
                    lineSegResults.clear();
                    smallLineSegments.search(ba, lineSegResults);
                    for (int s = 0; s < lineSegResults.size(); s++) {
                        pS = (SmartPoint)lineSegResults.get(s);
                        if (node.coord.equals(pS.coord)) {
                            nodeCount++;
                            pS.nodeID = node.id;
                        } else if (pS != lastPoint && CompGeom.onLine(node.coord, pS.coord, pS.next.coord)) {
                            pS1 = new SmartPoint(node.coord);
                            nodeCount++;
                            pS1.nodeID = node.id;
                            if (pS.aL == null)
                                pS.aL = new ArrayList(3);
                            pS.aL.add(pS1);
                            hasNodePoints = true;
                        }
                    }
                }
            }
            // This second insertion pass does not update smallLineSegments, which is not searched
            // again after this point.
            if (hasNodePoints) {
                for (pS = firstPoint; pS != lastPoint; pS = pS.next) {
                    if (pS.aL != null) {
                        Object[] newPointsSortList = pS.aL.toArray();
                        AlongSegmentComparator sC = new AlongSegmentComparator(pS.coord);
                        Arrays.sort(newPointsSortList, 0, newPointsSortList.length, sC);
                        SmartPoint sN1 = pS.next;
                        pS1 = pS;
                        for (int k = 0; k < newPointsSortList.length; k++) {
                            pS1.next = (SmartPoint)newPointsSortList[k];
                            pS1.next.prev = pS1;
                            pS1 = pS1.next;
                        }
                        pS1.next = sN1;
                        sN1.prev = pS1;
                        pS = pS1;
                        pS.aL = null;
                    }
                }
            }
            // the ends of the line always become nodes
            if (firstPoint.nodeID == 0) {
                firstPoint.nodeID = addIsolatedNode(firstPoint.coord);
                nodeCount++;
            }
            if (lastPoint.nodeID == 0) {
                lastPoint.nodeID = addIsolatedNode(lastPoint.coord);
                nodeCount++;
            }
            // build one edge between each pair of consecutive nodes, reusing an existing edge where one matches
            int[] edgeIDs = new int[nodeCount - 1];
            int edgeIndex = -1;
            pS = firstPoint;
            int endNodeID = firstPoint.nodeID;
            nextEdge:
            while (pS.next != null) {
                searchResults.clear();
                edgeIndex++;
                pS1 = pS;
                int startNodeID = endNodeID;
                // Collects coordinates up to the next point that carries a node. This ends because
                // lastPoint was given a node just above.
                do {
                    searchResults.add(pS1.coord);
                    pS1 = pS1.next;
                } while (pS1.nodeID == 0);
                pS = pS1;
                searchResults.add(pS1.coord);
                endNodeID = pS1.nodeID;
                int[] startStar = getNodeStar(startNodeID);
                int[] endStar = getNodeStar(endNodeID);
                Point2DD[] edgePoints = new Point2DD[searchResults.size()];
                for (int k = 0; k < edgePoints.length; k++) {
                    edgePoints[k] = new Point2DD((Point2DD)searchResults.get(k));
                }
                for (int k = 0; k < startStar.length; k++) {
                    for (int m = 0; m < endStar.length; m++) {
                        // An existing edge that already joins the two nodes appears in the two
                        // stars with opposite signs. A positive entry is compared through the
                        // edge's first segment and a negative one through its reversed last
                        // segment. Only when that matches the first new segment is the id, sign
                        // included, reused instead of adding a second edge.
                        if (endStar[m] == -startStar[k]) {
                            Edge edge = getEdge(startStar[k]);
                            if (startStar[k] > 0 && CompGeom.areSegmentsParallel(edge.coords[0], edge.coords[1],
                                    edgePoints[0], edgePoints[1], true) || startStar[k] < 0
                                    && CompGeom.areSegmentsParallel(edge.coords[edge.coords.length - 1],
                                    edge.coords[edge.coords.length - 2], edgePoints[0], edgePoints[1], true)) {
                                edgeIDs[edgeIndex] = startStar[k];
                                continue nextEdge;
                            }
                        }
                    }
                }
                edgeIDs[edgeIndex] = addEdge(startNodeID, endNodeID, edgePoints, false);
            }
            if (geomType == 3) {
                // a closed polygon does not need a node where it starts
                try {
                    // If this throws InvalidTopoOperationException, the edge ids are returned
                    // unchanged.
                    removeNode(getEdge(edgeIDs[0]).originNode);
                    int[] mergedEdgeIDs = new int[edgeIDs.length - 1];
                    // After removeNode, one of the first and last edge ids may no longer exist.
                    // With edges 5, 6, 7: if 7 is gone the result is 5, 6, otherwise 6, 7.
                    reuseInt.i = Math.abs(edgeIDs[edgeIDs.length - 1]);
                    if (!edgeHashMap.containsKey(reuseInt)) {
                        for (int k = 0; k < edgeIDs.length - 1; k++) {
                            mergedEdgeIDs[k] = edgeIDs[k];
                        }
                    } else {
                        for (int k = 1; k < edgeIDs.length; k++) {
                            mergedEdgeIDs[k - 1] = edgeIDs[k];
                        }
                    }
                    edgeIDs = mergedEdgeIDs;
                } catch (InvalidTopoOperationException e) {
                }
            }
            return edgeIDs;
        } catch(Exception e) {
            if (rollback != 0)
                rollbackDB();
            throw e;
        }
    }
}
