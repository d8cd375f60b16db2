package oracle.spatial.topo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/**
   Editable cache of a topological map.
   Topological map data structures maintain full representation of
   all man-made or natural boundaries that define homogeneous regions
   in space. These boundaries are captured as strings of coordinate points,
   where no line segments cross each other at locations other than end-points.
   Spatial data with this structure is called planar enforced.
   As such, a map will have the following entities: nodes, edges and faces.
   Nodes represent intersections of all line segments in the
   map. Edges represent the linear features between nodes, which are
   strings of coordinate points.
   Faces represent homogenous areal features, which are bounded by one or more
   edges. A map contains a universe face, which is unbounded and contains all
   isolated nodes and isolated edges not contained in another face.
*/
public class TopoMap {

    // booleans for checking in class functions if the Topology is in
    // EDIT mode or READ mode.
    private boolean isEditable = false;
    /**
     * Index 0 is the minimum corner, index 1 the maximum.
     */
    Point2DD[] editWindow; // window within which updates can take place.

    // booleans for knowing the amount of the Topology data is loaded
    private boolean isWholeTopologyLoaded = false;
    private boolean isWindowLoaded = false;

    // whether the edge and face RTrees are in use
    private boolean areEdgesIndexed = false;
    private boolean areFacesIndexed = false;
    
    private RTree edgeRTree;
    private RTree faceRTree;

    // sets holding the nodes, edges, and faces added
    // during an editing session on a Topology map.
    private HashSet edgeAddedList;
    private HashSet nodeAddedList;
    private HashSet faceAddedList;

    // sets holding the nodes, edges, and faces changed
    // during an editing session on a Topology map.
    private HashSet edgeChangedList;
    private HashSet nodeChangedList;
    private HashSet faceChangedList;

    /**
       Reshape the geometry of an edge. The endpoints of the edge cannot move.
       After the change, the edge must maintain planar enforcement: it may not
       self-intersect, intersect other edges, pass through isolated nodes,
       reorder node stars or reverse the sense of a loop.
       <p>
       IDs of isolated nodes or edges that change their containing face
       are added to the given lists.

       @param edgeId     		The ID of the edge being changed
       @param coords     		The coordinates of the modified edge
       @param movedIsoNodes		list of IDs of isolated nodes that moved
       @param movedIsoEdges		list of IDs of isolated edges that moved
       @param collectAll		if false and any isolated node or edge would move,
                        		the affected IDs are collected and the edge is
                        		left unchanged.
     */
    public void changeEdgeCoords(int edgeId, Point2DD[] coords, 
			ArrayList  movedIsoNodes, ArrayList movedIsoEdges, boolean collectAll)
	throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
    {
    	Edge  edge;
    	Node  node; 
    	int   i;
    	// Reused for the new shape's MBR, then the old edge MBR, then the updated one.
    	Point2DD[] mbrBuffer = new Point2DD[2];
    	mbrBuffer[0] = new Point2DD();
    	mbrBuffer[1] = new Point2DD();
    	
	try {
	    if (!isWindowLoaded && !isWholeTopologyLoaded) {
			throw
			    new InvalidTopoOperationException("Attempted change edge operation when there is no data loaded");
	    }
	    if (!isEditable) {
			throw
			    new InvalidTopoOperationException("Attempted change edge operation on read-only data");
	    }
	    try {
			// Rethrown as InvalidTopoOperationException so that the outer handler does not roll
			// back for a bad edge ID.
			edge = getEdge(edgeId);
	    } catch (TopoEntityNotFoundException e) {
			throw
			    new InvalidTopoOperationException("changeEdgeCoords called with an edge ID that does not exist in cache");
	    }
	    
	    // Endpoints must match exactly, with no tolerance on x or y.
	    if (coords[0].x != edge.coords[0].x || coords[0].y != edge.coords[0].y ||
			coords[coords.length-1].x != edge.coords[edge.coords.length-1].x || 
			coords[coords.length-1].y != edge.coords[edge.coords.length-1].y) {
			throw
			    new InvalidTopoOperationException("Changed-edge coordinates cannot move endpoints");
	    }

	    // Ensure the new coordinates fall within the editWindow.
	    if (!isWholeTopologyLoaded) {
		// Only interior vertices are tested, since the endpoints were just shown to equal the
		// existing ones.
		for (i = 1; i < coords.length - 1; i++) {
		    if (coords[i].x < editWindow[0].x || coords[i].x > editWindow[1].x ||
			coords[i].y < editWindow[0].y || coords[i].y > editWindow[1].y) {
				throw 
				    new InvalidTopoOperationException("Attempted change edge operation outside the update window");
		    }
		}
	    }

	    // Check if shape self-intersects, then compute its mbr and compare with overlapping Edges.
	    if (CompGeom.lineStringSelfIntersects (coords, edge.originNode == edge.endNode)) {
			throw new InvalidTopoOperationException("changed edge coordinate string self-intersects");
	    }

	    CompGeom.computeMBR(coords, mbrBuffer);

	    ArrayList candidateEdges = new ArrayList (6);
	    double[][] rtreeMBR = new double[2][2];
		
	    if (areEdgesIndexed) {
		
		// Row 0 holds the x range and row 1 the y range, as the R-tree search expects.
		rtreeMBR[0][0] = mbrBuffer[0].x;
		rtreeMBR[0][1] = mbrBuffer[1].x;
		rtreeMBR[1][0] = mbrBuffer[0].y;
		rtreeMBR[1][1] = mbrBuffer[1].y;

		if (edgeRTree.search(rtreeMBR, candidateEdges)) {			
		    for (i = 0; i < candidateEdges.size(); i++)  {
				Edge candidate = ((Edge) candidateEdges.get(i));
				// The edge's own old shape is among the candidates and is excluded by identity.
				if ( candidate != edge && candidate.intersects(coords, true)) {
				    throw new InvalidTopoOperationException("changed edge coordinate string has an intersection with another edge");
				}
		    }
		}
		
	    }
	    
	    /* check for reordering node stars. Reject if we're going to reorder. */
	    Point2DD[] testPoints = { new Point2DD(), new Point2DD(), new Point2DD() };
	    int nextEdge, prevEdge;
	    for (i = 0; i < 2; i++) {
			node = getNode ((i == 0? edge.originNode : edge.endNode));
			
			// The sector test runs only when the neighbours before and after this edge at the node
			// differ. testPoints becomes previous neighbour vertex, node, next neighbour vertex.
			if ((i != 0 && edge.nextEdgeL != -edge.prevEdgeR) ||
			    (i == 0 && edge.nextEdgeR != -edge.prevEdgeL)) {
				testPoints[1].x = node.coord.x;
				testPoints[1].y = node.coord.y;
				prevEdge = (i != 0) ? -edge.prevEdgeR : -edge.prevEdgeL;
				nextEdge = (i != 0) ? edge.nextEdgeL : edge.nextEdgeR;
				Edge pred = getEdge(prevEdge);
				Edge succ	= getEdge(nextEdge);
					 			
				// The sign of a signed edge ID picks the end touching the node. Positive uses the
				// vertex after the origin (coords[1]); negative uses the vertex before the end
				// (length-2).
				if (prevEdge > 0) {
					testPoints[0].x = pred.coords[1].x;
					testPoints[0].y = pred.coords[1].y;
				}
				else {
					testPoints[0].x = pred.coords[pred.coords.length - 2].x;
					testPoints[0].y = pred.coords[pred.coords.length - 2].y;
				}
				
				if (nextEdge > 0) {
					testPoints[2].x = succ.coords[1].x;
					testPoints[2].y = succ.coords[1].y;
				}
				else {
					testPoints[2].x = succ.coords[succ.coords.length-2].x;
					testPoints[2].y = succ.coords[succ.coords.length - 2].y;
				}
			
				// The first interior vertex of the new shape next to this node must lie inside the
				// sector, or the cyclic order of edges at the node would change.
				if (!CompGeom.inSector(((i == 0) ? coords[1] : coords[coords.length-2]), testPoints)) {
					throw 
					    new InvalidTopoOperationException("Changing edge coordinates attempts to reorder node star at node "+node.id);
				}
			}
	    }

	    // The product is negative only when the old and new loop areas have opposite signs. A zero
	    // area on either side passes.
	    if ((edge.originNode == edge.endNode) &&
		((edge.subtendedArea() * CompGeom.subtendedArea(coords)) < 0)) {
			throw new InvalidTopoOperationException("Changing a loop's coordinates reverses the sense of the loop");
	    }
	    
	    /* When both end nodes have a star of two edges, sum the subtended
	     * areas around the ring with the old and the new coordinates; a
	     * change of sign means the ring would be mirrored. */
	    if ((edge.boundedFaceL != edge.boundedFaceR) &&
		getNodeStarCount (edge.originNode) == 2 &&
		getNodeStarCount (edge.endNode) == 2) {
			double areaLeft, areaRight;
			double edgeArea;

			// Despite the names, areaLeft sums the ring with the old coordinates and areaRight the
			// same ring with the new ones. Each starts from this edge's own contribution.
			areaLeft = edge.subtendedArea();
			areaRight = CompGeom.subtendedArea(coords);
			nextEdge = edge.nextEdgeL;
			// Walks the left-face ring from nextEdgeL until it returns to edgeId. A negative ID
			// means the edge is traversed reversed, so its subtended area is subtracted.
			do {
				Edge refEdge = getEdge(nextEdge);
				edgeArea = refEdge.subtendedArea();

				if (nextEdge < 0) {
					areaLeft -= edgeArea;
					areaRight -= edgeArea;
				} else {
					areaLeft += edgeArea;
					areaRight += edgeArea;
				}
			  
			nextEdge = (nextEdge > 0) ? refEdge.nextEdgeL : refEdge.nextEdgeR;
			} while (nextEdge != edgeId);
				
				if (areaLeft*areaRight < 0) {
					// invalid mirror image.
					throw 
					    new InvalidTopoOperationException("Change edge coordinates produces a disallowed mirror image");
				}
	    }
   
		IntArrayList    movedNodes, notMovedNodes, movedEdges, notMovedEdges;
		Face movedFace, notMovedFace;

		movedNodes = new IntArrayList();
		notMovedNodes = new IntArrayList();
		movedEdges = new IntArrayList();
		notMovedEdges = new IntArrayList();

		movedFace = getFace(edge.boundedFaceL);
		notMovedFace = getFace(edge.boundedFaceR);

		/* The new coordinates may not pass through an isolated node of the left face */
		for (i = 0; i < movedFace.islandNodes.length; i++) {
			try {node = getNode(movedFace.islandNodes[i]);}
			catch (TopoEntityNotFoundException e) {
				continue;
			}
			for (int j = 0; j < coords.length - 1; j++) {
				if (node.coord.equals(coords[j]) ||
				CompGeom.onLine (node.coord, coords[j], coords[j + 1])) {
					throw 
					    new InvalidTopoOperationException("Changed edge coordinates would pass through isolated node ID "+node.id);
				}
			}
		}

		if (edge.boundedFaceL != edge.boundedFaceR) {
			/* only need to compute moved and hence changed faces 
			 * when the edge actually separates two faces.
			 */
			
			/* Find the movedNodes, notMovedNodes, movedEdges, and notMovedEdges. */
			
            // for nodes of movedFace
			for (i = 0; i < movedFace.islandNodes.length; i++) {
				try {node = getNode(movedFace.islandNodes[i]);}
				catch (TopoEntityNotFoundException e) {
					continue;
				}
				// The test against the new shape is fed into the test against the old shape. A
				// flagged island changes side of the edge.
				boolean inNewCoords = CompGeom.incPointInPolygon(node.coord, coords, false);
				if (CompGeom.incPointInPolygon(node.coord, edge.coords, inNewCoords)) {
					movedNodes.add(movedFace.islandNodes[i]);
				}
			}
			
			// for edges of movedFace
			for (i = 0; i < movedFace.islandEdges.length; i++) {
				try {
					// An island edge is tested by its first coordinate only, so the whole island
					// edge is taken to be on that side.
					Point2DD thisPoint = getEdge(movedFace.islandEdges[i]).coords[0];
					boolean inNewCoords = CompGeom.incPointInPolygon(thisPoint, coords, false);
					if (CompGeom.incPointInPolygon(thisPoint, edge.coords, inNewCoords)) {
						movedEdges.add(movedFace.islandEdges[i]);
					}
				} catch (TopoEntityNotFoundException e) {
					continue;
				}
			}
			
			// for nodes of notMovedFace
			for (i = 0; i < notMovedFace.islandNodes.length; i++) {

				try {node = getNode(notMovedFace.islandNodes[i]);}
				catch (TopoEntityNotFoundException e) {
					continue;
				}
				
				for (int j = 0; j < coords.length - 1; j++) {
				if (node.coord.equals(coords[j]) ||
					CompGeom.onLine (node.coord, coords[j], coords[j + 1])) {
					throw 
					    new InvalidTopoOperationException("Changed edge coordinates would pass through isolated node ID "+node.id);
					    }
				}
				
				boolean inNewCoords = CompGeom.incPointInPolygon(node.coord, coords, false);
				if (CompGeom.incPointInPolygon(node.coord, edge.coords, inNewCoords)) {
					notMovedNodes.add(notMovedFace.islandNodes[i]);
				}
			}
			
			// for edges of notMovedFace
			for (i = 0; i < notMovedFace.islandEdges.length; i++) {
				try {
					Point2DD testPoint = getEdge(notMovedFace.islandEdges[i]).coords[0];
					boolean inNewCoords = CompGeom.incPointInPolygon(testPoint, coords, false);
					if (CompGeom.incPointInPolygon(testPoint, edge.coords, inNewCoords)) {
						notMovedEdges.add(notMovedFace.islandEdges[i]);
					}
				} catch (TopoEntityNotFoundException e) {
					continue;
				}
			}

			// A null list only raises here when some island would actually move.
			try {
				if (!movedNodes.isEmpty() || !notMovedNodes.isEmpty()) {
					movedIsoNodes.addAll(movedNodes);
					movedIsoNodes.addAll(notMovedNodes);
				}
			} catch (NullPointerException e) {
				throw new InvalidTopoOperationException("iso node will move and movedIsoNodes passed null");
			}
			try {
				if (!movedEdges.isEmpty() || !notMovedEdges.isEmpty()) {
					movedIsoEdges.addAll(movedEdges);
					movedIsoEdges.addAll(notMovedEdges);
				}
			} catch (NullPointerException e) {
				throw new InvalidTopoOperationException("iso edge will move and movedIsoEdges passed null");
			}
			// Entries already in the caller's lists also count here. Returning now leaves the
			// edge, the faces and the R-trees untouched.
			if (!collectAll && (!movedIsoNodes.isEmpty() || !movedIsoEdges.isEmpty())) {
				return;
			}
			
			/* Mark the universe face as changed when islands move
			 * into or out of it. */

			if ((movedFace.id == -1 || 
				notMovedFace.id == -1) &&
				(!movedNodes.isEmpty() || 
				 !notMovedNodes.isEmpty() || 
				 !movedEdges.isEmpty() || 
				 !notMovedEdges.isEmpty())) {
				// Face -1 is the universe face. It is locked before being recorded as changed.
				lockUniverse();
				if (!faceChangedList.contains(getFace(-1))) {
					listAdd(faceChangedList, getFace(-1));
				}
			}
		} /* separates faces */
		
		/* ready to do the update */

		/* Remove old edge entry from the rtree */
		if (areEdgesIndexed) {
		    // Must run before fillCoords, since the old entry is removed under the old MBR.
		    edge.computeMBR(mbrBuffer);
		    rtreeMBR[0][0] = mbrBuffer[0].x;
		    rtreeMBR[0][1] = mbrBuffer[1].x;
		    rtreeMBR[1][0] = mbrBuffer[0].y;
		    rtreeMBR[1][1] = mbrBuffer[1].y;
		    edgeRTree.removeEntry(rtreeMBR, edge );
		}

		/* Copy coordinates, calculate the new mbr and insert new edge in rtree */
		edge.fillCoords(coords);

		if (areEdgesIndexed) {
		    edge.computeMBR(mbrBuffer);
		    rtreeMBR[0][0] = mbrBuffer[0].x;
		    rtreeMBR[0][1] = mbrBuffer[1].x;
		    rtreeMBR[1][0] = mbrBuffer[0].y;
		    rtreeMBR[1][1] = mbrBuffer[1].y;
		    edgeRTree.addEntry(rtreeMBR, edge);
		}
		
		/* Mark edge as changed */
		if (!edgeAddedList.contains(edge)) {
		    listAdd(edgeChangedList, edge);
		}

		/* Update changed faces and set pointers. */
		if (edge.boundedFaceL != edge.boundedFaceR) {
	    
		    // The universe face is recorded only by the island branch above, never here.
		    if (!faceAddedList.contains( movedFace )
			&& edge.boundedFaceL != -1) {
			listAdd(faceChangedList, movedFace);
		    }

		    if (!faceAddedList.contains(notMovedFace)
			&& edge.boundedFaceR != -1) {
			listAdd(faceChangedList, notMovedFace);
		    }
	    
				// Moved islands leave the left face for the right one and not-moved islands go the
				// other way. The argument order is therefore swapped between the two faces.
				movedFace.adjustIslandNodes(movedNodes, notMovedNodes);
				movedFace.adjustIslandEdges(movedEdges, notMovedEdges);
				
				notMovedFace.adjustIslandNodes(notMovedNodes, movedNodes);
				notMovedFace.adjustIslandEdges(notMovedEdges, movedEdges);

			// Move Nodes
			for (i = 0; i < movedNodes.size(); i++) {
				Node mNode = getNode(movedNodes.getInt(i));
				mNode.containFace = notMovedFace.id;
				if (!nodeAddedList.contains(mNode)) {
					listAdd(nodeChangedList, mNode);
				}
			}

			for (i = 0; i < notMovedNodes.size(); i++) {
				Node notMovedNode = getNode(notMovedNodes.getInt(i));
				notMovedNode.containFace = movedFace.id;
				if (!nodeAddedList.contains(notMovedNode)) {
					listAdd(nodeChangedList, notMovedNode);
				}
			}

			// Reassign the bounded face along each moved island edge ring
			for (i = 0; i < movedEdges.size(); i++) {
				int movedEdge = movedEdges.getInt(i);
				do {
					Edge movedSideEdge = getEdge(movedEdge);
					if (movedEdge > 0) {
						movedSideEdge.boundedFaceL = notMovedFace.id;
					} else {
						movedSideEdge.boundedFaceR = notMovedFace.id;
					}
					if (!edgeAddedList.contains(movedSideEdge)) {
						listAdd(edgeChangedList, movedSideEdge);
					}
						movedEdge = (movedEdge > 0)? movedSideEdge.nextEdgeL :  movedSideEdge.nextEdgeR;
				} while (movedEdge != movedEdges.getInt(i));
			}
				
			for (i = 0; i < notMovedEdges.size(); i++) {
				int notMovedEdge = notMovedEdges.getInt(i);
				do {
					Edge notMovedSideEdge = getEdge(notMovedEdge);
					if (notMovedEdge > 0) {
						notMovedSideEdge.boundedFaceL = movedFace.id;
					} else {
						notMovedSideEdge.boundedFaceR = movedFace.id;
					}
					if (!edgeAddedList.contains(notMovedSideEdge)) {
						listAdd(edgeChangedList, notMovedSideEdge);
					}
						
					notMovedEdge = (notMovedEdge > 0)? notMovedSideEdge.nextEdgeL : notMovedSideEdge.nextEdgeR;
				} while (notMovedEdge != notMovedEdges.getInt(i));
			}

			Point2DD[] testMBR = new Point2DD[2];
			testMBR[0] = new Point2DD();
			testMBR[1] = new Point2DD();
			
			// side -1 handles the right face via -|edgeId|, side +1 the left face via +|edgeId|.
			// With edgeId 7 or -7 the walks start at -7 and 7.
			for (int side = -1; side < 2; side += 2) {
				Point2DD[] altMBRStruct = new Point2DD[2];
				altMBRStruct[0] = new Point2DD();
				altMBRStruct[1] = new Point2DD();

				int targetEdgeId = side * Math.abs(edgeId);
				Edge tempEdge;
				
				int scopeFaceId = (side > 0)? edge.boundedFaceL : edge.boundedFaceR;
				// The universe face is unbounded, so it has no MBR to recompute.
				if (scopeFaceId != -1) {

					Face scopeFace = getFace(scopeFaceId);

					if (areFacesIndexed) {
					rtreeMBR[0][0] = scopeFace.mbr[0].x;
					rtreeMBR[0][1] = scopeFace.mbr[1].x;
					rtreeMBR[1][0] = scopeFace.mbr[0].y;
					rtreeMBR[1][1] = scopeFace.mbr[1].y;
					// Removed under its old MBR before the MBR is replaced, then re-added below.
					faceRTree.removeEntry(rtreeMBR, scopeFace);
					}

					// The walk starts on the changed edge, so altMBRStruct is seeded with its new
					// MBR before the other boundary edges enlarge it.
					do {
					tempEdge = getEdge(targetEdgeId);
					if (Math.abs(targetEdgeId) == Math.abs(edgeId)) {
						tempEdge.computeMBR(altMBRStruct);
					} else {
						tempEdge.computeMBR(testMBR);
						CompGeom.augmentMBR(testMBR, altMBRStruct);
					}
					
					targetEdgeId = (targetEdgeId > 0)? tempEdge.nextEdgeL : tempEdge.nextEdgeR;
					} while (targetEdgeId != side * Math.abs(edgeId));
					
					/* got the new mbr. Adjust. */
					scopeFace.mbr = altMBRStruct;
					
					if (areFacesIndexed) {
					rtreeMBR[0][0] = scopeFace.mbr[0].x;
					rtreeMBR[0][1] = scopeFace.mbr[1].x;
					rtreeMBR[1][0] = scopeFace.mbr[0].y;
					rtreeMBR[1][1] = scopeFace.mbr[1].y;
					faceRTree.addEntry(rtreeMBR,scopeFace);
					}
				}
			}
	    } /* edge separates faces */
	} catch (SQLException e) {
	    rollbackDB();
	    throw e;
    } catch (TopoEntityNotFoundException e) {
    	rollbackDB();
    	throw e;
    }

	return;
    }

    /**
       Add a node to a map.
       
       @param prevEdge    The edge ID passed on as the first argument of the
                          five-argument form.
       @param coordinates The coordinate of the new node.
       @param faceId      The id of the face containing the new node.
       @param isLoose     Flag passed on to the five-argument form.
       @return The id of the node added.
    */
    public int addNode (int prevEdge, Point2DD coordinates, int faceId, boolean isLoose) 
    		throws TopoEntityNotFoundException, InvalidTopoOperationException, SQLException {
    	return addNode (prevEdge, coordinates, faceId, isLoose, true);
    }
}
