package oracle.spatial.topo;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/**
 * TopoMap holds an in-memory cache of topology data (edges, nodes and faces)
 * and the editing operations made upon it.
*/
public class TopoMap
{
  /** Just a simple reusable Int object used as a lookup key to prevent the constant
   * re-creation of ever-so-light int wrapper objects */
  Int reuseInt = new Int();

  /**
   * Keyed by Int, which lets reuseInt serve as a lookup key.
   */
  private HashMap edgeHashMap;

  /**
   * Entities in an added set are never also put in the matching changed set.
   */
  private HashSet edgeChangedList;
  private HashSet edgeAddedList;
  private HashSet nodeChangedList;
  private HashSet nodeAddedList;
  private HashSet faceChangedList;
  private HashSet faceAddedList;

  /** TRUE if this is an Editable snapshot, FALSE if it is a read-only snapshot  */
  private boolean isEditable = false;

  /** Bounds of the edit window: [0] is the minimum corner, [1] the maximum corner */
  Point2DD[] editWindow;

  /** TRUE if the whole topology is loaded */
  private boolean isWholeTopologyLoaded = false;

  /** TRUE if only the data of an edit window is loaded */
  private boolean isWindowLoaded = false;

  /**
   * The RTrees are only searched or updated while the matching flag is true.
   */
  private boolean areEdgesIndexed = false;
  private boolean areFacesIndexed = false;
  private RTree edgeRTree;
  private RTree faceRTree;


  /**
  * Move one end of an existing edge from <code>originalNodeId</code> to
  * <code>newOriginalNodeId</code>, giving the edge the new coordinate string
  * <code>dds</code>. The new coordinate string must not self-intersect, must not
  * intersect other indexed edges, must not pass through isolated nodes and, unless
  * the whole topology is loaded, must lie in the edit window. Isolated nodes and
  * edges that end up on the other side of the edge are reported in
  * <code>movedIsoNodes</code> and <code>movedIsoEdges</code>; if <code>apply</code>
  * is false and any of them would move, nothing is changed.
  *
  * @param edgeId edge to move
  * @param originalNodeId node at the end that is moved
  * @param newOriginalNodeId node the moved end is moved to
  * @param dds new coordinate string of the edge
  * @param movedIsoNodes receives the IDs of isolated nodes that change face
  * @param movedIsoEdges receives the IDs of isolated edges that change face
  * @param apply whether to move the edge even if isolated nodes or edges change face
  * @throws InvalidTopoOperationException
  * @throws TopoEntityNotFoundException
  * @throws Exception
  * @throws SQLException
  */
  public void moveEdge(int edgeId, int originalNodeId, int newOriginalNodeId, Point2DD[] dds,
                         ArrayList movedIsoNodes,
  ArrayList movedIsoEdges, boolean apply)
      throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception, SQLException
  {
      boolean unmoved = false;
      int unmovedNodeId;
      Edge adjEdge;
      int adjEdgeId;
      Node unmovedNode;
      Node newUnmovedNode;
      Node originalNode;
      boolean found;
      int testEdge;
      int nextEdge;
      Edge nextEdgeObj;
      int testNode;
      Edge origEdge;
      int[] edgeMap;
      // Scratch arrays reused by every MBR and index step below.
      Point2DD[] localMBR = {new Point2DD(), new Point2DD()};
      double[][] tmpMBR = new double[2][2];
      ArrayList possibleIntersections = new ArrayList(6);

      // edgeId may carry a direction sign; the cache and the ring walks use the unsigned ID.
      int absEdgeId = Math.abs(edgeId);

      try
      {

          if (!isWindowLoaded && !isWholeTopologyLoaded)
          {
            throw new InvalidTopoOperationException("Attempted move edge operation when " +
                                             "there is no data loaded");
          }

          if (!isEditable)
          {
            throw new InvalidTopoOperationException("Attempted move edge operation on " +
                                             "read-only data");
          }

          /* Ensure that edge exists */
          try
          {
            origEdge = getEdge(absEdgeId);
          }
          catch (TopoEntityNotFoundException e)
          {
            // Neighbouring edges are loaded on demand below, but the edge being moved must already
            // be in the cache.
            throw new InvalidTopoOperationException(
            "moveEdge called with an edge ID that does not exist in cache");
          }

          /* Ensure that the destination and original nodes both exist */
          try
          {
            // Both nodes must already be cached; a missing node is reported as an invalid
            // operation.
            newUnmovedNode = getNode(newOriginalNodeId);
            originalNode = getNode(originalNodeId);
          }
          catch (TopoEntityNotFoundException e)
          {
            throw new InvalidTopoOperationException(
            "moveEdge called with a node ID that does not exist");
          }

          /* An edge with the same face on both sides cannot be moved */
          if (origEdge.boundedFaceL == origEdge.boundedFaceR)
          {
            throw new InvalidTopoOperationException("Attempted move edge with same " +
                "face on both sides");
          }
          // With the whole topology loaded there is no window to respect.
          if (!isWholeTopologyLoaded)
          {
          /* Ensure that the old edge is entirely in the edit window */
            for (int i = 0; i < origEdge.coords.length; i++)
            {
              // The bounds are inclusive, so points on the window border are accepted.
              if (origEdge.coords[i].x < editWindow[0].x ||
                origEdge.coords[i].x > editWindow[1].x ||
                origEdge.coords[i].y < editWindow[0].y ||
                origEdge.coords[i].y > editWindow[1].y)
              {
                throw new InvalidTopoOperationException("Attempted move edge operation with "
                + "some of old edge outside the update window");
              }
            }

            /* Ensure that the new edge is entirely in the edit window */
            for (int i = 0; i < dds.length; i++)
            {
              if (dds[i].x < editWindow[0].x || dds[i].x > editWindow[1].x ||
                dds[i].y < editWindow[0].y || dds[i].y > editWindow[1].y)
              {
                throw new InvalidTopoOperationException("Attempted move edge operation with "
                + "new edge outside the update window");
              }
            }
          }
          /* See if its not a loop edge */
          if (origEdge.originNode == origEdge.endNode)
          {
            throw new InvalidTopoOperationException("Cannot move loop edge");
          }
          // A destination equal to either current end would turn the edge into a loop, which is
          // refused in the final else.
          if (origEdge.originNode != newOriginalNodeId && origEdge.endNode != newOriginalNodeId)
          {
            /* The unmoved end is the one that is not the original node */
            if (origEdge.originNode == originalNodeId)
              unmovedNodeId = origEdge.endNode;
            else
              unmovedNodeId = origEdge.originNode;

            unmovedNode = getNode(unmovedNodeId);

            /* The unmoved end must keep the coordinate of its node */
            if (!unmovedNode.coord.equals(origEdge.originNode == originalNodeId ?
          dds[dds.length - 1] : dds[0]))
            {
              throw new InvalidTopoOperationException("Move edge coordinates do not match "
                        + "node coordinate at unmoved end");
            }

            /* The moved end must lie on the destination node */
            if (!newUnmovedNode.coord.equals(origEdge.originNode == originalNodeId ?
          dds[0] : dds[dds.length - 1]))
            {
              throw new InvalidTopoOperationException("Move edge coordinates do not match "
                        + "destination node coordinate at moved end");
            }

              /* Reject a self-intersecting coordinate string */
              if (CompGeom.lineStringSelfIntersects(dds, false))
              {
                throw new InvalidTopoOperationException("Coordinate string for moved edge "
                          + "self-intersects");
              }

              /*
               * Make up a MBR for the new edge and
               * ensure no intersections in cache
               */
              if (areEdgesIndexed)
              {
                // tmpMBR is laid out by axis: row 0 holds the x values of the two corners, row 1
                // the y values. Corners (1,2) and (4,5) give {{1,4},{2,5}}.
                CompGeom.computeMBR(dds, localMBR);
                tmpMBR[0][0] = localMBR[0].x;
                tmpMBR[0][1] = localMBR[1].x;
                tmpMBR[1][0] = localMBR[0].y;
                tmpMBR[1][1] = localMBR[1].y;
                // search appends its hits to possibleIntersections, which starts empty.
                edgeRTree.search(tmpMBR, possibleIntersections);
                // The moved edge's old entry may fall inside the new box and must not count as an
                // intersection with itself.
                testEdge = possibleIntersections.indexOf(origEdge);
                if (testEdge >= 0) possibleIntersections.remove(testEdge);
                for (testEdge = 0; testEdge < possibleIntersections.size(); testEdge++)
                {
                  if (((Edge)possibleIntersections.get(testEdge)).
                      intersects(dds, true))
                  {
                    throw new InvalidTopoOperationException("Moved edge coordinate string has "
                              + "an intersection with another edge");
                  }
                }
              }

              /* Look for the destination node on the boundary ring on the left of the edge,
               * then on the ring on the right, remembering on which side it was found.
               * If it is on neither then flag it as an error */

              found = false;
              nextEdge = origEdge.nextEdgeL;
              do
              {
                try
                {
                  nextEdgeObj = getEdge(nextEdge);
                }
                catch (TopoEntityNotFoundException e)
                {
                  nextEdgeObj = loadEdge(nextEdge);
                }

                // With a positive ID the ring follows the edge's direction and reaches its
                // endNode, with a negative ID it runs backwards and reaches originNode. The walk
                // ends when it comes back to the moved edge with the same sign it started from.
                if ((nextEdge > 0 ? nextEdgeObj.endNode : nextEdgeObj.originNode) ==
              newOriginalNodeId)
                {
                  found = true;
                  // unmoved records that the destination is on the left ring, which decides where
                  // the edge collection below starts.
                  unmoved = true;
                  break;
                }
                else
                {
                  nextEdge = nextEdge > 0 ? nextEdgeObj.nextEdgeL : nextEdgeObj.nextEdgeR;
                }
              }
              while (nextEdge != absEdgeId);
              if (!found)
              {
                nextEdge = origEdge.nextEdgeR;
                do
                {
                  try
                  {
                    nextEdgeObj = getEdge(nextEdge);
                  }
                  catch (TopoEntityNotFoundException e)
                  {
                    nextEdgeObj = loadEdge(nextEdge);
                  }

                  if ((nextEdge > 0 ? nextEdgeObj.endNode : nextEdgeObj.originNode) ==
                newOriginalNodeId)
                  {
                    found = true;
                    unmoved = false;
                    break;
                  }
                  else
                  {
                    nextEdge = nextEdge > 0 ? nextEdgeObj.nextEdgeL : nextEdgeObj.nextEdgeR;
                  }
                }
                while (nextEdge != -absEdgeId);


              }
              if (!found)
              {
                throw new InvalidTopoOperationException ("Destination node for move edge cannot "
          + "be found in adjoining boundary components");
              }
              else
              {
                // A star of one or two edges has no order to break, so the sector test runs only
                // when the unmoved node has three or more.
                if (getNodeStar(unmovedNodeId).length > 2)
                {
                  /*
                   * See if moved edge tries to
                   * reorder the node star
                   */
                  Point2DD[] sectorCoords = new Point2DD[3];
                  // The sector's middle point is the node. Its arms are each neighbouring edge's
                  // vertex nearest the node: a positive edge ends at the node, so its second-last
                  // coordinate is used, and a negative one starts there, so its second coordinate
                  // is used.
                  sectorCoords[1] = unmovedNode.coord;
                  testEdge = unmovedNodeId == origEdge.originNode ?
          origEdge.prevEdgeL : origEdge.prevEdgeR;
                  adjEdge = getEdge(testEdge);
                  if (testEdge > 0)
                  {
                    sectorCoords[0] = adjEdge.coords[adjEdge.coords.length - 2];
                  }
                  else
                  {
                    sectorCoords[0] = adjEdge.coords[1];
                  }
                  testEdge = unmovedNodeId == origEdge.originNode ?
              origEdge.nextEdgeR : origEdge.nextEdgeL;
                  adjEdge = getEdge(testEdge);
                  if (testEdge > 0)
                  {
                    sectorCoords[2] = adjEdge.coords[1];
                  }
                  else
                  {
                    sectorCoords[2] = adjEdge.coords[adjEdge.coords.length - 2];
                  }

                  /*
                   * If next segment to the origin node of moved
                   * edge is not in the allowed sector then error
                   */
                  if (!CompGeom.inSector(unmovedNodeId == origEdge.originNode ?
            dds[1] : dds[dds.length - 2], sectorCoords)) {
                    throw new InvalidTopoOperationException("Move edge attempts to reorder node "
                              + "star at unmoved end");
                  }
                }
              }

              /*
               * Walk the ring starting on the side where the destination
               * node was found and collect the edges that lie between the
               * original node and the destination node.
               */
              found = false;
              boolean side = false;
              ArrayList oldFace = new ArrayList();
              // Start on the ring where the destination node was found: +absEdgeId walks the left
              // ring, -absEdgeId the right one. Edges are added only after one of the two nodes
              // has been passed. If the other node shows up first, the list is cleared and
              // collection starts over. oldFace ends up holding the ring edges between the
              // original and the destination node, which with the old and new coordinates close an
              // outline.
              int oldFaceEdge = unmoved ? absEdgeId : -absEdgeId;
              int firstEdge = oldFaceEdge;
              do
              {
                Edge tmpEdge;
                try
                {
                  tmpEdge = getEdge(oldFaceEdge);
                }
                catch (TopoEntityNotFoundException e)
                {
                  tmpEdge = loadEdge(oldFaceEdge);
                }

                /* Once something has been found then we start collecting sides */
                if (found || side) oldFace.add(tmpEdge);
                {
                  testNode = oldFaceEdge > 0 ? tmpEdge.endNode : tmpEdge.originNode;

                  if (found)
                  {
                    /* Collect until the destination node is reached */
                    if (testNode == newOriginalNodeId)
                    {
                      break;
                    }
                    else if (testNode == originalNodeId)
                    {
                      /* Restart the collection */
                      oldFace.clear();
                    }
                  }
                  else if (side)
                  {
                    if (testNode == originalNodeId)
                    {
                      break;
                    }
                    else if (testNode == newOriginalNodeId)
                    {
                      oldFace.clear();
                    }
                  }
                  else if (testNode == originalNodeId)
                  {
                    found = true;
                  }
                  else if (testNode == newOriginalNodeId)
                  {
                    side = true;
                  }
                }
                oldFaceEdge = (oldFaceEdge > 0 ? tmpEdge.nextEdgeL : tmpEdge.nextEdgeR);
              }
              while (oldFaceEdge != firstEdge);


              // oldFaceEdge and testNode are reused here to hold face IDs: the face being scanned
              // and the face across the edge. They are swapped at the end of the first pass.
              oldFaceEdge = origEdge.boundedFaceL;
              testNode = origEdge.boundedFaceR;
              boolean openUniverse = false;
              boolean isoNodeWillMove = false;

              /*
               * Check the isolated nodes and edges of the faces
               * on either side of the edge
               */
              for (int r = 0; r < 2; r++)
              {
                Face currentFace = getFace(oldFaceEdge);
                for (int i = 0; i < currentFace.islandNodes.length; i++)
                {
                  try
                  {
                    Node isoNode = getNode(currentFace.islandNodes[i]);
                    boolean isectNew = false;
                    for (int j = 0; j < dds.length - 1; j++)
                    {
                      /*
                       * Test whether the node lies on a vertex or
                       * a segment of the new coordinate string
                       */
                      if (isoNode.coord.equals(dds[j]) ||
                CompGeom.onLine(isoNode.coord, dds[j], dds[j + 1]))
                      {
                        isectNew = true;
                        break;
                      }
                    }
                    // The loop stops one vertex short, so the last vertex is tested separately.
                    if (isectNew || isoNode.coord.equals(dds[dds.length - 1]))
                    {
                      throw new InvalidTopoOperationException("Moved edge would pass through "
                      + "isolated node ID " + isoNode.id);
                    }

                    /* Inside test over the old and the new coordinates of the edge */
                    boolean isoNowInside, isoInside;
                    // The result of each call is fed into the next, so the final value covers the
                    // outline made of the old coordinates, the new coordinates and every edge in
                    // oldFace. A true result is taken to mean the node lies on the other side of
                    // the edge afterwards.
                    isoInside = CompGeom.incPointInPolygon(isoNode.coord, origEdge.coords, false);
                    isoNowInside = CompGeom.incPointInPolygon(isoNode.coord, dds, isoInside);

                    /*
                     * and over the collected edges between the
                     * original and the destination node
                     */
                    for (int j = 0; j < oldFace.size(); j++)
                    {
                      isoNowInside = CompGeom.incPointInPolygon(isoNode.coord,
                                            ((Edge)oldFace.get(j)).coords,
                                            isoNowInside);
                    }
                    /* If there is a change in whether or not the node is inside a face */
                    if (isoNowInside)
                    {
                      isoNodeWillMove = true;
                      try
                      {
                        // Face -1 on either side means the universe face is touched, and it is
                        // locked before any change is made.
                        if (oldFaceEdge == -1 || testNode == -1)
                        openUniverse = true;
                        // A null list is only turned into an error when something moves into it;
                        // with no moves, null lists pass this stage.
                        movedIsoNodes.add(new Integer(isoNode.id));
                      }
                      catch (NullPointerException e)
                      {
                        throw new InvalidTopoOperationException("An iso node will move and " +
                          "movedIsoNodes passed null");
                      }
                    }
                  }
                  catch (TopoEntityNotFoundException e)
                  {
                    continue;
                  }
                }
                for (int i = 0; i < currentFace.islandEdges.length; i++)
                {
                  try
                  {
                    Edge isoEdge = getEdge(currentFace.islandEdges[i]);
                    boolean isoInside, isoNowInside;
                    // An isolated edge is judged by its first coordinate alone.
                    isoInside = CompGeom.incPointInPolygon(isoEdge.coords[0], origEdge.coords, false);
                    isoNowInside = CompGeom.incPointInPolygon(isoEdge.coords[0], dds, isoInside);
                    for (int j = 0; j < oldFace.size(); j++)
                    {
                      isoNowInside = CompGeom.incPointInPolygon(isoEdge.coords[0],
                                            ((Edge)oldFace.get(j)).coords,
                                            isoNowInside);
                    }
                    /* If there is a change in whether or not the edge is inside a face */
                    if (isoNowInside)
                    {
                      // A moving isolated edge also counts here, so without apply either kind of
                      // move cancels the whole change.
                      isoNodeWillMove = true;
                      try
                      {
                        if (oldFaceEdge == -1 || testNode == -1)
                        openUniverse = true;
                        movedIsoEdges.add(new Integer(currentFace.islandEdges[i]));
                      }
                      catch (NullPointerException e)
                      {
                        throw new InvalidTopoOperationException("An iso edge will move and " +
                          "movedIsoEdges passed null");
                      }
                    }
                  }
                  catch (TopoEntityNotFoundException e)
                  {
                    // Then just don't worry about it;
                    continue;
                  }
                }
                oldFaceEdge = origEdge.boundedFaceR;
                testNode = origEdge.boundedFaceL;
              }
              /* If we are being asked to make the move even if iso nodes would move... */
              if (apply || !isoNodeWillMove)
              {
                /* See if we need to LOCK the universe */
                if (openUniverse) lockUniverse();
                /* Change the edge's coordinate string */
                if (areEdgesIndexed)
                {
                  // The old index entry is removed using the box of the old coordinates, so this
                  // must happen before fillCoords replaces them; the new box is added after.
                  origEdge.computeMBR(localMBR);
                  tmpMBR[0][0] = localMBR[0].x;
                  tmpMBR[0][1] = localMBR[1].x;
                  tmpMBR[1][0] = localMBR[0].y;
                  tmpMBR[1][1] = localMBR[1].y;
                  edgeRTree.removeEntry(tmpMBR, origEdge);
                }

                origEdge.fillCoords(dds);
                if (areEdgesIndexed)
                {
                  origEdge.computeMBR(localMBR);
                  tmpMBR[0][0] = localMBR[0].x;
                  tmpMBR[0][1] = localMBR[1].x;
                  tmpMBR[1][0] = localMBR[0].y;
                  tmpMBR[1][1] = localMBR[1].y;
                  edgeRTree.addEntry(tmpMBR, origEdge);
                }

                /* Set the edge as modified */
                if (!edgeAddedList.contains(origEdge)) listAdd(edgeChangedList, origEdge);

                boolean affectedOuter = false;
                boolean affectedInner = false;

                oldFaceEdge = origEdge.boundedFaceL;
                for (int j = 0; j < 2; j++)
                {
                  Face currentFace = getFace(oldFaceEdge);
                  if (!faceAddedList.contains(currentFace)) listAdd(faceChangedList, currentFace);
                  // The face is marked changed even if the moved edge is not found on any of its
                  // rings.
                  boundaryLoop:
                  for (int i = -1; i < currentFace.islandEdges.length; i++)
                  {
                    // Face -1 has no outer boundary to walk, only islands.
                    if (i < 0 && oldFaceEdge == -1) continue;
                    // i == -1 stands for the face's outer boundary; i >= 0 for its island rings.
                    int bd = i < 0 ? currentFace.boundaryEdge : currentFace.islandEdges[i];
                    int origBd = bd;
                    Edge boundaryEdge;
                    /* See if this boundary contains the edge */
                    reuseInt.i = Math.abs(origBd);
                    // reuseInt saves an allocation per lookup. A ring is walked only if its stored
                    // start edge is in the cache.
                    if (edgeHashMap.containsKey(reuseInt))
                    {

                      /* If so then check if its the edge being moved */
                      do
                      {
                        try
                        {
                          boundaryEdge = getEdge(bd);
                        }
                        catch (TopoEntityNotFoundException e)
                        {
                          boundaryEdge = loadEdge(bd);
                        }
                        if (Math.abs(bd) == absEdgeId)
                        {
                          if (i < 0)
                          {
                            // The face's boundary edge is set to the moved edge with the sign it
                            // has on this ring. affectedOuter marks the left face and
                            // affectedInner the right face, for the MBR recomputation below.
                            currentFace.boundaryEdge = bd;
                            if (!faceAddedList.contains(currentFace))
                            listAdd(faceChangedList, currentFace);
                            if (j == 0)
                            {
                              affectedOuter = true;
                            }
                            else
                            {
                              affectedInner = true;
                            }
                          }
                          else
                          {
                            currentFace.islandEdges[i] = bd;
                            if (!faceAddedList.contains(currentFace))
                            listAdd(faceChangedList, currentFace);
                          }
                          // Only the first ring holding the moved edge is updated for each face.
                          break boundaryLoop;
                        }
                        bd = bd > 0 ? boundaryEdge.nextEdgeL : boundaryEdge.nextEdgeR;
                      }
                      while (bd != origBd);
                    }
                  }
                  oldFaceEdge = origEdge.boundedFaceR;
                }

                /* Now fix up the original node previous edge */
                Edge originalNodePrevEdge = getEdge(adjEdgeId = origEdge.
                                                    endNode == originalNodeId ?
                                                    origEdge.prevEdgeR :
                                                    origEdge.prevEdgeL);
                // Detach the moved end from the original node's star: the edge before the moved
                // edge at that node is linked straight to the edge after it. Its sign chooses the
                // left or right ring pointer.
                if (adjEdgeId > 0)
                {
                  originalNodePrevEdge.nextEdgeL = origEdge.endNode ==
              originalNodeId ? origEdge.nextEdgeL : origEdge.nextEdgeR;
                }
                else
                {
                  originalNodePrevEdge.nextEdgeR = origEdge.endNode ==
              originalNodeId ? origEdge.nextEdgeL : origEdge.nextEdgeR;
                }

                if (!edgeAddedList.contains(originalNodePrevEdge))
                {
                  listAdd(edgeChangedList, originalNodePrevEdge);
                }
                /* Now fix up the original node next edge */
                Edge originalNodeNextEdge = getEdge(adjEdgeId = origEdge.
                                                    endNode == originalNodeId ?
                                                    origEdge.nextEdgeL :
                                                    origEdge.nextEdgeR);
                if (adjEdgeId > 0)
                {
                  originalNodeNextEdge.prevEdgeL = origEdge.endNode ==
              originalNodeId ? origEdge.prevEdgeR : origEdge.prevEdgeL;
                }
                else
                {
                  originalNodeNextEdge.prevEdgeR = origEdge.endNode ==
              originalNodeId ? origEdge.prevEdgeR : origEdge.prevEdgeL;
                }

                if (!edgeAddedList.contains(originalNodeNextEdge))
                {
                  listAdd(edgeChangedList, originalNodeNextEdge);
                }

                /* If the moved edge is the start edge of the original node, use its next edge */
                if (Math.abs(originalNode.startEdge) == absEdgeId)
                {
                  // adjEdgeId was last set when originalNodeNextEdge was fetched, so the node's
                  // start edge becomes the edge that followed the moved edge around the original
                  // node.
                  originalNode.startEdge = adjEdgeId;
                  if (!nodeAddedList.contains(originalNode))
                  {
                    listAdd(nodeChangedList, originalNode);
                  }
                }
                // faceInto reads origEdge.coords, which fillCoords already replaced, so the vertex
                // next to the moved end comes from dds and not the old geometry. It fills edgeMap
                // with the two signed edges at the destination node between which the moved end is
                // threaded.
                int[] tmpEdgeMap = new int[2];
                edgeMap = tmpEdgeMap;
                /* Get the edge linkages that should mesh with the new end node */
                faceInto(newUnmovedNode,origEdge.endNode == originalNodeId ?
                      origEdge.coords[origEdge.coords.length - 2] :
                      origEdge.coords[1], edgeMap);

                /* Fix up next and prev edge entries around new endNode */
                Edge newNextPrevEdge1 = getEdge(edgeMap[0]);

                Edge newNextPrevEdge2 = getEdge(edgeMap[1]);

                if (origEdge.endNode == originalNodeId)
                {
                  origEdge.prevEdgeR = -edgeMap[0];
                  origEdge.nextEdgeL = edgeMap[1];
                  if (edgeMap[0] > 0)
                  {
                    newNextPrevEdge1.nextEdgeR = -absEdgeId;
                  }
                  else
                  {
                    newNextPrevEdge1.nextEdgeL = -absEdgeId;
                  }
                  if (edgeMap[1] > 0)
                  {
                    newNextPrevEdge2.prevEdgeL = absEdgeId;
                  }
                  else
                  {
                    newNextPrevEdge2.prevEdgeR = absEdgeId;
                  }
                }
                else
                {
                  origEdge.prevEdgeL = -edgeMap[0];
                  origEdge.nextEdgeR = edgeMap[1];
                  if (edgeMap[0] > 0)
                  {
                    newNextPrevEdge1.nextEdgeR = absEdgeId;
                  }
                  else
                  {
                    newNextPrevEdge1.nextEdgeL = absEdgeId;
                  }
                  if (edgeMap[1] > 0)
                  {
                    newNextPrevEdge2.prevEdgeL = -absEdgeId;
                  }
                  else
                  {
                    newNextPrevEdge2.prevEdgeR = -absEdgeId;
                  }
                }
                if (!edgeAddedList.contains(newNextPrevEdge1))
                {
                  listAdd(edgeChangedList, newNextPrevEdge1);
                }
                if (!edgeAddedList.contains(newNextPrevEdge2))
                {
                  listAdd(edgeChangedList, newNextPrevEdge2);
                }

                /* Change the destination ending node */
                if (origEdge.endNode == originalNodeId)
                {
                  // The end is switched only after the relinking above, which tells which end
                  // moved by comparing endNode with originalNodeId; switching it earlier would
                  // send those branches the wrong way.
                  origEdge.endNode = newOriginalNodeId;
                }
                else
                {
                  origEdge.originNode = newOriginalNodeId;
                }

                /* Redistribute isolated nodes and edges */
                /* Move each reported isolated node and edge to the face on the other side of the edge */
                Face eFaceL = getFace(origEdge.boundedFaceL);
                Face eFaceR = getFace(origEdge.boundedFaceR);
                Face shareEdge, donateEdge;
                Edge anEdge;

                // Every entry in movedIsoNodes is processed, including any the caller put in
                // before the call.
                for (int i = 0; i < movedIsoNodes.size(); i++)
                {
                  /* Transfer islandNode between face on origEdge.boundedFaceL and origEdge.boundedFaceR */
                  testNode = ((Integer)movedIsoNodes.get(i)).intValue();
                  Node isoNode = getNode(testNode);
                  if (isoNode.containFace == origEdge.boundedFaceL)
                  {
                    shareEdge = eFaceL; donateEdge = eFaceR;
                    isoNode.containFace = origEdge.boundedFaceR;
                  }
                  else
                  {
                    shareEdge = eFaceR; donateEdge = eFaceL;
                    isoNode.containFace = origEdge.boundedFaceL;
                  }
                  shareEdge.trimIslandNodes(testNode);
                  donateEdge.extendIslandNodes(testNode);
                  if (!nodeAddedList.contains(isoNode)) listAdd(nodeChangedList, isoNode);
                }

                for (int i = 0; i < movedIsoEdges.size(); i++)
                {
                  /* Transfer isolated edge between face on origEdge.boundedFaceL and origEdge.boundedFaceR */
                  adjEdgeId = ((Integer)movedIsoEdges.get(i)).intValue();
                  anEdge = getEdge(adjEdgeId);
                  // The isolated edge's current face is read from the side its signed ID points
                  // to; it moves to the face on the other side of the moved edge.
                  if (adjEdgeId > 0 && anEdge.boundedFaceL == origEdge.boundedFaceL ||
                  adjEdgeId < 0 && anEdge.boundedFaceR == origEdge.boundedFaceL)
                  {
                    shareEdge = eFaceL; donateEdge = eFaceR;
                  }
                  else
                  {
                    shareEdge = eFaceR; donateEdge = eFaceL;
                  }
                  shareEdge.trimIslandEdges(adjEdgeId);
                  donateEdge.extendIslandEdges(adjEdgeId);
                  testNode = adjEdgeId;
                  // Every edge on the isolated ring gets the new face on the side that ring is
                  // walked on.
                  do
                  {
                    anEdge = getEdge(testNode);
                    if (testNode > 0)
                    anEdge.boundedFaceL = donateEdge.id;
                    else
                    anEdge.boundedFaceR = donateEdge.id;

                    if (!edgeAddedList.contains(anEdge))
                    listAdd(edgeChangedList, anEdge);
                    testNode = testNode > 0 ? anEdge.nextEdgeL : anEdge.nextEdgeR;
                  }
                  while (testNode != adjEdgeId);
                }

                /* Walk the ring on the left of the moved edge and set its bounded face */
                /* If we affected the boundary of the left face, its MBR must be recalculated */
                Point2DD[] localMBR1 = {new Point2DD(), new Point2DD()};
                Point2DD[] localMBR2 = new Point2DD[2];

                testEdge = absEdgeId;

                // Each edge on the left ring gets the left face, and is only marked changed if its
                // face differed. Its box is merged into the new face MBR only when the face's
                // outer boundary held the moved edge.
                do
                {
                  anEdge = getEdge(testEdge);
                  if (testEdge > 0 && anEdge.boundedFaceL != origEdge.boundedFaceL
                  || testEdge < 0 && anEdge.boundedFaceR != origEdge.boundedFaceL)
                  {
                    if (testEdge > 0)
                    {
                      anEdge.boundedFaceL = origEdge.boundedFaceL;
                    }
                    else
                    {
                      anEdge.boundedFaceR = origEdge.boundedFaceL;
                    }
                    if (!edgeAddedList.contains(anEdge))
                    {
                      listAdd(edgeChangedList, anEdge);
                    }
                  }

                  /* If needs MBR recalculation */
                  if (affectedOuter)
                  {
                    anEdge.computeMBR(localMBR1);
                    CompGeom.augmentMBR(localMBR1, localMBR2);
                  }
                  testEdge = testEdge > 0 ? anEdge.nextEdgeL : anEdge.nextEdgeR;
                }
                while (testEdge != absEdgeId);

                /* If leftface needs MBR recalculation */
                if (affectedOuter)
                {
                  // The face's old box must be removed from the index before mbr is replaced,
                  // since removal looks it up by that box.
                  if (areFacesIndexed)
                  {
                    tmpMBR[0][0] = eFaceL.mbr[0].x;
                    tmpMBR[0][1] = eFaceL.mbr[1].x;
                    tmpMBR[1][0] = eFaceL.mbr[0].y;
                    tmpMBR[1][1] = eFaceL.mbr[1].y;
                    faceRTree.removeEntry(tmpMBR, eFaceL);
                  }

                  eFaceL.mbr = localMBR2;

                  if (areFacesIndexed)
                  {
                    tmpMBR[0][0] = eFaceL.mbr[0].x;
                    tmpMBR[0][1] = eFaceL.mbr[1].x;
                    tmpMBR[1][0] = eFaceL.mbr[0].y;
                    tmpMBR[1][1] = eFaceL.mbr[1].y;
                    faceRTree.addEntry(tmpMBR, eFaceL);
                  }
                }

                /* Walk the ring on the right of the moved edge and set its bounded face */
                /* If we affected the boundary of the right face, its MBR must be recalculated */
                Point2DD[] localMBR4 = new Point2DD[2];

                testEdge = -absEdgeId;

                // Same walk for the right ring, starting from the moved edge reversed.
                do
                {
                  anEdge = getEdge(testEdge);
                  if (testEdge > 0 && anEdge.boundedFaceL != origEdge.boundedFaceR
                  || testEdge < 0 && anEdge.boundedFaceR != origEdge.boundedFaceR)
                  {
                    if (testEdge > 0)
                    {
                      anEdge.boundedFaceL = origEdge.boundedFaceR;
                    }
                    else
                    {
                      anEdge.boundedFaceR = origEdge.boundedFaceR;
                    }
                    if (!edgeAddedList.contains(anEdge))
                    {
                      listAdd(edgeChangedList, anEdge);
                    }
                  }
                  /* If needs MBR recalculation */
                  if (affectedInner)
                  {
                    anEdge.computeMBR(localMBR1);
                    CompGeom.augmentMBR(localMBR1, localMBR4);
                  }
                  testEdge = testEdge > 0 ? anEdge.nextEdgeL : anEdge.nextEdgeR;
                }
                while (testEdge != -absEdgeId);


                /* If right face needs MBR recalculation */
                if (affectedInner)
                {
                  if (areFacesIndexed)
                  {
                    tmpMBR[0][0] = eFaceR.mbr[0].x;
                    tmpMBR[0][1] = eFaceR.mbr[1].x;
                    tmpMBR[1][0] = eFaceR.mbr[0].y;
                    tmpMBR[1][1] = eFaceR.mbr[1].y;
                    faceRTree.removeEntry(tmpMBR, eFaceR);
                  }

                  eFaceR.mbr = localMBR4;

                  if (areFacesIndexed)
                  {
                    tmpMBR[0][0] = eFaceR.mbr[0].x;
                    tmpMBR[0][1] = eFaceR.mbr[1].x;
                    tmpMBR[1][0] = eFaceR.mbr[0].y;
                    tmpMBR[1][1] = eFaceR.mbr[1].y;
                    faceRTree.addEntry(tmpMBR, eFaceR);
                  }

                }
              }
          }
          else
          {
            throw new InvalidTopoOperationException("Move edge cannot create loop edge");
          }
        }

        catch (Exception e)
        {
            // Validation failures are InvalidTopoOperationException and are thrown before any
            // change; any other exception rolls the database back before being rethrown.
            if (!(e instanceof InvalidTopoOperationException)) rollbackDB();
            throw e;
        }
  }

  /**
   * Same as the four-argument form with its last argument true.
   */
  public int addEdge(int originNodeId, int endNodeId, Point2DD[] coords) throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
  {
    return addEdge(originNodeId, endNodeId, coords, true);
  }
}
