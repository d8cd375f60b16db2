package oracle.spatial.topo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/**
 * Editable in-memory topology of nodes, edges and faces, with edits tracked in added, changed and
 * deleted sets and prepared statements cached in pstmt by fixed slot.
 */
public class TopoMap {

  protected Connection conn;

  // Cached prepared statements, created on first use
  private PreparedStatement[] pstmt = new PreparedStatement[34];
  private String sqlGetNodeRelationPrepString;
  private String sqlGetEdgeRelationPrepString;
  private String sqlTransactPrepString;

// Hashmaps for fast random access of edge and node objects by ID
  // when the map is loaded

  private HashMap edgeHashMap;
  private HashMap nodeHashMap;

// Lists to track edge, node, and face features that have been inserted, changed or deleted

private HashSet edgeChangedList;
private HashSet edgeAddedList;
private HashSet edgeDeletedList;
private HashSet nodeChangedList;
private HashSet nodeAddedList;
private HashSet nodeDeletedList;
private HashSet faceChangedList;
private HashSet faceAddedList;

  //Flag specifying whether feature relations table exists
  private boolean haveRelationTable = false;

  //Flag specifying whether the loaded data can be edited
  private boolean isEditable = false;
  //bounds of the edit area
  Point2DD[] editWindow;

  /**
   * Edits need one of these two set. When only a window is loaded, edits are limited to
   * editWindow, with [0] as the low corner and [1] as the high one.
   */
  private boolean isWholeTopologyLoaded = false;
  private boolean isWindowLoaded = false;

//Reusable object to avoid having to repeatedly create and destroy these
  Int reuseInt = new Int();

// Flag specifying whether an operation has been done which necessitates
// having a lock on the universe polygon until commit or abort (remove node)
private boolean isUniverseLocked = false;

//Indicates whether an R-tree index has been created on the edges
private boolean areEdgesIndexed = false;
// the new Rtree containing edges when method to create it is called
private RTree edgeRTree;



  /**
   * Removes a node and, if two edges meet there, merges them into the one in node.startEdge,
   * deleting the other (the neighbor). An isolated node is just dropped from its face. A node with
   * a feature, a node ending only one edge, a loop node, a node on three or more edges, or one
   * whose two edges carry different lineal features is refused.
   */
  public void removeNode(int nodeId) throws InvalidTopoOperationException, SQLException,
                                            TopoEntityNotFoundException {

      if (!isWindowLoaded && !isWholeTopologyLoaded) throw new InvalidTopoOperationException("Attempted remove node operation when there is no data loaded");
      if (!isEditable) throw new InvalidTopoOperationException("Attempted remove node operation on read-only data");

      Node node;
      try {
        node = getNode(nodeId);
      }
      catch (TopoEntityNotFoundException e) {
        throw new InvalidTopoOperationException("removeNode called with a node ID that does not exist");
      }
      if (!isWholeTopologyLoaded && (node.coord.x < editWindow[0].x || node.coord.x > editWindow[1].x ||
                          node.coord.y < editWindow[0].y || node.coord.y > editWindow[1].y))
          throw new InvalidTopoOperationException("Attempted remove node operation outside the update window");

      ResultSet rs = null; //Used for relation queries
      ResultSet rs2 = null;
      try {
        //Make sure that the node we're removing doesn't have an assigned feature
        if (haveRelationTable) {
          // Statements are prepared on first use and kept in their slot.
          if (pstmt[27] == null) pstmt[27] = conn.prepareStatement(sqlGetNodeRelationPrepString);
          pstmt[27].setInt(1, nodeId);

          rs = pstmt[27].executeQuery();
          if (rs.next()) throw new InvalidTopoOperationException("Node ID " + nodeId +
                       " has assigned feature(s) and cannot be removed");
          if (rs != null)
            rs.close();
        }
        // A startEdge of 0 marks an isolated node, listed among its containing face's island
        // nodes.
        if (node.startEdge == 0) {  //Isolated node in the middle of a face
          Face face = getFace(node.containFace);

          // The universe is locked only the first time face -1 is tracked. Later calls find it
          // already in a list.
          if (!faceChangedList.contains(face) && !faceAddedList.contains(face)) {
            if (node.containFace == -1 && !isUniverseLocked) lockUniverse();
            listAdd(faceChangedList, face);
          }
          face.trimIslandNodes(nodeId);
        }
        else { //Bounds edges
          Edge neighbor;
          Edge edge = getEdge(node.startEdge);
          // A positive startEdge means this node is the edge's origin. The next edge around the
          // node is read from the side matching that direction.
          int neighborId = (node.startEdge>0) ? edge.nextEdgeR : edge.nextEdgeL;
          if (neighborId == node.startEdge)
            throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeId + " which bounds a single edge");
          else if (neighborId == -node.startEdge)
            throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeId + " which is in a loop");
          else {
            neighbor = getEdge(neighborId);
            // The walk around the node must come back to startEdge after one step, so exactly two
            // edges meet here.
            if (((neighborId>0) ? neighbor.nextEdgeR : neighbor.nextEdgeL) != node.startEdge)
              throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeId +
                        " which bounds 3 or more edges");
          }

          //Check that each side's lineal relations are equivalent down to the
          //internal order
          if (haveRelationTable) {
            if (pstmt[25] == null) pstmt[25] = conn.prepareStatement(sqlGetEdgeRelationPrepString);
            // Two statements with the same SQL, because both result sets must stay open together,
            // and re-running one statement would close its earlier result set.
            if (pstmt[26] == null) pstmt[26] = conn.prepareStatement(sqlGetEdgeRelationPrepString);

            try {
              pstmt[25].setInt(1, edge.id);
              pstmt[25].setInt(2, -edge.id);
              rs = pstmt[25].executeQuery();

              pstmt[26].setInt(1, neighbor.id);
              pstmt[26].setInt(2, -neighbor.id);
              rs2 = pstmt[26].executeQuery();

              boolean rsError = false;

              //Error in the unlikely case that what one edge set returns is not
              //matched exactly by the other edge
              while (rs.next()) {
                if (!rs2.next()) {
                  rsError = true;
                  break;
                }
                if (rs.getLong(1) !=  rs2.getLong(1) || rs.getLong(2) != rs2.getLong(2)) {
                  rsError = true;
                  break;
                }
              }
              if (rsError || rs2.next()) {
                throw new InvalidTopoOperationException("Node ID " + nodeId +
                       " has mismatched lineal features on each side and can't be removed");
              }
            }
            finally {
              if (rs != null)
                rs.close();
              if (rs2 != null)
                rs2.close();
            }
          }

          //If the removed edge is an island edge of the universe polygon, lock the universe
          int containId;
          // Both faces of the neighbor are checked for the universe face (-1). Setting i to 2 ends
          // the outer loop once locked.
          if (!isUniverseLocked) {
            containId = neighbor.boundedFaceR;
            for (int i = 0; i < 2; i++) {
              Face face = getFace(containId);
              if (face.id == -1) {
                for (int j=0; j < face.islandEdges.length; j++) {
                  if (Math.abs(face.islandEdges[j]) == Math.abs(neighborId)) {
                    lockUniverse();
                    i = 2;
                    break;
                  }
                }
              }
              containId = neighbor.boundedFaceL ;
            }
          }

          Face later = getFace(neighbor.boundedFaceL);

          //If the neighbor edge is an island edge of the face, replace it with +-EDGE ID
          if (Math.abs(later.boundaryEdge) != Math.abs(neighborId)) {
            for (int i = 0; i < later.islandEdges.length; i++) {
              if (Math.abs(later.islandEdges[i]) == Math.abs(neighborId)) {
                if (!faceAddedList.contains(later)) listAdd(faceChangedList, later);
                later.islandEdges[i] = (neighborId > 0) ? (-node.startEdge) : node.startEdge;
                break;
              }
            }
          }
          //Else the neighbor edge is the face's boundary edge
          else {
            if (!faceAddedList.contains(later)) listAdd(faceChangedList, later);
            later.boundaryEdge = (neighborId > 0) ? (-node.startEdge) : node.startEdge;
          }

          // When both sides are the same face it was already updated above, and this second pass
          // is skipped.
          if (neighbor.boundedFaceR != neighbor.boundedFaceL) {
            later = getFace(neighbor.boundedFaceR);
            //If the neighbor edge is an island edge of the face, replace it with +-EDGE ID
            if (Math.abs(later.boundaryEdge) != Math.abs(neighborId)) {
              for (int i = 0; i < later.islandEdges.length; i++) {
                if (Math.abs(later.islandEdges[i]) == Math.abs(neighborId)) {
                  if (!faceAddedList.contains(later)) listAdd(faceChangedList, later);
                  later.islandEdges[i] = (neighborId > 0) ? node.startEdge : (-node.startEdge);
                  break;
                }
              }
            }
            //Else the neighbor edge is the face's boundary edge
            else {
              if (!faceAddedList.contains(later)) listAdd(faceChangedList, later);
              later.boundaryEdge = (neighborId > 0) ? node.startEdge : (-node.startEdge);
            }
          }

          Point2DD[] tempMBR = new Point2DD[2];
          tempMBR[0] = new Point2DD();
          tempMBR[1] = new Point2DD();

          double[][] origMBR = new double[2][2];
          // The old MBRs are removed before the coordinates are merged below, since computeMBR
          // works from the current coords.
          if (areEdgesIndexed) {
            //remove the original MBRs of both edges from the R-tree
            edge.computeMBR(tempMBR);
            origMBR[0][0] = tempMBR[0].x;
            origMBR[0][1] = tempMBR[1].x;
            origMBR[1][0] = tempMBR[0].y;
            origMBR[1][1] = tempMBR[1].y;

            edgeRTree.removeEntry(origMBR, edge);

            neighbor.computeMBR(tempMBR);
            origMBR[0][0] = tempMBR[0].x;
            origMBR[0][1] = tempMBR[1].x;
            origMBR[1][0] = tempMBR[0].y;
            origMBR[1][1] = tempMBR[1].y;

            edgeRTree.removeEntry(origMBR, neighbor);
          }

          //Modify the surviving edge with new references to the surviving node

          Node other=null;
          Edge thisIncident = null;
          Edge oppositeIncident = null;
          boolean isDanglingFromNeighbor = true;
          // Four cases, by whether this node is the surviving edge's origin or end and by the
          // neighbor's direction. The surviving edge takes the neighbor's far node as its new end
          // there.
          if (node.startEdge > 0) {
            if (neighborId > 0) {
              edge.originNode= neighbor.endNode;
              other = getNode(neighbor.endNode);
              other.startEdge = node.startEdge;
              // If the neighbor's next edge at the far node is itself reversed, the far node has
              // no other edge. The surviving edge then links back to itself there, and there are
              // no incident edges to relink.
              if (neighbor.nextEdgeL == -neighborId) {
                 //the neighbor edge is an edge dangling from the node to be removed
                edge.prevEdgeL = -node.startEdge;
                edge.nextEdgeR = node.startEdge;
                isDanglingFromNeighbor = false;
              }
              else {
                edge.nextEdgeR = neighbor.nextEdgeL;
                thisIncident = getEdge(neighbor.nextEdgeL);
                if (neighbor.nextEdgeL > 0)
                  thisIncident.prevEdgeL = -node.startEdge;
                else
                  thisIncident.prevEdgeR = -node.startEdge;
                edge.prevEdgeL = neighbor.prevEdgeR;
                oppositeIncident = getEdge(neighbor.prevEdgeR);
                if (neighbor.prevEdgeR > 0)
                  oppositeIncident.nextEdgeL = node.startEdge;
                else
                  oppositeIncident.nextEdgeR = node.startEdge;
              }
            }
            else {
              edge.originNode= neighbor.originNode;
              other = getNode(neighbor.originNode);
              other.startEdge = node.startEdge;
              if (neighbor.nextEdgeR == -neighborId) {
                 //the neighbor edge is an edge dangling from the node to be removed
                edge.prevEdgeL = -node.startEdge;
                edge.nextEdgeR = node.startEdge;
                isDanglingFromNeighbor = false;
              }
              else {
                edge.nextEdgeR = neighbor.nextEdgeR;
                thisIncident = getEdge(neighbor.nextEdgeR);
                if (neighbor.nextEdgeR > 0)
                  thisIncident.prevEdgeL = -node.startEdge;
                else
                  thisIncident.prevEdgeR = -node.startEdge;
                edge.prevEdgeL = neighbor.prevEdgeL;
                oppositeIncident = getEdge(neighbor.prevEdgeL);
                if (neighbor.prevEdgeL > 0)
                  oppositeIncident.nextEdgeL = node.startEdge;
                else
                  oppositeIncident.nextEdgeR = node.startEdge;
              }
            }
          }
          else {
            if (neighborId > 0) {
              edge.endNode = neighbor.endNode;
              other = getNode(neighbor.endNode);
              other.startEdge = node.startEdge;

              if (neighbor.nextEdgeL == -neighborId) {
                 //the neighbor edge is an edge dangling from the node to be removed
                edge.nextEdgeL = node.startEdge;
                edge.prevEdgeR = -node.startEdge;
                isDanglingFromNeighbor = false;
              }
              else {
                edge.nextEdgeL = neighbor.nextEdgeL;
                thisIncident = getEdge(neighbor.nextEdgeL);
                if (neighbor.nextEdgeL > 0)
                  thisIncident.prevEdgeL = -node.startEdge;
                else
                  thisIncident.prevEdgeR = -node.startEdge;
                edge.prevEdgeR = neighbor.prevEdgeR;
                oppositeIncident = getEdge(neighbor.prevEdgeR);
                if (neighbor.prevEdgeR > 0)
                  oppositeIncident.nextEdgeL = node.startEdge;
                else
                  oppositeIncident.nextEdgeR = node.startEdge;
              }
            }
            else {
              edge.endNode = neighbor.originNode;
              other = getNode(neighbor.originNode);
              other.startEdge = node.startEdge;
              if (neighbor.nextEdgeR == -neighborId) {
                 //the neighbor edge is an edge dangling from the node to be removed
                edge.nextEdgeL = node.startEdge;
                edge.prevEdgeR = -node.startEdge;
                isDanglingFromNeighbor = false;
              }
              else {
                edge.nextEdgeL = neighbor.nextEdgeR;
                thisIncident = getEdge(neighbor.nextEdgeR);
                if (neighbor.nextEdgeR > 0)
                  thisIncident.prevEdgeL = -node.startEdge;
                else
                  thisIncident.prevEdgeR = -node.startEdge;
                edge.prevEdgeR = neighbor.prevEdgeL;
                oppositeIncident = getEdge(neighbor.prevEdgeL);
                if (neighbor.prevEdgeL > 0)
                  oppositeIncident.nextEdgeL = node.startEdge;
                else
                  oppositeIncident.nextEdgeR = node.startEdge;
              }
            }
          }

          // The far node changed its startEdge. Items in an added set stay there and are not also
          // marked changed.
          if (!nodeAddedList.contains(other))
            listAdd(nodeChangedList, other);

          // thisIncident and oppositeIncident are null in the dangling case, so they are only
          // tracked here.
          if (isDanglingFromNeighbor) {
            if (!edgeAddedList.contains(thisIncident))
              listAdd(edgeChangedList, thisIncident);
            if (!edgeAddedList.contains(oppositeIncident))
              listAdd(edgeChangedList, oppositeIncident);
          }

          Point2DD[] procArray0 = edge.coords;

          // The shared point at the removed node is kept once. For example, 3 edge points plus 4
          // neighbor points give 6.
          edge.coords = new Point2DD[procArray0.length+neighbor.coords.length-1];

          // Here the removed node is the edge's first point, so the neighbor's points go first,
          // ordered to end at that node, and the edge's points after index 0 follow.
          if (node.startEdge>0) {
            for (int i=1, j=neighbor.coords.length; i<procArray0.length;i++, j++)
              edge.coords[j] = procArray0[i];

            if (neighborId>0)
              for (int i=neighbor.coords.length-1, j=0; i>=0; i--, j++)
                edge.coords[j] = neighbor.coords[i];
            else
              for (int i=0, j=0; i<neighbor.coords.length; i++, j++)
                edge.coords[j] = neighbor.coords[i];
          }
          else {
            // Here the removed node is the edge's last point. The edge's points except the last go
            // first, then the neighbor's points, starting from that node.
            for (int i=0, j=0; i<procArray0.length-1;i++, j++)
              edge.coords[j] = procArray0[i];
            if (neighborId > 0)
              for (int i=0, j=procArray0.length-1; i<neighbor.coords.length; i++, j++)
                edge.coords[j] = neighbor.coords[i];
            else
              for (int i=neighbor.coords.length-1, j=procArray0.length-1; i>=0; i--, j++)
                edge.coords[j] = neighbor.coords[i];
          }

          if (areEdgesIndexed) {
             //create modified MBR to add to R-tree for modified line
                edge.computeMBR(tempMBR);
                origMBR[0][0] = tempMBR[0].x;
                origMBR[0][1] = tempMBR[1].x;
                origMBR[1][0] = tempMBR[0].y;
                origMBR[1][1] = tempMBR[1].y;

               edgeRTree.addEntry(origMBR, edge);
          }

          if (!edgeAddedList.contains(edge))
            listAdd(edgeChangedList, edge);


          // A neighbor added in this session is simply dropped. Otherwise it moves from changed to
          // deleted, so it is written as a deletion.
          if (!edgeAddedList.remove(neighbor)) {
            edgeChangedList.remove(neighbor);
            listAdd(edgeDeletedList , neighbor);
          }

          // reuseInt is reused as the lookup key, holding the absolute edge ID.
          reuseInt.i = Math.abs(neighborId);
          edgeHashMap.remove(reuseInt);

          //Change the edge ids for any lineal features that used to be on the other end
          //of the edge that was deleted, replacing the deleted edge ID with the new one
          if (haveRelationTable) {
            if (pstmt[24] == null) pstmt[24] = conn.prepareStatement(sqlTransactPrepString);
            pstmt[24].setInt(1, neighbor.id);
            pstmt[24].setInt(2, 2 );
            pstmt[24].setString(3, "D");
            pstmt[24].setInt(4, edge.id);
            pstmt[24].executeUpdate();
          }
        }

        // The node follows the same rule: a node added in this session is just forgotten, and any
        // other is recorded as deleted.
        if (nodeAddedList.contains(node)) {
          nodeAddedList.remove(node);
        }
        else  {
          nodeChangedList.remove(node);
          listAdd(nodeDeletedList , node);
        }
        reuseInt.i = nodeId;
        nodeHashMap.remove(reuseInt);
    }
    catch (SQLException e) {
      rollbackDB();
      throw e;
    }
    catch (TopoEntityNotFoundException e) {
      rollbackDB();
      throw e;
    }
    finally {
      if (rs != null)
        rs.close();

      if (rs2 != null)
        rs2.close();

    }
}

}
