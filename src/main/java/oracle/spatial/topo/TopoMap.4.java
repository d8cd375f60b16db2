package oracle.spatial.topo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/**
*  Represents an in-memory copy of a topology for
*  various kinds of in-memory local operations with both
*  database caching and rollback facility
*/
public class TopoMap
{
// In-memory sets identifying entities
// that have been changed or added in local memory

private HashSet edgeChangedList;
private HashSet edgeAddedList;

private HashSet nodeChangedList;
private HashSet nodeAddedList;

private HashSet faceChangedList;
private HashSet faceAddedList;

private boolean isEditable = false;
Point2DD[] editWindow;  // array of 2 points (min and max corner of the update window)
private boolean isWholeTopologyLoaded = false;
private boolean isWindowLoaded = false;
private boolean areEdgesIndexed = false;
private boolean areFacesIndexed = false;

// The R-trees are taken from oracle.spatial.util
private RTree edgeRTree;
private RTree faceRTree;

/**
 * Uses new empty lists for moved iso nodes and edges, and allows iso moves.
 */
public void moveNode(int nodeId, Point2DD[][] newCoords)
     throws InvalidTopoOperationException, TopoEntityNotFoundException,
            Exception, SQLException
  {
  moveNode(nodeId, newCoords, new ArrayList(), new ArrayList(), true);
  }
/**
* Moves node and connected edges to new locations.
* Moving an isolated node or opening a loop edge is not
* permitted.
*
* Island nodes and edges whose containing face changes because
* of the move are assigned to the star face that now contains
* them, or to the universe face.
*
* @param nodeId node identifier
* @param newCoords Point2DD arrays for moved star edge coordinates
* @param movedIsoNodes A list of iso nodes that were in one
*                      face but are now in another.
*                      Should be an empty ArrayList on entry
* @param movedIsoEdges A list of edges that were in one
*                      face but are now in another.
*                      Should be an empty ArrayList on entry
* @param allowIsoMove if false, the move is not applied when iso
*                     nodes or edges would change face; the lists
*                     are still filled
*/
public void moveNode(int nodeId, Point2DD[][] newCoords,
                     ArrayList movedIsoNodes, ArrayList movedIsoEdges,
                     boolean allowIsoMove)
      throws InvalidTopoOperationException, TopoEntityNotFoundException,
             Exception, SQLException
  {
  try
    {
    if(!isWindowLoaded && !isWholeTopologyLoaded)
      {
      throw new InvalidTopoOperationException
                ("Attempted move node operation when there is no data loaded");
      }
    if(!isEditable)
      {
      throw new InvalidTopoOperationException
                ("Attempted move node operation on read-only data");
      }
    // A loop edge shows up twice in the star, once positive and once negative. Later loops rely on
    // this when they skip pairs and duplicates.
    int[] starEdges = getNodeStar(nodeId);
    if (starEdges.length == 0)
      throw new InvalidTopoOperationException
          ("Cannot move an isolated node with this method; use moveIsolatedNode()");
    // newCoords must hold one coordinate string per star entry, in the same order as the star,
    // with each string running in the edge's own direction.
    if(newCoords.length != starEdges.length)
      {
      throw new InvalidTopoOperationException
          ("Coordinate array and node star have a different length");
      }
    Edge theEdge = null;
    Face theFace = null;
    Node theNode = null;
    try
     { theNode = getNode(nodeId); }  // theNode is this same node
    catch(TopoEntityNotFoundException tnfe)
     {
     throw new InvalidTopoOperationException
               ("moveNode called with a node ID that does not exist");
     }
    // Star entries are signed: a positive id means the edge starts at this node and a negative id
    // means it ends here. So the new node position is the first vertex of a positive string or the
    // last vertex of a negative one.
    Point2DD movedPoint =
       new Point2DD(starEdges[0] > 0 ?
                 newCoords[0][0] : newCoords[0][newCoords[0].length - 1]);
    // A move to the node's current position is rejected.
    if(movedPoint.equals(theNode.coord))
      {
      throw new InvalidTopoOperationException
          ("Moved node has not moved");
      }

    // The moved node must stay inside one of its adjoining faces;
    // no island node may lie on the new star edges

    boolean doesMoveWithinFace = false;
    boolean node_bumps = false;
    // The face star can list the same face more than once, so every loop over it skips entries
    // already seen earlier in the array.
    int[] starFaces = getNodeFaceStar(nodeId);
    for(int ind = 0; ind < starFaces.length; ind++)
      {
      boolean dupeFace = false;
      for(int tmpInd = 0; tmpInd < ind; tmpInd++)
        {
        if(starFaces[tmpInd] == starFaces[ind])
          {
          dupeFace = true;
          break;
          } 
        }
      if(dupeFace) continue;
      if(!doesMoveWithinFace)
        {
        theFace = getFace(starFaces[ind]);
        if(pointInFace(movedPoint, theFace, false))
          doesMoveWithinFace = true;
        }
      for(int ino = 0; ino < theFace.islandNodes.length; ino++)
        {
        Node isoNode = null;
        try
          { isoNode = getNode(theFace.islandNodes[ino]); }
        catch(TopoEntityNotFoundException tfe)
          { continue; } // Iso node is probably logically deleted
        for(int edge = 0; edge < starEdges.length; edge++)
          {
          // The segment walk stops one vertex short. The last vertex of each string is tested
          // separately in the condition below.
          for(int ipa = 0; ipa < newCoords[edge].length - 1; ipa++)
            {
            if(isoNode.coord.equals(newCoords[edge][ipa]) ||
               CompGeom.onLine(isoNode.coord, newCoords[edge][ipa],
                               newCoords[edge][ipa+1]))
              {
              node_bumps = true;
              break;
              }
            }
          if(node_bumps ||
             isoNode.coord.equals
             (newCoords[edge][newCoords[edge].length-1]))
            {
            throw new InvalidTopoOperationException
                ("Moved node or adjoining edges " +
                     "would overlap iso node ID " + isoNode.id);
            }
          }  // end for edge
        }  // end for iso nodes
      }
    if(!doesMoveWithinFace)
      {
      throw new InvalidTopoOperationException
      ("Node is not moved to a position inside one of the original adjoining faces");
      }
      
      
      
    // Now make sure that the new coordinate strings
    // match the location of the moved node and the opposite end node.
    // In case of a partial load, all old and new coordinates must be
    // within the update window.

    for(int sEdge = 0; sEdge < starEdges.length; sEdge++)
      {
      theEdge = getEdge(starEdges[sEdge]);
      Point2DD nodeCoord =
            (starEdges[sEdge] > 0 ?
                newCoords[sEdge][0] :
                newCoords[sEdge][newCoords[sEdge].length - 1]);
      if(!nodeCoord.equals(movedPoint))
        {
        throw new InvalidTopoOperationException
            ("Coordinate mismatch at moved end of edges");
        }

      // For an ordinary edge the far end must stay where it is. For a loop edge both ends are the
      // moved node, so only closure is required.
      if(theEdge.originNode != theEdge.endNode)
        {
        if((starEdges[sEdge] > 0 &&
            !theEdge.coords[theEdge.coords.length - 1].equals
             (newCoords[sEdge][newCoords[sEdge].length - 1])) ||
           (starEdges[sEdge] < 0 &&
            !theEdge.coords[0].equals(newCoords[sEdge][0])))
          {
          throw new InvalidTopoOperationException
              ("An edge does not maintain the position of the opposite end node");
          }
        }
       else
       // loop edge: the new coordinate string must stay closed
        {
        if(!newCoords[sEdge][newCoords[sEdge].length-1].
            equals(newCoords[sEdge][0]))
          {
          throw new InvalidTopoOperationException
              ("Attempted move node with attached loop while opening loop");
          }
        }
      // With a partial load, every old and new vertex must lie in editWindow. editWindow[0] is the
      // min corner and editWindow[1] the max corner, bounds inclusive.
      if(!isWholeTopologyLoaded)
        {      
        for(int iix = 0; iix < theEdge.coords.length; iix++)
          {
          if(theEdge.coords[iix].x < editWindow[0].x ||
             theEdge.coords[iix].x > editWindow[1].x ||
             theEdge.coords[iix].y < editWindow[0].y ||
             theEdge.coords[iix].y > editWindow[1].y )
            {
            throw new InvalidTopoOperationException
                ("Attempted move node operation with old edges outside the update window");
            }  
          }
        for(int ixx = 0; ixx < newCoords[sEdge].length; ixx++)
          {
          if(newCoords[sEdge][ixx].x < editWindow[0].x ||
             newCoords[sEdge][ixx].x > editWindow[1].x ||
             newCoords[sEdge][ixx].y < editWindow[0].y ||
             newCoords[sEdge][ixx].y > editWindow[1].y )
            {
            throw new InvalidTopoOperationException
                ("Attempted move node operation with new edges outside the update window");
            }  
          }
        } 
      }  // end of edge loop

    // Make sure that the new edges do not self-intersect,
    // do not intersect each other and do not intersect
    // any other indexed edge

    Point2DD[] mbrCoords = new Point2DD[2];
    mbrCoords[0] = new Point2DD();
    mbrCoords[1] = new Point2DD();
    // R-tree query layout: row 0 is the x range {min, max} and row 1 is the y range {min, max}.
    double tableCoords[][] = new double[2][2];
    ArrayList potential = new ArrayList(6);
    for(int sEdge = 0; sEdge < starEdges.length; sEdge++)
      {
      theEdge = getEdge(starEdges[sEdge]);
      boolean ifIsLoop = (theEdge.originNode == theEdge.endNode);
      // The loop flag lets a closed string share its first and last vertex without counting as a
      // self-intersection.
      if(CompGeom.lineStringSelfIntersects(newCoords[sEdge], ifIsLoop))
        {
        throw new InvalidTopoOperationException
        ("Coordinate string self-intersects");
        }
      for(int sEdge2 = sEdge + 1; sEdge2 < starEdges.length; sEdge2++)
        {
        // The two entries of a loop edge are the same string, so they are not tested against each
        // other.
        if(starEdges[sEdge] == -starEdges[sEdge2]) continue;
        if(CompGeom.lineStringsIntersect(newCoords[sEdge],
                                         newCoords[sEdge2], true))
          {
          throw new InvalidTopoOperationException
          ("Coordinate strings intersect each other");
          }
        }
      if(areEdgesIndexed)
        {
        CompGeom.computeMBR(newCoords[sEdge], mbrCoords);
        tableCoords[0][0] = mbrCoords[0].x;
        tableCoords[0][1] = mbrCoords[1].x;
        tableCoords[1][0] = mbrCoords[0].y;
        tableCoords[1][1] = mbrCoords[1].y;
        edgeRTree.search(tableCoords, potential);
        // remove the star edges from the candidates
        for(int itm = 0; itm < starEdges.length; itm++)
          {
          // Star edges are dropped from the candidates because their stored geometry is about to
          // be replaced.
          int toOmit = potential.indexOf(getEdge(starEdges[itm]));
          if(toOmit >= 0) potential.remove(toOmit);
          }
        for(int itm = 0; itm < potential.size(); itm++)
          {
          theEdge = (Edge)(potential.get(itm));
          if(theEdge.intersects(newCoords[sEdge], true))
            {
            throw new InvalidTopoOperationException
            ("An edge coordinate string has an intersection with another edge");
            }
          } // End of potential edge list
        }
      } // End of star edge intersection checks

    // Make sure that the new edges keep their place
    // in the node star at the opposite node

    Point2DD[] wedge = new Point2DD[3];
    for(int aux = 0; aux < 3; aux++)
      wedge[aux] = new Point2DD();

    for(int sEdge = 0; sEdge < starEdges.length; sEdge++)
      {
      theEdge = getEdge(starEdges[sEdge]);
      Node theOpposite = getNode(starEdges[sEdge] > 0 ?
                                theEdge.endNode : theEdge.originNode);
      // This test is false when the edge is the only edge at the opposite node, since its next
      // edge there is itself reversed. In that case there is no star order to keep.
      if(starEdges[sEdge] > 0 && theEdge.nextEdgeL != -theEdge.prevEdgeR ||
           starEdges[sEdge] < 0 && theEdge.nextEdgeR != -theEdge.prevEdgeL)
        {
        // wedge[1] is the opposite node, and wedge[0] and wedge[2] are the vertices next to that
        // node on its neighbouring edges. The new edge's vertex next to that node must fall inside
        // this sector.
        wedge[1].x = theOpposite.coord.x;
        wedge[1].y = theOpposite.coord.y;
        int leftEdge = (starEdges[sEdge] > 0 ?
                        -theEdge.prevEdgeR : -theEdge.prevEdgeL);
        int rightEdge = (starEdges[sEdge] > 0 ?
                        theEdge.nextEdgeL : theEdge.nextEdgeR);
        Edge lEdge = getEdge(leftEdge);
        Edge rEdge = getEdge(rightEdge);
        // A positive neighbour starts at the opposite node, so its vertex next to the node is
        // coords[1]. A negative neighbour ends there, so it is coords[length-2].
        if(leftEdge > 0)
          {
          wedge[0].x = lEdge.coords[1].x;
          wedge[0].y = lEdge.coords[1].y;
          }
        else
          {
          wedge[0].x = lEdge.coords[lEdge.coords.length - 2].x;
          wedge[0].y = lEdge.coords[lEdge.coords.length - 2].y;
          }
        if(rightEdge > 0)
          {
          wedge[2].x = rEdge.coords[1].x;
          wedge[2].y = rEdge.coords[1].y;
          }
        else
          {
          wedge[2].x = rEdge.coords[rEdge.coords.length - 2].x;
          wedge[2].y = rEdge.coords[rEdge.coords.length - 2].y;
          }
        boolean temp =
        CompGeom.inSector(starEdges[sEdge] < 0 ?
                          newCoords[sEdge][1] :
                          newCoords[sEdge][newCoords[sEdge].length - 2],
                          wedge);
        if (!temp)
        {
          throw new InvalidTopoOperationException
          ("Move node attempts to reorder node star at node " +
           theOpposite.id);
        }
        }
      }

    // Avoid a mirror image by verifying that the summed
    // subtended areas of the face boundary for the old and
    // new edges have the same sign; reversed edges have
    // their areas negated

    if(starEdges.length == 2 && starFaces[0] != starFaces[1])
      {
      double oldNodeStarArea = 0.0;
      double newNodeStarArea = 0.0;
      int traverse = starEdges[0];
      try
        {
        do
          {
          Edge theEd = getEdge(traverse);
          double theEdSubArea = theEd.subtendedArea();
          double theNewSubArea;
          if (Math.abs(traverse) == Math.abs(starEdges[0]))
            theNewSubArea = CompGeom.
                            subtendedArea(newCoords[0]);
          else if (Math.abs(traverse) == Math.abs(starEdges[1]))
            theNewSubArea = CompGeom.
                            subtendedArea(newCoords[1]);
          else theNewSubArea = theEdSubArea;
          if (traverse < 0)
            {
            theEdSubArea = -theEdSubArea;
            theNewSubArea = -theNewSubArea;
            }
          oldNodeStarArea += theEdSubArea;
          newNodeStarArea += theNewSubArea;
          traverse = (traverse > 0) ? theEd.nextEdgeL : theEd.nextEdgeR;
          }
        while(traverse != starEdges[0]);
        // A product below zero means the orientation flipped. For example, old 12.5 and new -3.0
        // give -37.5, which is rejected. A zero sum on either side passes.
        if(oldNodeStarArea * newNodeStarArea < 0.0)
          {
          throw new InvalidTopoOperationException
          ("Move node produces a disallowed mirror image");
          }
        }
      catch(TopoEntityNotFoundException notGotIt)
        {  ; } // boundary could not be traversed; check is skipped
      }

    // Find island nodes and edges whose containing face
    // changes because the star edges move

    boolean movedNodeMovesEdges = false;
    boolean movedEdgeIsOuterFace = false;
    // Only distinct faces are counted. With a single distinct face, no island can change face, so
    // the face-change search below is skipped.
    int nbrAdjacFaces = 0;
    for(int sCtr = 0; sCtr < starFaces.length; sCtr++)
      {
      if(starFaces[sCtr] == -1)
        { movedEdgeIsOuterFace = true; }  // universe face is in the node's face star
      boolean dupeFace = false;
      for(int tmpInd = 0; tmpInd < sCtr; tmpInd++)
        {
        if(starFaces[tmpInd] == starFaces[sCtr])
          {
          dupeFace = true;
          break;
          } // end check of dupeFaces
        }
      if(dupeFace) continue;
      else ++nbrAdjacFaces;
      } // end adjacent face counting

    if(nbrAdjacFaces > 1)            // otherwise no iso edge shuffle possible
      {
      for(int ind = 0; ind < starFaces.length; ind++)
        {
        boolean dupeFace = false;
        for(int tmpInd = 0; tmpInd < ind; tmpInd++)
          {
          if(starFaces[tmpInd] == starFaces[ind])
            {
            dupeFace = true;
            break;
            } 
          }
        if(dupeFace) continue;
        theFace = getFace(starFaces[ind]);
        for(int ino = 0; ino < theFace.islandNodes.length; ino++)
          {
          Node isoNode = null;
          try
            { isoNode = getNode(theFace.islandNodes[ino]); }
          catch(TopoEntityNotFoundException tfe)
            {
            continue;
            }
          int oldCount = 0;
          int newCount = 0;
          for(int edge = 0; edge < starEdges.length; edge++)
            {
            Edge edg = getEdge(starEdges[edge]);
            // Edges with the same face on both sides do not separate faces. Neither do edges that
            // do not bound the current face. Both kinds are left out of the count.
            if(edg.boundedFaceL == edg.boundedFaceR ||
               (!(edg.boundedFaceL == starFaces[ind] ||
                 edg.boundedFaceR == starFaces[ind])))
              {
              continue;
              }
            if(CompGeom.incPointInPolygon(isoNode.coord, edg.coords, false))
              oldCount++;
            if(CompGeom.incPointInPolygon(isoNode.coord, newCoords[edge], false))
              newCount++;
            }
           // an odd change in the crossing count means the iso node changes face
           int altSum = Math.abs(oldCount-newCount);
           boolean ifSame = (altSum == 2*(altSum/2));
           if(!ifSame)
           { 
             // A null list only fails here, when something must be recorded. It is then reported
             // as an invalid operation.
             try
             {
             movedNodeMovesEdges = true;
             movedIsoNodes.add(new Integer(theFace.islandNodes[ino]));
             }
             catch (NullPointerException npe)
             {
              throw new InvalidTopoOperationException
                ("iso node will move and movedIsoNodes passed null");
             }
           }
          } // end island nodes of the current face balance check

        for(int edge = 0; edge < theFace.islandEdges.length; edge++)
          {
          int oldParity = 0;
          int newParity = 0;
          Edge born2BCaught = null;
          try
            { born2BCaught = getEdge(theFace.islandEdges[edge]); }
            catch(TopoEntityNotFoundException t)
              { continue; } // island edge is logically deleted
          int traverse = theFace.islandEdges[edge];
          boolean leaveLoop = false;
          // Walk the island's boundary ring. If it contains a star edge, the island is attached to
          // the moved node and is not treated as an island that changes face.
          for(;;)  // skip islands that contain a star edge
            {
            Edge traversed = getEdge(traverse);
            for(int tst = 0; tst < starEdges.length; tst++)
              {
              if(Math.abs(traverse) == Math.abs(starEdges[tst]))
                {
                leaveLoop = true;
                break;
                }
              }
            traverse = (traverse > 0) ? traversed.nextEdgeL : traversed.nextEdgeR;
            if(leaveLoop || traverse == theFace.islandEdges[edge])
              break;
            } // end traverse Loop
          if(leaveLoop) continue;
          for(int sEdge = 0; sEdge < starEdges.length; sEdge++)
            {
            Edge starEd = getEdge(starEdges[sEdge]);
            if(starEd.boundedFaceL == starEd.boundedFaceR ||
               (!(starEd.boundedFaceL == starFaces[ind] ||
                 starEd.boundedFaceR == starFaces[ind])))
              { continue; }  // move to next loop on sEdge
            // The island edge's first vertex stands in for the whole island in the crossing count.
            if(CompGeom.incPointInPolygon(born2BCaught.coords[0], starEd.coords, false))
                oldParity++;
            if(CompGeom.incPointInPolygon(born2BCaught.coords[0], newCoords[sEdge], false))
                newParity++;
            } // end star edge counter loop
          int altSum = Math.abs(newParity-oldParity);
          boolean ifSame = (altSum == 2*(altSum/2));
          if(!ifSame)
            {
            try
              {
              movedNodeMovesEdges = true;
              movedIsoEdges.add(new Integer(theFace.islandEdges[edge]));  
              }
            catch (NullPointerException npe)
              {
              throw new InvalidTopoOperationException
                  ("iso edge will move and movedIsoEdges passed null");
              }
            }
          } // end edge of theFace.islandEdges
       } // end loop on star faces
      } // End if nbrAdjacFaces > 1

    // If iso nodes or edges would change face and that is not allowed,
    // return with the lists filled but nothing changed

    if(movedNodeMovesEdges && !allowIsoMove) return;

    // The universe face is locked and marked changed only when it is in the node's face star and
    // some island moves.
    if(movedNodeMovesEdges && movedEdgeIsOuterFace)
      {
      lockUniverse();
      listAdd(faceChangedList, getFace(-1));
      }

    // Apply the changes in memory

 // nodes first

    theNode.coord = movedPoint;
    // An entity already in an added list is not also placed in a changed list.
    if(!nodeAddedList.contains(theNode))
        listAdd(nodeChangedList, theNode);

 // then edges afterward

    for(int id = 0; id < starEdges.length; id++)
      {
      // If both ends attach,
      // the first would find it, and the second would duplicate
      boolean duplicate = false;
      // Skip the second entry of a loop edge so its coordinates and index entry are updated only
      // once.
      for(int id2 = 0; id2 < id; id2++)
        {
        if(Math.abs(starEdges[id]) == Math.abs(starEdges[id2]))
          {
          duplicate = true;
          break;
          }
        }
      if(duplicate) continue;
      theEdge = getEdge(starEdges[id]);
      // The R-tree entry has to be removed with the old MBR, before coords are replaced, or the
      // removal would search under the new box.
      if(areEdgesIndexed)
        {
        theEdge.computeMBR(mbrCoords);
        tableCoords[0][0] = mbrCoords[0].x;
        tableCoords[0][1] = mbrCoords[1].x;
        tableCoords[1][0] = mbrCoords[0].y;
        tableCoords[1][1] = mbrCoords[1].y;
        edgeRTree.removeEntry(tableCoords, theEdge);
        }

      // A new array and new Point2DD objects are built instead of storing the caller's arrays.
      theEdge.coords = new Point2DD[newCoords[id].length];
      for(int ix = 0; ix < newCoords[id].length; ix++)
        {
        theEdge.coords[ix] = new Point2DD(newCoords[id][ix]);
        }

      if(areEdgesIndexed)
        {
        theEdge.computeMBR(mbrCoords);
        tableCoords[0][0] = mbrCoords[0].x;
        tableCoords[0][1] = mbrCoords[1].x;
        tableCoords[1][0] = mbrCoords[0].y;
        tableCoords[1][1] = mbrCoords[1].y;
        edgeRTree.addEntry(tableCoords, theEdge);
        }
      if(!edgeAddedList.contains(theEdge))
        listAdd(edgeChangedList, theEdge);
      }  // End star edges loop
    for(int id = 0; id < starFaces.length; id++)
      {
      boolean dupeFace = false;
      for(int tmpInd = 0; tmpInd < id; tmpInd++)
        {
        if(starFaces[tmpInd] == starFaces[id])
          {
          dupeFace = true;
          break;
          } 
        }
      if(dupeFace)
        {
        if(!faceAddedList.contains(theFace))
          listAdd(faceChangedList, theFace);
        continue;
        }
      // The universe face has no MBR and no face R-tree entry to update.
      if(starFaces[id] == -1) continue;  // don't bother with universe face
      theFace = getFace(starFaces[id]);
      if(areFacesIndexed)
        {
        tableCoords[0][0] = theFace.mbr[0].x;
        tableCoords[0][1] = theFace.mbr[1].x;
        tableCoords[1][0] = theFace.mbr[0].y;
        tableCoords[1][1] = theFace.mbr[1].y;
        faceRTree.removeEntry(tableCoords, theFace);
        }

       // The face MBR is rebuilt by walking the boundary from boundaryEdge, seeded with that
       // edge's first vertex. The walk follows nextEdgeL for positive ids and nextEdgeR for
       // negative ids.
       int travel = theFace.boundaryEdge;
       Edge theSegment = getEdge(travel);
       theFace.mbr = new Point2DD[] { new Point2DD(theSegment.coords[0])
                                    , new Point2DD(theSegment.coords[0])
                                    };
    
      do
        {
        Edge theEdge2 = getEdge(travel);
        theEdge2.computeMBR(mbrCoords);
        CompGeom.augmentMBR(mbrCoords, theFace.mbr);
        travel = travel > 0 ? theEdge2.nextEdgeL : theEdge2.nextEdgeR;
        }
      while(travel != theFace.boundaryEdge);

      if(areFacesIndexed)
        {
        tableCoords[0][0] = theFace.mbr[0].x;
        tableCoords[0][1] = theFace.mbr[1].x;
        tableCoords[1][0] = theFace.mbr[0].y;
        tableCoords[1][1] = theFace.mbr[1].y;
        faceRTree.addEntry(tableCoords, theFace);
        }
      if(!faceAddedList.contains(theFace))
        listAdd(faceChangedList, theFace);
      }  // end face MBR update


    // Finish the rest of the job only if iso nodes or edges change face

    if(!movedNodeMovesEdges) return;

    // Assign new containing faces to the moved iso nodes and edges

    for(int rDx = 0; rDx < movedIsoNodes.size(); rDx++)
      {
      Integer transform = (Integer)movedIsoNodes.get(rDx);
      int isoNod = transform.intValue();
      Node movedNode = getNode(isoNod);
      Face oldFace = getFace(movedNode.containFace);
      // The island node is removed from its old face before it is given to its new face, so it is
      // never listed in two faces.
      oldFace.trimIslandNodes(isoNod);
      boolean findUnderneath = false;     // must sweep all old faces
      // The new face is the first distinct, non-universe star face that contains the node. If none
      // does, the node goes to the universe face (-1).
      for(int fDx = 0; fDx < starFaces.length; fDx++)
        {
        boolean dupeFace = false;
        for(int tmpInd = 0; tmpInd < fDx; tmpInd++)
          {
          if(starFaces[tmpInd] == starFaces[fDx])
            {
            dupeFace = true;
            break;
            } 
          }
        if(dupeFace) continue;
        if(starFaces[fDx] == -1) continue;  // don't bother with universe face
        oldFace = getFace(starFaces[fDx]);
         if(pointInFace(movedNode.coord, oldFace, true))
          {
          findUnderneath = true;
          break;
          }
        }  // end of oldFaces loop
      if(findUnderneath)
        {
        movedNode.containFace = oldFace.id;
        oldFace.extendIslandNodes(isoNod);
        }
      else
        {
        movedNode.containFace = -1;
        getFace(-1).extendIslandNodes(isoNod);
        }
      if(!nodeAddedList.contains(movedNode))
        listAdd(nodeChangedList, movedNode);
      }  // End of moved iso nodes

    for(int wid = 0; wid < movedIsoEdges.size(); wid++)
      {
      Integer transform = (Integer)movedIsoEdges.get(wid);
      int isoEd = transform.intValue();
      Edge movedEdge = getEdge(isoEd);
      // An island edge's containing face is the face on the side being traversed: left for a
      // positive id, right for a negative id.
      int oldFace = (isoEd > 0) ? movedEdge.boundedFaceL :
                                  movedEdge.boundedFaceR;
      Face theOldFace = getFace(oldFace);
      theOldFace.trimIslandEdges(isoEd);
      boolean findUnderneath = false;     // must sweep all old faces
      for(int fCx = 0; fCx < starFaces.length; fCx++)
        {
        boolean dupeFace = false;
        for(int tmpInd = 0; tmpInd < fCx; tmpInd++)
          {
          if(starFaces[tmpInd] == starFaces[fCx])
            {
            dupeFace = true;
            break;
            } 
          }
        if(dupeFace) continue;
        if(starFaces[fCx] == -1) continue;  // don't bother with universe face
        theOldFace = getFace(starFaces[fCx]); 
        if(pointInFace(movedEdge.coords[0], theOldFace, true))
          {
          findUnderneath = true;
          break;
          }
        }  // end of oldFaces loop
      if(findUnderneath)
        {
        theOldFace.extendIslandEdges(isoEd);
        }
      else
        {
        theOldFace = getFace(-1);
        theOldFace.extendIslandEdges(isoEd);
        }
      // Every edge on the island's ring gets the new face on its traversed side, so the whole ring
      // stays consistent.
      int traverse = isoEd;
      do
        {
        Edge traversed = getEdge(traverse);
        if(traverse > 0)
          traversed.boundedFaceL = theOldFace.id;
        else
          traversed.boundedFaceR = theOldFace.id;
        if(!edgeAddedList.contains(traversed))
          listAdd(edgeChangedList, traversed);
        traverse = traverse > 0 ? traversed.nextEdgeL : traversed.nextEdgeR;
        }
      while(traverse != isoEd);
      } // end loop on movedList traversal
    }
  catch(InvalidTopoOperationException ite)
    { throw ite; }
  catch(Exception foreign)
    { rollbackDB(); throw foreign; }
  } // End moveNode

/**
* Moves an edge; delegates with empty lists for moved iso nodes
* and edges and allowIsoMove true
*/

public void moveEdge(int edgeId, int nuStart, int nuEnd,
                     Point2DD[] newCoords)
       throws InvalidTopoOperationException, TopoEntityNotFoundException,
              Exception, SQLException
  {
  // allowIsoMove is true, so islands that change face are reassigned rather than blocking the
  // move.
  moveEdge(edgeId, nuStart, nuEnd, newCoords, new ArrayList(),
           new ArrayList(), true);
  }

} // End TopoMap
