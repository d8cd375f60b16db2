package oracle.spatial.topo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/**
 * Caches nodes, edges and faces of a topology. Edits are recorded in the added, changed and
 * deleted sets rather than written at once; edge and face extents can also be kept in R-trees.
 */
public class TopoMap {
  /**
   * A single key object whose field is overwritten before each map lookup or removal, so map keys
   * need no new allocation; every caller shares this instance.
   */
  Int reuseInt = new Int();
  private RTree edgeRTree;
  private RTree faceRTree;
  protected Connection conn;

  /**
   * Statements are prepared lazily, one slot per query. Slots 28 and 33 hold the same
   * face-relation SQL so that two result sets from it can be open at once.
   */
  private PreparedStatement pstmt[] = new PreparedStatement[34];

  private HashMap faceHashMap;          // cached faces
  private HashMap edgeHashMap;          // cached edges

  private boolean haveRelationTable = false;
  private boolean isEditable = false;
  Point2DD[] editWindow;
  private boolean isWholeTopologyLoaded = false;
  private boolean isWindowLoaded = false;
  private boolean isUniverseLocked = false;
  private boolean areEdgesIndexed = false;
  private boolean areFacesIndexed = false;

  /**
   * Removes an edge from the cache. If the edge separates two faces they are
   * merged into one, otherwise the islands of the containing face are updated.
   */
  public void removeEdge(int edgeId) throws SQLException,
                                            TopoEntityNotFoundException,
                                            InvalidTopoOperationException {
    boolean isRingEdge, isReversedRing, bL, bR;
    boolean isDeleted, isSubdivided;
    Edge edge, oEdge, nEdge, pEdge, onEdge, opEdge;
    Face face, removedFace;
    Node oNode, eNode;
    int eid, outerNextId, outerPrevId, innerNextId, innerPrevId;
    int edgeId1, edgeId2;
    int i, j, removedFaceId;
    int boundedFaceAfterMerge;
    double f1[][] = new double[2][2];
    Point2DD mbr[] = new Point2DD[2];
    mbr[0] = new Point2DD();
    mbr[1] = new Point2DD();

    // The sign of the argument is ignored; both orientations name the same edge.
    eid = Math.abs(edgeId);
    // Preconditions: data must be loaded, writable, and the edge must be cached.
    if (!isWindowLoaded && !isWholeTopologyLoaded) {
      throw new InvalidTopoOperationException(
         "Attempted remove edge operation when there is no data loaded");
    }
    if (!isEditable) {
      throw new InvalidTopoOperationException(
        "Attempted remove edge operation on read-only data");
    }
    try {
      edge = getEdge(eid);
    } catch (TopoEntityNotFoundException tinfe) {
      throw new InvalidTopoOperationException(
        "removeEdge called with an edge ID that does not exist in cache");
    }
    // With only a window loaded, every vertex must lie inside editWindow, [0] being the minimum
    // corner and [1] the maximum; the bounds are inclusive.
    if (!isWholeTopologyLoaded) {
      for (i=0; i<edge.coords.length; i++) {
        if (edge.coords[i].x < editWindow[0].x ||
            edge.coords[i].x > editWindow[1].x ||
            edge.coords[i].y < editWindow[0].y ||
            edge.coords[i].y > editWindow[1].y) {
          throw new InvalidTopoOperationException(
            "Attempted remove edge operation outside the update window");
        }
      }
    }

    ResultSet rs=null, rs1=null;
    Edge oldEdge = null, oEdgeA = null, oEdgeB = null, oEdgeC = null, oEdgeD = null;
    Node startNode, endNode;
    Face leftFace;

    try {
      conn.createStatement();
      if (haveRelationTable) {
        if (pstmt[25] == null)
          pstmt[25] = conn.prepareStatement(sqlGetEdgeRelationPrepString);
        try {
          pstmt[25].setInt(1, eid);
          pstmt[25].setInt(2, -eid);
          rs = pstmt[25].executeQuery();
          // Features may reference the edge in either orientation; any row rejects the removal
          // before the cache is touched.
          if (rs.next()) {
            throw new InvalidTopoOperationException(
              "Edge ID "+eid+" has assigned feature(s) and cannot be removed");
          }
        }
        finally {
          if (rs != null)
            rs.close();
        }
      }

      face       = getFace(edge.boundedFaceL);
      isRingEdge = (edge.originNode == edge.endNode);
      isReversedRing = bL = bR = false;
      if (isRingEdge) {
        // A clockwise ring counts as reversed. bL and bR are true when the ring's next edge on
        // that side is the ring itself, meaning no other edge meets the node on that side.
        isReversedRing = CompGeom.isClockwise(edge.coords);
        // check bL and bR here for later use
        if (isReversedRing) {
          bL = (edge.nextEdgeL == eid);
          bR = (edge.nextEdgeR == -eid);
        }
        else {
          bL = (edge.nextEdgeR == -eid);
          bR = (edge.nextEdgeL == eid);
        }
      }

      // check if the deleted edge is on the boundary of the left bounded face
      isDeleted = false;

      if (isRingEdge && isReversedRing) {
        isDeleted = true;
      } else {
        edgeId1 = face.boundaryEdge;
        if (edgeId1 != 0) { // the face has a boundary
          do {
            if (Math.abs(edgeId1) == eid) {
              isDeleted = true;
              break;
            }
            oldEdge = getEdge(edgeId1);
            // Signed walk: a positive id is followed through nextEdgeL and a negative one through
            // nextEdgeR. The walk ends on returning to the starting id.
            if (edgeId1>0) edgeId1=oldEdge.nextEdgeL;
            else edgeId1=oldEdge.nextEdgeR;
          } while (edgeId1!=face.boundaryEdge);
        }
      }

      // check if left and right bounded faces differ before the delete
      isSubdivided = (edge.boundedFaceL != edge.boundedFaceR);

      if (!isUniverseLocked) {
        // Face id -1 is the universe face. It is locked when the edge lies wholly in it, is one of
        // its island edges, or borders a face that has islands.
        if (edge.boundedFaceL == -1 && edge.boundedFaceR == -1) { // it's a universe edge
          lockUniverse();
        } else if (edge.boundedFaceL == -1 || edge.boundedFaceR == -1) { // one side is the universe
          Face univ = getFace(-1);

          for (i=0; i<univ.islandEdges.length; i++) {
            if (Math.abs(univ.islandEdges[i]) == eid) {
              lockUniverse();
              break;
            }
          }

          Face oFace;
          if (edge.boundedFaceL == -1) oFace = getFace(edge.boundedFaceR);
          else oFace = getFace(edge.boundedFaceL);

          if (oFace.islandEdges.length != 0 || oFace.islandNodes.length != 0) {
            lockUniverse();
          }
        }
      }

      if (isSubdivided) {
        // the edge separates two faces: merge them into one face
        Face faceL, faceR;
        boolean bRafterFaceR = false;
        faceR = getFace(edge.boundedFaceR);

        if (haveRelationTable) {
          // both faces must have the same features assigned
          if (pstmt[28]==null)
            pstmt[28]=conn.prepareStatement(sqlGetFaceRelationPrepString);
          pstmt[28].setInt(1, edge.boundedFaceL);
          rs = pstmt[28].executeQuery();
          if (pstmt[33]==null)
            pstmt[33]=conn.prepareStatement(sqlGetFaceRelationPrepString);
          pstmt[33].setInt(1, edge.boundedFaceR);
          rs1 = pstmt[33].executeQuery();
          boolean haveDiff = false;
          // Rows are compared position by position, so both result sets must arrive in the same
          // order. Missing or extra rows on either side also count as a mismatch.
          while (rs.next()) {
            if (rs1.next()) {
              if (!(rs.getLong(1)==rs1.getLong(1) &&
                    rs.getLong(2)==rs1.getLong(2))) {
                haveDiff = true;
                break;
              }
            }
            else {
              haveDiff = true;
              break;
            }
          }
          if (haveDiff || rs1.next()) {
            throw new InvalidTopoOperationException(
              "Edge ID "+eid+" has mismatched areal features on each side and can't be removed");
          }
          if (rs != null) {
            rs.close();
          }
          if (rs1 != null) {
            rs1.close();
          }
        }
        if (isRingEdge) {
          if (isReversedRing) {
            faceL= face;
          } else {
            faceL= faceR;
            faceR= face;
          }
        } else {
          edgeId2 = faceR.boundaryEdge;
          if (edgeId2 != 0) { // the face has a boundary
            do {
              if (Math.abs(edgeId2) == eid) {
                bRafterFaceR = true;
                break;
              }
              oEdge = getEdge(edgeId2);
              if (edgeId2>0) edgeId2=oEdge.nextEdgeL;
              else edgeId2=oEdge.nextEdgeR;
            } while (edgeId2!=faceR.boundaryEdge);
          }

          if (isDeleted && bRafterFaceR){
            // edge is on the boundary of both faces
            faceL= face;
            // Moved off the deleted edge, which otherwise would stay the kept face's boundary
            // start.
            faceL.boundaryEdge = edge.nextEdgeL;
            if (!faceAddedList.contains(faceL)) {
              this.listAdd(faceChangedList, faceL);
            }
          } else {
            // keep the face whose boundary does not hold the edge
            if (isDeleted) {
              faceL= faceR;
              faceR= face;
            } else {
              faceL= face;
            }
            // Island lists may store either orientation, so both signs are tried.
            if (faceL.trimIslandEdges(eid) || faceL.trimIslandEdges(-eid)) {
              // replace the deleted island edge with its neighbour
              faceL.extendIslandEdges(edge.boundedFaceL == faceL.id ?
                                      edge.nextEdgeL : edge.nextEdgeR);
              if (!faceAddedList.contains(faceL)) {
                this.listAdd(faceChangedList, faceL);
              }
            }
          }
        }

        // faceL is kept, faceR is removed
        removedFace = faceR;
        removedFaceId = faceR.id;
        // fix edges which have faceR as bounded face
        edgeId1 = faceR.boundaryEdge;
        // Runs while the deleted edge is still linked, so the walk returns to faceR.boundaryEdge
        // even when that is the removed edge. The walk requires faceR to have a boundary ring.
        do {
          oEdge = getEdge(edgeId1);
          if (edgeId1>0) {
            oEdge.boundedFaceL = faceL.id;
          } 
          else {
            oEdge.boundedFaceR = faceL.id;
          }
          if (!edgeAddedList.contains(oEdge)) {
            this.listAdd(edgeChangedList, oEdge);
          }
          if (edgeId1>0) edgeId1=oEdge.nextEdgeL;
          else edgeId1=oEdge.nextEdgeR;
        } while (edgeId1!=faceR.boundaryEdge);

        // island edges of the removed face now bound the kept face
        for (i=0; i<removedFace.islandEdges.length; i++) {
          edgeId1 = removedFace.islandEdges[i];
          do {
            oEdge = getEdge(edgeId1);
            if (edgeId1>0) {
              oEdge.boundedFaceL = faceL.id;
            } 
            else {
              oEdge.boundedFaceR = faceL.id;
            }
            if (!edgeAddedList.contains(oEdge)) {
              this.listAdd(edgeChangedList, oEdge);
            }
            if (edgeId1>0) edgeId1=oEdge.nextEdgeL;
            else edgeId1=oEdge.nextEdgeR;
          } while (edgeId1!=removedFace.islandEdges[i]);
        }

        // move island nodes from faceR to faceL
        for (i=0; i<removedFace.islandNodes.length; i++) {
          eNode = getNode(removedFace.islandNodes[i]);
          eNode.containFace = faceL.id;
          if (!nodeAddedList.contains(eNode)) {
            this.listAdd(nodeChangedList, eNode);
          }
        }

        // faceL takes over the island edges of faceR
        int newIslandEdges[] = new int[0];
        if (removedFace.islandEdges.length!=0) {
          faceL.adjustIslandEdges(newIslandEdges, removedFace.islandEdges);
          if (!faceAddedList.contains(faceL)) {
            this.listAdd(faceChangedList, faceL);
          }
        }

        // faceL takes over the island nodes of faceR
        int newIslandNodes[] = new int[0];
        if (removedFace.islandNodes.length!=0) {
          faceL.adjustIslandNodes(newIslandNodes, removedFace.islandNodes);
          if (!faceAddedList.contains(faceL)) {
            this.listAdd(faceChangedList, faceL);
          }
        }

        // Recorded for the transaction row written below.
        boundedFaceAfterMerge = faceL.id;

        if (isRingEdge) {
          // relink the edges that meet the ring at its node
          outerNextId = outerPrevId = innerNextId = innerPrevId = 0;
          onEdge = opEdge = null;
          // Outer neighbours exist only when bR is false and inner ones only when bL is false.
          // Previous ids are stored negated, hence the minus signs.
          if (!bR) {
            outerNextId = isReversedRing ? edge.nextEdgeR : edge.nextEdgeL;
            onEdge = getEdge(outerNextId);
            outerPrevId = isReversedRing ? -edge.prevEdgeR : -edge.prevEdgeL;
            opEdge = getEdge(outerPrevId);
          }
          if (!bL) {
            innerNextId = isReversedRing ? edge.nextEdgeL : edge.nextEdgeR;
            nEdge = getEdge(innerNextId);
            innerPrevId = isReversedRing ? -edge.prevEdgeL : -edge.prevEdgeR;
            pEdge = getEdge(innerPrevId);
            // Each pointer goes on the L or R side according to the sign of the neighbour's id.
            // When one side is missing, the other side's neighbours link to each other.
            if (innerPrevId > 0) pEdge.nextEdgeR = bR ? innerNextId : outerNextId;
            else pEdge.nextEdgeL = bR ? innerNextId : outerNextId;
            if (innerNextId > 0) nEdge.prevEdgeL = bR ? -innerPrevId : -outerPrevId;
            else nEdge.prevEdgeR = bR ? -innerPrevId : -outerPrevId;
            if (!edgeAddedList.contains(nEdge)) {
              this.listAdd(edgeChangedList, nEdge);
            }
            if (!edgeAddedList.contains(pEdge)) {
              this.listAdd(edgeChangedList, pEdge);
            }
          }
          if (!bR) {
            if (outerNextId > 0) onEdge.prevEdgeL = bL ? -outerPrevId : -innerPrevId;
            else onEdge.prevEdgeR = bL ? -outerPrevId : -innerPrevId;
            if (outerPrevId > 0) opEdge.nextEdgeR = bL ? outerNextId : innerNextId;
            else opEdge.nextEdgeL = bL ? outerNextId : innerNextId;
          }

          oNode = getNode(edge.originNode);
          // The ring was the node's only edge: the node becomes an island node with no start edge.
          if (bR && bL) {
            // the node is left without edges and becomes an island node
            oNode.containFace = faceL.id;
            oNode.startEdge = 0;
            faceL.extendIslandNodes(oNode.id);
            if (!faceAddedList.contains(faceL)) {
              this.listAdd(faceChangedList, faceL);
            }
          } else if (!bR) {
            oNode.startEdge = outerNextId;
          } else {
            oNode.startEdge = innerNextId;
          }
          if (!nodeAddedList.contains(oNode)) {
            this.listAdd(nodeChangedList, oNode);
          }

          // index -1 stands for the boundary edge of faceL
          for (j=-1; j<faceL.islandEdges.length; j++) {
            if (Math.abs(j < 0 ? faceL.boundaryEdge : faceL.islandEdges[j]) == edge.id) {
              if (j < 0) {
                faceL.boundaryEdge = innerNextId;
              } else {
                faceL.trimIslandEdges(faceL.islandEdges[j]);
                if (!bR) {
                  faceL.extendIslandEdges(outerNextId);
                } else if (!bL) {
                  faceL.extendIslandEdges(innerNextId);
                }
              }
              if (!faceAddedList.contains(faceL)) {
                this.listAdd(faceChangedList, faceL);
              }
            }
          }
        } else {
          startNode = getNode(edge.originNode);
          // A start edge pointing at the removed edge moves to the next edge around the same node:
          // nextEdgeR at the origin, nextEdgeL at the end.
          if (startNode.startEdge == eid) {
            startNode.startEdge = edge.nextEdgeR;
            if (!nodeAddedList.contains(startNode)) {
              this.listAdd(nodeChangedList, startNode);
            }
          }
          endNode   = getNode(edge.endNode);
          if (endNode.startEdge == -eid) {
            endNode.startEdge = edge.nextEdgeL;
            if (!nodeAddedList.contains(endNode)) {
              this.listAdd(nodeChangedList, endNode);
            }
          }

          // link the neighbours of the deleted edge to each other
          oEdgeA = getEdge(edge.nextEdgeL);
          oEdgeB = getEdge(edge.nextEdgeR);
          oEdgeC = getEdge(edge.prevEdgeL);
          oEdgeD = getEdge(edge.prevEdgeR);
          // Splices the four neighbours around the gap, so the two face rings become one.
          if (edge.nextEdgeL > 0) oEdgeA.prevEdgeL = edge.prevEdgeR;
          else oEdgeA.prevEdgeR = edge.prevEdgeR;
          if (!edgeAddedList.contains(oEdgeA)) {
            this.listAdd(edgeChangedList, oEdgeA);
          }
          if (edge.nextEdgeR > 0) oEdgeB.prevEdgeL = edge.prevEdgeL;
          else oEdgeB.prevEdgeR = edge.prevEdgeL;
          if (!edgeAddedList.contains(oEdgeB)) {
            this.listAdd(edgeChangedList, oEdgeB);
          }
          if (edge.prevEdgeL > 0) oEdgeC.nextEdgeL = edge.nextEdgeR;
          else oEdgeC.nextEdgeR = edge.nextEdgeR;
          if (!edgeAddedList.contains(oEdgeC)) {
            this.listAdd(edgeChangedList, oEdgeC);
          }
          if (edge.prevEdgeR > 0) oEdgeD.nextEdgeL = edge.nextEdgeL;
          else oEdgeD.nextEdgeR = edge.nextEdgeL;
          if (!edgeAddedList.contains(oEdgeD)) {
            this.listAdd(edgeChangedList, oEdgeD);
          }
        }

        if (areFacesIndexed) {
          // The index box is [axis][min,max]. An MBR from (1,2) to (5,7) gives {{1,5},{2,7}}.
          f1[0][0] = removedFace.mbr[0].x;
          f1[0][1] = removedFace.mbr[1].x;
          f1[1][0] = removedFace.mbr[0].y;
          f1[1][1] = removedFace.mbr[1].y;
          faceRTree.removeEntry(f1, removedFace);
        }
        // The kept face's entry is removed under its old box and re-added after growing, because
        // the index finds entries by extent.
        if (isDeleted && bRafterFaceR && !isRingEdge) {
          // the kept face grows by the removed face
          if (areFacesIndexed) {
            f1[0][0] = faceL.mbr[0].x;
            f1[0][1] = faceL.mbr[1].x;
            f1[1][0] = faceL.mbr[0].y;
            f1[1][1] = faceL.mbr[1].y;
            faceRTree.removeEntry(f1, faceL);
          }
          CompGeom.augmentMBR(removedFace.mbr, faceL.mbr);
          if (!faceAddedList.contains(faceL)) {
            this.listAdd(faceChangedList, faceL);
          }
          if (areFacesIndexed) {
            f1[0][0] = faceL.mbr[0].x;
            f1[0][1] = faceL.mbr[1].x;
            f1[1][0] = faceL.mbr[0].y;
            f1[1][1] = faceL.mbr[1].y;
            faceRTree.addEntry(f1, faceL);
          }
        }
        // A face created in this session is simply dropped from the added set. Otherwise it moves
        // from changed to deleted.
        if (!faceAddedList.remove(removedFace)) {
          faceChangedList.remove(removedFace);
          this.listAdd(faceDeletedList, removedFace);
        }
        reuseInt.i = removedFace.id;
        faceHashMap.remove(reuseInt);

        if (haveRelationTable) {
          if (pstmt[24]==null)
            pstmt[24]=conn.prepareStatement(sqlTransactPrepString);
          pstmt[24].setInt(1,removedFaceId);
          // Row: removed face, operation code 3, "D", and the face it merged into.
          pstmt[24].setInt(2, 3/*DELETE_FACE*/);
          pstmt[24].setString(3,"D");
          pstmt[24].setInt(4, boundedFaceAfterMerge);
          pstmt[24].executeUpdate();
        }
      }
      else { 
        // the edge has the same face on both sides
        leftFace = getFace(edge.boundedFaceL);
        int j2 = 0;

        // Only when the edge is not on the outer boundary: j2 ends as the index of the island ring
        // that holds it.
        if (!isDeleted) {
          // find the island that holds the edge
          boolean bFound = false;
          for (i=0; i<leftFace.islandEdges.length; i++) {
            edgeId2 = leftFace.islandEdges[i];
            do {
              try {
                oEdge = getEdge(edgeId2);
              } catch (TopoEntityNotFoundException tinfe) {
                // On a cache miss the edge is loaded rather than failing.
                oEdge = loadEdge(edgeId2);
              }
              if (Math.abs(edgeId2) == eid) {
                bFound = true;
                j2=i; 
                break;
              }
              if (edgeId2>0) edgeId2=oEdge.nextEdgeL;
              else edgeId2=oEdge.nextEdgeR;
            } while (edgeId2!=leftFace.islandEdges[i]);
            if (bFound) break;
          }
        }

        boolean bStartNodeConnectedToRing=false;
        boolean bEndNodeConnectedToRing=false; 

        oNode = getNode(edge.originNode);
        eNode = getNode(edge.endNode);
        // The left-side successor is this edge reversed, so no other edge meets the end node.
        if (edge.nextEdgeL == -eid) {
          // the end node has no other edges
          bEndNodeConnectedToRing = true;
          leftFace.extendIslandNodes(edge.endNode);
          eNode.startEdge=0;
          eNode.containFace = edge.boundedFaceL; // same as edge.boundedFaceR
          if (!nodeAddedList.contains(eNode)) {
            this.listAdd(nodeChangedList, eNode);
          }
        } 
        if (edge.prevEdgeL == -eid) {
          // the start node has no other edges
          bStartNodeConnectedToRing = true;
          leftFace.extendIslandNodes(edge.originNode);
          oNode.startEdge=0;
          oNode.containFace = edge.boundedFaceL;// same as edge.boundedFaceR
          if (!nodeAddedList.contains(oNode)) {
            this.listAdd(nodeChangedList, oNode);
          }
        } 

        // Both ends dangle, so the edge was an island on its own and disappears from the list in
        // either sign.
        if (bStartNodeConnectedToRing && bEndNodeConnectedToRing) {
          // last edge of the island being removed
          leftFace.trimIslandEdges(eid);
          leftFace.trimIslandEdges(-eid);
        } else {
          if (!bEndNodeConnectedToRing) {
            oEdgeD = getEdge(edge.nextEdgeL);
            oEdgeA = getEdge(edge.prevEdgeR);
            if (edge.nextEdgeL > 0)  oEdgeD.prevEdgeL = edge.prevEdgeR; 
            else oEdgeD.prevEdgeR = edge.prevEdgeR; 
            if (edge.prevEdgeR > 0)  oEdgeA.nextEdgeL = edge.nextEdgeL; 
            else oEdgeA.nextEdgeR = edge.nextEdgeL; 
  
            if (!edgeAddedList.contains(oEdgeD)) {
              this.listAdd(edgeChangedList, oEdgeD);
            }
            if (!edgeAddedList.contains(oEdgeA)) {
              this.listAdd(edgeChangedList, oEdgeA);
            }
  
            // fix the end node's start edge if necessary
            if (eNode.startEdge == -eid) {
              eNode.startEdge = edge.nextEdgeL;
              if (!nodeAddedList.contains(eNode)) {
                this.listAdd(nodeChangedList, eNode);
              }
            }
          }
          if (!bStartNodeConnectedToRing) {
            oEdgeB = getEdge(edge.nextEdgeR);
            oEdgeC = getEdge(edge.prevEdgeL);
            if (edge.nextEdgeR > 0)  oEdgeB.prevEdgeL = edge.prevEdgeL; 
            else oEdgeB.prevEdgeR = edge.prevEdgeL;
            if (edge.prevEdgeL > 0)  oEdgeC.nextEdgeL = edge.nextEdgeR; 
            else oEdgeC.nextEdgeR = edge.nextEdgeR;
            if (!edgeAddedList.contains(oEdgeB)) {
               this.listAdd(edgeChangedList, oEdgeB);
            }
            if (!edgeAddedList.contains(oEdgeC)) {
              this.listAdd(edgeChangedList, oEdgeC);
            }
             
            // fix the start node's start edge if necessary
            if (oNode.startEdge == eid) {
              // Negated, since prevEdgeL is stored with the opposite sign to a start edge.
              oNode.startEdge = -edge.prevEdgeL;
              if (!nodeAddedList.contains(oNode)) {
                this.listAdd(nodeChangedList, oNode);
              }
            }
          }  

          if (isDeleted) {
            if (bEndNodeConnectedToRing && !bStartNodeConnectedToRing) {
              leftFace.boundaryEdge = edge.prevEdgeL;
            } else {
              if (bStartNodeConnectedToRing && !bEndNodeConnectedToRing) {
                leftFace.boundaryEdge = edge.nextEdgeL;
              } else {
                // the boundary splits in two: the part that holds the start
                // node stays the boundary, the other becomes an island
                edgeId2 = edge.nextEdgeL;
                boolean bNodeInside = false;
                do {
                  oEdge = getEdge(edgeId2);
                  // The flag toggles edge by edge, so after the full ring it tells whether the
                  // origin node lies inside the ring that starts at nextEdgeL.
                  bNodeInside = CompGeom.incPointInPolygon(oNode.coord,
                                                        oEdge.coords, bNodeInside);
                  if (edgeId2>0) edgeId2=oEdge.nextEdgeL;
                  else edgeId2=oEdge.nextEdgeR;
                } while (edgeId2!=edge.nextEdgeL);

                if (bNodeInside) { 
                  leftFace.boundaryEdge = edge.nextEdgeL;
                  leftFace.extendIslandEdges(edge.prevEdgeL);
                } else {
                  leftFace.boundaryEdge = edge.prevEdgeL;
                  leftFace.extendIslandEdges(edge.nextEdgeL);
                }
              }
            }
          } else {
            if (bEndNodeConnectedToRing && !bStartNodeConnectedToRing) {
              // The island entry is replaced in place so the index found above stays valid.
              leftFace.islandEdges[j2] = edge.prevEdgeL;
            } else {
              if (bStartNodeConnectedToRing && !bEndNodeConnectedToRing) {
                leftFace.islandEdges[j2] = edge.nextEdgeL;
              } else {
                // the island splits in two
                leftFace.islandEdges[j2] = edge.prevEdgeL;
                leftFace.extendIslandEdges(edge.nextEdgeL);
              }
            }
          }
        }
        // The face is marked changed in every same-face case, even when only node or edge links
        // moved.
        if (!faceAddedList.contains(getFace(edge.boundedFaceL))) {
          this.listAdd(faceChangedList, getFace(edge.boundedFaceL));
        }
      }

      // An edge added in this session is dropped; otherwise it moves from changed to deleted.
      if (!edgeAddedList.remove(edge)) {
        edgeChangedList.remove(edge);
        this.listAdd(edgeDeletedList, edge);
      }
      if (areEdgesIndexed) {
        // remove the edge from the spatial index
        edge.computeMBR(mbr);
        f1[0][0] = mbr[0].x;
        f1[0][1] = mbr[1].x;
        f1[1][0] = mbr[0].y;
        f1[1][1] = mbr[1].y;
        edgeRTree.removeEntry(f1, edge);
      }
      reuseInt.i = eid;
      edgeHashMap.remove(reuseInt);

    } catch (SQLException sqle) {
      // There was an error, rollback to the database
      rollbackDB();
      throw sqle;
    } catch (TopoEntityNotFoundException tinfe) {
      rollbackDB();
      throw tinfe;
    } finally {
      if (rs != null) rs.close();
      if (rs1 != null) rs1.close();
    }
  }

  private String sqlGetEdgeRelationPrepString;
  private String sqlGetFaceRelationPrepString;
  private String sqlTransactPrepString;
  private HashSet edgeChangedList;
  private HashSet edgeAddedList;
  private HashSet edgeDeletedList;
  private HashSet nodeChangedList;
  private HashSet nodeAddedList;
  private HashSet faceChangedList;
  private HashSet faceAddedList;
  private HashSet faceDeletedList;

}
