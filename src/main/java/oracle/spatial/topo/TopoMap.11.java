package oracle.spatial.topo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/**
 * Editable in-memory view of a topology. Each edit records its entities in the added or changed
 * sets, and SQL or lookup failures roll the database back.
 */
public class TopoMap {

  protected Connection conn;

  /**
   * Statement slots are filled lazily. Slot PSTMT_TRANSACT_INSERT1 is prepared on first use and
   * then reused.
   */
  private PreparedStatement[] pstmt = new PreparedStatement[34];
  private final static int PSTMT_TRANSACT_INSERT1 = 24;
  private String sqlTransactPrepString;

  /**
   * An entity created in this session goes only into an added set. Modified entities go into a
   * changed set unless they are already in the added set.
   */
  private HashSet edgeChangedList,
                  edgeAddedList,
                  nodeChangedList,
                  nodeAddedList,
                  faceChangedList,
                  faceAddedList;

  private boolean haveRelationTable;
  private boolean isEditable;
  Point2DD editWindow[];
  private boolean isWholeTopologyLoaded,
                  isWindowLoaded,
                  isUniverseLocked;
  private boolean areEdgesIndexed;
  private RTree edgeRTree;

  private TopoPreprocess tp; 

  /*
   * Splits an edge by a new node. When isNewVertex is set, pt is inserted as a
   * new vertex after vertexPosition; otherwise the existing interior vertex at
   * vertexPosition becomes the node.
   */
  private int addNode(int edgeID, Point2DD pt, int vertexPosition, boolean isNewVertex, boolean simple) throws TopoEntityNotFoundException, InvalidTopoOperationException, SQLException {
    try {
      int faceID;
      Face containFace;
      Node newNode;
      Edge edge, newEdge;
      int i;
      int numVert;
      Point2DD newCoords1[], newCoords2[], oldCoords[];
      Point2DD tmpCoords[] = new Point2DD[2];
      double mbr[][] = new double[2][2];

      if ( !isWindowLoaded && !isWholeTopologyLoaded )
        throw new InvalidTopoOperationException("Attempted add node " +
                                                "operation when there is no " +
                                                "data loaded");
      if ( !isEditable )
        throw new InvalidTopoOperationException("Attempted add node " +
                                                "operation on read-only data");
      // A null pt means an existing vertex becomes the node, so the window check is skipped.
      if ( !isWholeTopologyLoaded && pt != null &&
           (pt.x < editWindow[0].x || pt.x > editWindow[1].x ||
            pt.y < editWindow[0].y || pt.y > editWindow[1].y) )
        throw new InvalidTopoOperationException("Attempted add node " +
                                                "operation outside the update " +
                                                "window");
      try {
        edge = getEdge(edgeID);
      }
      catch (TopoEntityNotFoundException xEdge) {
        throw new InvalidTopoOperationException("addNode called with an edge " +
                                                "ID that does not exist");
      }
      // Only an interior vertex, index 1 to length-2, may become a node. A new vertex may follow
      // any position.
      if ( !isNewVertex && (vertexPosition <= 0 ||
                            vertexPosition >= edge.coords.length - 1) )
        throw new InvalidTopoOperationException("Attempted to add a node at " +
                                                "an edge terminus or outside " +
                                                "the range of the vertex " +
                                                "array");

      // Visits each face beside the edge, and only once when both sides bound the same face.
      for (int i3 = 0; i3 < (edge.boundedFaceL == edge.boundedFaceR ? 1 : 2);
           i3++) {
        faceID = i3 == 0 ? edge.boundedFaceL : edge.boundedFaceR;

        containFace = getFace(faceID);
        for (i = 0; i < containFace.islandNodes.length; i++) {
          try {
            // Island nodes that are not loaded are skipped rather than failing the operation.
            newNode = getNode(containFace.islandNodes[i]);
          }
          catch (TopoEntityNotFoundException xNode) {
            continue;
          }
          if ( pt.equals(newNode.coord) )
            throw new InvalidTopoOperationException("addNode coordinate " +
                                                    "coincides with an " +
                                                    "existing isolated node");
        }
      }

      // Example: with 5 coords and vertexPosition 2, an existing vertex gives piece 1 = coords
      // 0..2 (3 points) and piece 2 = 5-2 = 3 points (coords 2..4). A new vertex gives piece 1 =
      // coords 0..2 plus pt (4 points), and piece 2 = pt, coords 3, coords 4.
      numVert = vertexPosition + 1 + (isNewVertex ? 1 : 0);
      oldCoords = edge.coords;
      newCoords1 = new Point2DD[numVert];
      for (i = 0; i <= vertexPosition; i++)
        newCoords1[i] = oldCoords[i];
      if (isNewVertex)
        newCoords1[vertexPosition + 1] = new Point2DD (pt.x, pt.y);
      else
        pt = new Point2DD (oldCoords[vertexPosition].x,
                           oldCoords[vertexPosition].y);

      numVert = oldCoords.length - vertexPosition;
      newCoords2 = new Point2DD[numVert];
      newCoords2[0] = new Point2DD (pt.x, pt.y);
      for (i = 1; i < numVert; i++)
        newCoords2[i] = oldCoords[vertexPosition + i];

      tmpCoords[0] = new Point2DD();
      tmpCoords[1] = new Point2DD();

      // Splitting at an existing vertex leaves the geometry unchanged. Only an inserted vertex can
      // create new crossings.
      if ( isNewVertex && simple ) {
        if ( CompGeom.lineStringSelfIntersects(newCoords1, false) )
          throw new InvalidTopoOperationException("Add node results in " +
                                                  "self-intersection of line " +
                                                  "string");
        if ( CompGeom.lineStringSelfIntersects(newCoords2, false) )
          throw new InvalidTopoOperationException("Add node results in " +
                                                  "self-intersection of line " +
                                                  "string");
        if ( CompGeom.lineStringsIntersect(newCoords1, newCoords2, true) )
          throw new InvalidTopoOperationException("Add node results in two " +
                                                  "pieces of split edge " +
                                                  "intersecting each other");

        if ( areEdgesIndexed ) {
          CompGeom.computeMBR(newCoords1, tmpCoords);
          mbr[0][0] = tmpCoords[0].x;
          mbr[0][1] = tmpCoords[1].x;
          mbr[1][0] = tmpCoords[0].y;
          mbr[1][1] = tmpCoords[1].y;
          ArrayList list = new ArrayList(6);
          if ( edgeRTree.search(mbr, list) )
            for (int i2 = 0; i2 < list.size(); i2++) {
              Edge edge0 = (Edge)list.get(i2);
              // The edge being split overlaps its own pieces, so it is excluded.
              if ( edge0 != edge && edge0.intersects(newCoords1, true) )
                throw new InvalidTopoOperationException("add node results in " +
                                                        "an intersection with " +
                                                        "another edge");
            }

          CompGeom.computeMBR(newCoords2, tmpCoords);
          mbr[0][0] = tmpCoords[0].x;
          mbr[0][1] = tmpCoords[1].x;
          mbr[1][0] = tmpCoords[0].y;
          mbr[1][1] = tmpCoords[1].y;
          if ( edgeRTree.search(mbr, list) )
            for (int i2 = 0; i2 < list.size(); i2++) {
              Edge edge0 = (Edge)list.get(i2);
              if ( edge0 != edge && edge0.intersects(newCoords2, true) )
                throw new InvalidTopoOperationException("add node results in " +
                                                        "an intersection with " +
                                                        "another edge");
            }
        }
      }

      // The hook runs after all checks and before any mutation, so a veto leaves the cache
      // untouched.
      if ( tp != null &&
           !tp.addNodePre(edgeID, pt, vertexPosition, isNewVertex, this) )
        throw new InvalidTopoOperationException("Add node operation failed " +
                                                "preprocessing");

      // The R-tree entry is found by the MBR of the old coordinates, so it must be removed before
      // edge.coords is replaced. The shortened edge is re-added below.
      if ( areEdgesIndexed ) {
        edge.computeMBR(tmpCoords);
        mbr[0][0] = tmpCoords[0].x;
        mbr[0][1] = tmpCoords[1].x;
        mbr[1][0] = tmpCoords[0].y;
        mbr[1][1] = tmpCoords[1].y;
        // Everything below mutates cached entities. Validation failures are all thrown above this
        // point, and only SQL and lookup failures trigger a rollback.
        edgeRTree.removeEntry(mbr, edge);
      }
      edge.coords = newCoords1;

      int newNodeID = newNodeID();
      newNode = getNode(newNodeID);
      int newEdgeID = newEdgeID();
      newEdge = getEdge(newEdgeID);
      newEdge.coords = newCoords2;

      int endNodeID;

      endNodeID = edge.endNode;
      Node endNode = getNode(endNodeID);
      // The old end node now terminates the new edge, which is recorded by the negated ID.
      endNode.startEdge = -newEdgeID;
      if ( !nodeAddedList.contains(endNode) )
        listAdd(nodeChangedList, endNode);

      edge.endNode = newNodeID;

      // The old neighbour links are saved before being redirected to the new edge, because the new
      // edge inherits them.
      int oldNextEdgeL = edge.nextEdgeL;
      edge.nextEdgeL = newEdgeID;
      int oldPrevEdgeR = edge.prevEdgeR;
      edge.prevEdgeR = -newEdgeID;

      if ( areEdgesIndexed ) {
        edge.computeMBR(tmpCoords);
        mbr[0][0] = tmpCoords[0].x;
        mbr[0][1] = tmpCoords[1].x;
        mbr[1][0] = tmpCoords[0].y;
        mbr[1][1] = tmpCoords[1].y;
        edgeRTree.addEntry(mbr, edge);
      }

      newEdge.originNode = newNodeID;
      newEdge.endNode = endNodeID;
      newEdge.boundedFaceL = edge.boundedFaceL;
      newEdge.boundedFaceR = edge.boundedFaceR;
      newEdge.prevEdgeL = edgeID;
      newEdge.nextEdgeR = -edgeID;
      // The old edge's next-left was itself reversed, so its end node had no other edge. The new
      // edge takes over that dangling end and wraps onto itself.
      if (oldNextEdgeL == -edge.id) {
        newEdge.nextEdgeL = -newEdgeID;
        newEdge.prevEdgeR = newEdgeID;
      }
      else {
        newEdge.nextEdgeL = oldNextEdgeL;
        newEdge.prevEdgeR = oldPrevEdgeR;
        Edge edge2;
        try {
          // Neighbours outside the loaded data are fetched from the database.
          edge2 = getEdge(oldNextEdgeL);
        }
        catch (TopoEntityNotFoundException xEdge) {
          edge2 = loadEdge(oldNextEdgeL);
        }
        // When next-left and previous-right are the same edge with opposite sign, both updates
        // must land on one object, so edge2 is reused.
        Edge edge3 = oldNextEdgeL == -oldPrevEdgeR ? edge2 : null;
        if ( edge3 == null ) {
          try {
            edge3 = getEdge(oldPrevEdgeR);
          }
          catch (TopoEntityNotFoundException xEdge) {
            edge3 = loadEdge(oldPrevEdgeR);
          }
        }

        // The sign of the saved link tells which side of the neighbour pointed back at the split
        // edge.
        if (oldNextEdgeL > 0)
          edge2.prevEdgeL = newEdgeID;
        else
          edge2.prevEdgeR = newEdgeID;

        if (oldPrevEdgeR > 0)
          edge3.nextEdgeL = -newEdgeID;
        else
          edge3.nextEdgeR = -newEdgeID;

        if ( !edgeAddedList.contains(edge2) )
          listAdd(edgeChangedList, edge2);
        // When edge2 and edge3 are the same edge, it is listed only once.
        if ( edge3.id != edge2.id && !edgeAddedList.contains(edge3) )
          listAdd(edgeChangedList, edge3);
      }

      if ( areEdgesIndexed ) {
        newEdge.computeMBR(tmpCoords);
        mbr[0][0] = tmpCoords[0].x;
        mbr[0][1] = tmpCoords[1].x;
        mbr[1][0] = tmpCoords[0].y;
        mbr[1][1] = tmpCoords[1].y;
        edgeRTree.addEntry(mbr, newEdge);
      }

      newNode.startEdge = newEdgeID;
      newNode.coord = new Point2DD (pt.x, pt.y);
      listAdd(edgeAddedList, newEdge);
      if ( !edgeAddedList.contains(edge) )
        listAdd(edgeChangedList, edge);
      listAdd(nodeAddedList, newNode);
      // Records the new edge against the edge it was split from.
      if (haveRelationTable) {
        if (pstmt[PSTMT_TRANSACT_INSERT1] == null)
          pstmt[PSTMT_TRANSACT_INSERT1] = conn.
                                          prepareStatement(sqlTransactPrepString);
        pstmt[PSTMT_TRANSACT_INSERT1].setInt(1, newEdgeID);
        pstmt[PSTMT_TRANSACT_INSERT1].setInt(2, 2);
        pstmt[PSTMT_TRANSACT_INSERT1].setString(3, "I");
        pstmt[PSTMT_TRANSACT_INSERT1].setInt(4, edgeID);
        pstmt[PSTMT_TRANSACT_INSERT1].executeUpdate();
      }
      return newNodeID;
    }
    catch (SQLException x) {
      rollbackDB();
      throw x;
    }
    catch (TopoEntityNotFoundException xTE) {
      rollbackDB();
      throw xTE;
    }
  }

  public int addIsolatedNode(Point2DD pt) throws TopoEntityNotFoundException,
      InvalidTopoOperationException, SQLException, Exception {
    int containFace;

    if ( !isWindowLoaded && !isWholeTopologyLoaded )
      throw new InvalidTopoOperationException("Attempted add iso node " +
                                              "operation when there is no data "+
                                              "loaded");
    if ( !isEditable )
      throw new InvalidTopoOperationException("Attempted add iso node " +
                                              "operation on read-only data");
    if ( !isWholeTopologyLoaded &&
         (pt.x < editWindow[0].x || pt.x > editWindow[1].x ||
          pt.y < editWindow[0].y || pt.y > editWindow[1].y) )
      throw new InvalidTopoOperationException("Attempted add iso node " +
                                              "operation outside the update " +
                                              "window");

    // A containing face of 0 means the point touches an existing edge or node.
    containFace = getContainingFace(pt);
    if (containFace == 0)
      throw new InvalidTopoOperationException("Attempted to add an iso node " +
                                              "that lies on an existing edge " +
                                              "or node");
    // The overload repeats the load, edit and window checks.
    return addIsolatedNode(containFace, pt);
  }

  public int addIsolatedNode(int faceID, Point2DD pt) throws
      TopoEntityNotFoundException, InvalidTopoOperationException, SQLException {
    try {
      Face fc;
      Node nd;

      if ( !isWindowLoaded && !isWholeTopologyLoaded )
        throw new InvalidTopoOperationException("Attempted add iso node " +
                                                "operation when there is no " +
                                                "data loaded");
      if ( !isEditable )
        throw new InvalidTopoOperationException("Attempted add iso node " +
                                                "operation on read-only data");
      if ( !isWholeTopologyLoaded &&
           (pt.x < editWindow[0].x || pt.x > editWindow[1].x ||
            pt.y < editWindow[0].y || pt.y > editWindow[1].y) )
        throw new InvalidTopoOperationException("Attempted add iso node " +
                                                "operation outside the update "+
                                                "window");

      try {
        fc = getFace(faceID);
      }
      catch (TopoEntityNotFoundException xFace) {
        throw new InvalidTopoOperationException("addIsolatedNode called with " +
                                                "a face ID that does not exist");
      }

      // Island nodes that are not loaded are skipped.
      for (int i2 = 0; i2 < fc.islandNodes.length; i2++) {
        try {
          nd = getNode(fc.islandNodes[i2]);
        }
        catch (TopoEntityNotFoundException xNode) {
          continue;
        }
        if ( pt.equals(nd.coord) )
          throw new InvalidTopoOperationException("Attempted to add an iso " +
                                                  "node on top of an existing " +
                                                  "one");
      }

      if ( tp != null && !tp.addIsolatedNodePre(pt, this) )
        throw new InvalidTopoOperationException("Add isolated node operation " +
                                                "failed preprocessing");

      // The face is recorded as changed only once. Face -1 is locked via lockUniverse on its first
      // change if it is not already locked.
      if ( !faceChangedList.contains(fc) && !faceAddedList.contains(fc) ) {
        if (faceID == -1 && !isUniverseLocked)
          lockUniverse();
        listAdd(faceChangedList, fc);
      }

      int newNodeID = newNodeID();
      nd = getNode(newNodeID);
      // The new node's ID is appended to the face's island list before the node's own fields are
      // set.
      fc.extendIslandNodes(newNodeID);
      nd.containFace = faceID;
      nd.coord = new Point2DD (pt.x, pt.y);
      listAdd(nodeAddedList, nd);
      return newNodeID;
    }
    catch (SQLException x) {
      rollbackDB();
      throw x;
    }
    catch (TopoEntityNotFoundException xTE) {
      rollbackDB();
      throw xTE;
    }
  }
}
