package oracle.spatial.topo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import oracle.spatial.util.RTree;

/* ********************************************************************** */
/*                                                                        */
/* This is the master class for in-memory manipulation of topologies.     */
/*                                                                        */
/* ********************************************************************** */

public class TopoMap {
	protected Connection conn;
	private PreparedStatement[] pstmt = new PreparedStatement[34];
	private String sqlTransactPrepString;
	private HashSet edgeChangedList;
	private HashSet edgeAddedList;
	private HashSet nodeChangedList;
	private HashSet nodeAddedList;
	private HashSet faceChangedList;
	private HashSet faceAddedList;
	private boolean haveRelationTable = false;
	private boolean isEditable = false;
	Point2DD [] editWindow;
	private boolean isWholeTopologyLoaded=false;
	private boolean isWindowLoaded=false;
	private boolean areEdgesIndexed = false;
	private boolean areFacesIndexed = false;
	private RTree edgeRTree;
	private RTree faceRTree;
	private TopoPreprocess tp = null;

	/* ------------------------------------------------------------------ */
	/* 								ADD EDGE							  */
	/* ------------------------------------------------------------------ */
	/* The face being split keeps its current ID, the split result is     */
	/* created with a new ID.                                             */
	/**********************************************************************/
	private int addEdge(int origNode, int endNode, Point2DD[] coords, boolean doAddCheck) 
		throws oracle.spatial.topo.InvalidTopoOperationException, oracle.spatial.topo.TopoEntityNotFoundException, java.sql.SQLException
	{		
		try {
			// A loop uses the same node at both ends and has its own checks.
			if (origNode==endNode) {
				return addLoop(origNode, coords, doAddCheck);
			}
			/* Make sure we have a place to put the edge into... */
			if (!isWindowLoaded && !isWholeTopologyLoaded)
				throw new InvalidTopoOperationException("Attempted add edge operation when there is no data loaded");
			if (!isEditable)
				throw new InvalidTopoOperationException("Attempted add edge operation on read-only data");
			
			/* make sure the coord and point set fits in the update window */
			if (!isWholeTopologyLoaded) {
				for (int i=0;i<coords.length;i++) {
					// editWindow[0] is the low corner and editWindow[1] the high corner. Points on
					// the border are accepted.
					if (coords[i].x < editWindow[0].x ||
						coords[i].x > editWindow[1].x ||
						coords[i].y < editWindow[0].y ||
						coords[i].y > editWindow[1].y)
					throw new InvalidTopoOperationException("Attempted add edge operation outside the update window");
				}
			}
			
			Node origNodeObj;
			Node endNodeObj;
			try {
				origNodeObj = getNode(origNode);
				endNodeObj = getNode(endNode);
			}
			catch (TopoEntityNotFoundException e) {
				throw new InvalidTopoOperationException("addEdge called with a node ID that does not exist");
			}
			// coords needs at least two points, since coords[1] and coords[length-2] are read
			// next. With two points these are the opposite end nodes.
			if (!origNodeObj.coord.equals(coords[0]) || !endNodeObj.coord.equals(coords[coords.length-1])) {
				throw new InvalidTopoOperationException("Coordinates passed to addEdge do not match node coordinates at endpoints");
			}
			int leftFace;
			int tempFaces[] = new int[2];
			
			int oLeftFace;
			int oRightFace;
			
			/* Find out which face we are splitting off from */
			leftFace = faceInto(origNodeObj, coords[1], tempFaces);
			oLeftFace = tempFaces[0];
			oRightFace = tempFaces[1];
			int rightFace;
			rightFace = faceInto(endNodeObj, coords[coords.length-2], tempFaces);
			if (rightFace!=leftFace)
				throw new InvalidTopoOperationException("Attempt to add an edge that ends in different faces");
			
			/* Fetch the face object of the face that has the new edge */
			Face f = getFace(leftFace);
			
			/* Compute the MBR of the new edge. */
			Point2DD coordMBR[] = new Point2DD[2];
			coordMBR[0] = new Point2DD();
			coordMBR[1] = new Point2DD();
			// Layout is [axis][min,max]. For example, coords (1,2),(4,0) give {{1,4},{0,2}}.
			double minCoords[][] = new double[2][2];
			CompGeom.computeMBR(coords, coordMBR);
			minCoords[0][0] = coordMBR[0].x;
			minCoords[0][1] = coordMBR[1].x;
			minCoords[1][0] = coordMBR[0].y;
			minCoords[1][1] = coordMBR[1].y;
			
			/* If doAddCheck we need to check this new edge against the existing R-Tree to see if it is valid. */
			/* But only do this if the indices have been created. */
			if (doAddCheck) {
				/* First check the new edge geometry for crossing itself */
				if (CompGeom.lineStringSelfIntersects(coords, false)) {
					throw new InvalidTopoOperationException("add edge coordinate string self-intersects");
				}
				else {
					/* Now check if it crosses existing edges. */
					ArrayList candidates = new ArrayList(6);
					// Crossings with existing edges are only checked when the edge index exists.
					if (areEdgesIndexed && edgeRTree.search(minCoords, candidates)) {
						for (int i=0;i<candidates.size();i++) {
							Edge candidate = (Edge)candidates.get(i);
							if (candidate.intersects(coords, true)) {
								throw new InvalidTopoOperationException("add edge coordinate string has an intersection with another edge");
							}
						}
					}
					/* Now we know we don't have edge-edge intersections. Let's make sure we don't have overlapping */
					/* coordinates with isolated nodes. */
					for (int i=0;i<f.islandNodes.length;i++) {
						Node n;
						// The end nodes are skipped because they are meant to match the first and
						// last coordinates.
						if (f.islandNodes[i] == origNode || f.islandNodes[i] == endNode) 
							continue;
						try {
							n = getNode(f.islandNodes[i]);
						}
						catch (TopoEntityNotFoundException ex) {
							continue; 
						}
						// Each segment coords[j]..coords[j+1] is tested. The last coordinate is
						// the end node, which was already skipped.
						for (int j=0;j<(coords.length-1);j++) {
							if (n.coord.equals(coords[j]) ||
								CompGeom.onLine(n.coord, coords[j], coords[j+1]))
							{
								throw new InvalidTopoOperationException("Add edge coordinates would overlap isolated node ID "+n.id);
							}
						}
					}
				}
			}
			
			/* If we have a preprocesser, invoke it. */
			if (tp != null) {
				if (!tp.addEdgePre(origNode, endNode, coords, this)) {
					throw new InvalidTopoOperationException("Add edge operation failed preprocessing");
				}
			}
			
			/* Adding into the universe face requires it to be locked. */
			if (leftFace == -1) {
				// The universe face has ID -1 and must be locked before it is changed.
				lockUniverse();
			}
			
			/* The edges next to the new edge at the end node. */
			int nLeftFace;
			// tempFaces now holds the neighbouring edges at the end node, from the faceInto call
			// at the end node.
			nLeftFace = tempFaces[0];
			int nRightFace;
			nRightFace = tempFaces[1];
			
			/* Fetch the neighbouring edges at both ends */
			Edge oLeftEdge = getEdge(oLeftFace);
			Edge oRightEdge = getEdge(oRightFace);
			Edge nLeftEdge = getEdge(nLeftFace);
			Edge nRightEdge = getEdge(nRightFace);
			
			/* If both ends touch existing edges, walk the ring at the origin node. If it reaches the end */
			/* node, the new edge closes a ring and splits the face. */
			boolean justCleave=false;
			// The ring walk only makes sense when both nodes already touch edges. If the ring
			// leaving the origin node reaches the end node, the new edge closes a ring and the
			// face splits.
			if (oLeftFace != 0 && nLeftFace != 0) {
				int tempEdge = oRightFace;
				do {
					Edge tempEdgeObj;
					try {
						tempEdgeObj = getEdge(tempEdge);
					}
					catch (TopoEntityNotFoundException e) {
						tempEdgeObj = loadEdge(tempEdge);
					}
					int tempNode;
					// A positive ID walks the edge forward, ending at endNode and continuing with
					// nextEdgeL; a negative ID walks it backward, ending at originNode and
					// continuing with nextEdgeR. All ring walks here use this rule.
					tempNode = (tempEdge > 0 ? tempEdgeObj.endNode : tempEdgeObj.originNode);
					if (tempNode == endNode) {
						justCleave=true;
						break;
					}
					tempEdge = (tempEdge > 0 ? tempEdgeObj.nextEdgeL : tempEdgeObj.nextEdgeR);
				} while (tempEdge != oRightFace);
			}
			
			/* When splitting, find out whether the ring at the end node is the outer boundary of the face. */
			/* If it is not, it belongs to an island, which is no longer an island after the split. */
			boolean offToTheRight=false;
			if (justCleave) {
				if (leftFace != -1) {
					int tempEdge = nRightFace;
					do {
						// If the ring at the end node contains the face's outer boundary edge, the
						// new face is cut from the outer ring. Otherwise the ring is an island of
						// f.
						if (tempEdge == f.boundaryEdge) {
							offToTheRight=true;
							break;
						}
						Edge tempEdgeObj=getEdge(tempEdge);
						tempEdge=(tempEdge > 0 ? tempEdgeObj.nextEdgeL : tempEdgeObj.nextEdgeR);
					} while (tempEdge != nRightFace);
				}
				boolean disconnectedFromIsland=true;
				if (offToTheRight==false) {
					int tempEdge = nRightFace;
					do {
						for (int i=0; i<f.islandEdges.length; i++) {
							if (tempEdge == f.islandEdges[i]) {
								disconnectedFromIsland=false;
								// This island ring is being cut, so it no longer counts as an
								// island of f.
								f.trimIslandEdges(tempEdge);
								break;
							}
						}
						if (!disconnectedFromIsland)
							break;
						Edge tempEdgeObj;
						try {
							tempEdgeObj=getEdge(tempEdge);
						}
						catch (TopoEntityNotFoundException e) {
							tempEdgeObj=loadEdge(tempEdge);
						}
						tempEdge=(tempEdge > 0 ? tempEdgeObj.nextEdgeL : tempEdgeObj.nextEdgeR);
					} while (tempEdge != nRightFace);
				}
			}
			
			/* Create the new edge and link it in at both ends. Both of its sides start out in the face it */
			/* was added to. */
			int newEdge;
			newEdge=newEdgeID();
			Edge theNewEdge=getEdge(newEdge);
			listAdd(edgeAddedList, theNewEdge);

			// Both sides start in the face the edge was added to. On a split, the new face's side
			// is overwritten during the boundary walk.
			theNewEdge.boundedFaceR=leftFace;
			theNewEdge.boundedFaceL=leftFace;
			// With an isolated origin node, the edge links back to itself at this end.
			if (oLeftFace == 0) {
				/* The origin node is isolated, the new edge links to itself at this end. */
				theNewEdge.prevEdgeL = -newEdge;
				theNewEdge.nextEdgeR = newEdge;
				/* If the face with this edge doesn't already have this edge in the faceAddedList, add it to the faceChangedList */
				if (!faceAddedList.contains(f)) {
					listAdd(faceChangedList, f);
				}
				origNodeObj.startEdge=newEdge;
				/* The node is no longer contained in the face */
				origNodeObj.containFace = 0;
				/* Remove it from the island nodes of the face. */
				f.trimIslandNodes(origNode);
				/* Get it in the changed node list */
				if (!nodeAddedList.contains(origNodeObj)) {
					listAdd(nodeChangedList, origNodeObj);
				}
			}
			else {
				/* Link the new edge in between the neighbouring edges at the origin node, and put */
				/* those edges into the changed edge list unless they are new. */
				theNewEdge.prevEdgeL = -oLeftFace;
				theNewEdge.nextEdgeR = oRightFace;
				if (oLeftFace>0) {
					// Which pointer of the neighbour is changed depends on the direction in which
					// that neighbour meets the node.
					oLeftEdge.nextEdgeR=newEdge;
				}
				else {
					oLeftEdge.nextEdgeL=newEdge;
				}
				if (!edgeAddedList.contains(oLeftEdge)) {
					listAdd(edgeChangedList, oLeftEdge);
				}
				if (oRightFace>0) {
					oRightEdge.prevEdgeL = -newEdge;
				}
				else {
					oRightEdge.prevEdgeR = -newEdge;
				}
				if (!edgeAddedList.contains(oRightEdge)) {
					listAdd(edgeChangedList, oRightEdge);
				}
			}
			
			if (nLeftFace == 0) {
				theNewEdge.nextEdgeL = -newEdge;
				theNewEdge.prevEdgeR = newEdge;
				/* If the face with this edge doesn't already have this edge in the faceAddedList, add it to the faceChangedList */
				if (!faceAddedList.contains(f)) {
					listAdd(faceChangedList, f);
				}
				endNodeObj.startEdge = -newEdge;
				/* The node is no longer contained in the face */
				endNodeObj.containFace = 0;
				/* Remove it from the island nodes of the face. */
				f.trimIslandNodes(endNode);
				/* Get it in the changed node list */
				if (!nodeAddedList.contains(endNodeObj)) {
					listAdd(nodeChangedList, endNodeObj);
				}
			}
			else {
				theNewEdge.prevEdgeR = -nLeftFace;
				theNewEdge.nextEdgeL = nRightFace;
				if (nLeftFace>0) {
					nLeftEdge.nextEdgeR = -newEdge;
				}
				else {
					nLeftEdge.nextEdgeL = -newEdge;
				}
				if (!edgeAddedList.contains(nLeftEdge)) {
					listAdd(edgeChangedList, nLeftEdge);
				}
				if (nRightFace>0) {
					nRightEdge.prevEdgeL = newEdge;
				}
				else {
					nRightEdge.prevEdgeR = newEdge;
				}
				if (!edgeAddedList.contains(nRightEdge)) {
					listAdd(edgeChangedList, nRightEdge);
				}
			}
			/* Set the starting and ending node for the new edge. */
			theNewEdge.originNode=origNode;
			theNewEdge.endNode=endNode;
			
			theNewEdge.fillCoords(coords);
			
			/* Update the index, if the indices are built. */
			if (areEdgesIndexed) {
				edgeRTree.addEntry(minCoords, theNewEdge);
			}
			
			// If exactly one end node was isolated, the edge dangles off an existing ring and no
			// island or face bookkeeping is needed.
			if (!justCleave) {
				if (oLeftFace==0 && nLeftFace==0) {
					/* Both end nodes were isolated, the new edge forms a new island. */
					f.extendIslandEdges(newEdge);
				}
				else if (oLeftFace!=0 && nLeftFace!=0) {
					/* The new edge joins two rings of the face. Find the island ring that touches one of */
					/* the end nodes; it is now connected and no longer an island of its own. */
					int i=0;
					// Each island ring is walked until one of its nodes is an end node of the new
					// edge. That ring is now joined to the other ring and is dropped from the
					// island list.
					find_island:
					while (i<f.islandEdges.length) {
						int tempEdge = f.islandEdges[i];
						while (true) {
							Edge tempEdgeObj;
							try {
								tempEdgeObj=getEdge(tempEdge);
							}
							catch (TopoEntityNotFoundException e) {
								tempEdgeObj=loadEdge(tempEdge);
							}
							int tempNode = (tempEdge > 0 ? tempEdgeObj.endNode : tempEdgeObj.originNode);
							if (tempNode == origNode || tempNode == endNode)
								break;
							tempEdge = (tempEdge > 0 ? tempEdgeObj.nextEdgeL : tempEdgeObj.nextEdgeR);
							if (tempEdge == f.islandEdges[i]) {
								i++;
								continue find_island;
							}
						}
						break;
					}
					if (!faceAddedList.contains(f))
						listAdd(faceChangedList, f);
					f.trimIslandEdges(f.islandEdges[i]);
					// This case changes no face structure, so it returns before the split code.
					return newEdge;
				}
			}
			else {
				/* The new edge closes a ring, so the face is split in two. Its MBR changes, so take it */
				/* out of the face index first. */
				if (areFacesIndexed && f.id!=-1) {
					// Removal must use the old MBR, before the split changes it.
					minCoords[0][0]=f.mbr[0].x;
					minCoords[0][1]=f.mbr[1].x;
					minCoords[1][0]=f.mbr[0].y;
					minCoords[1][1]=f.mbr[1].y;
					faceRTree.removeEntry(minCoords, f);
				}
				double area=0.0;
				int newFace=newFaceID();
				Face nFace=getFace(newFace);
				listAdd(faceAddedList, nFace);
				if (!faceAddedList.contains(f))
					listAdd(faceChangedList, f);
				if (offToTheRight) {
					/* The new face lies on the left of the new edge, the old one on its right. */
					nFace.boundaryEdge=newEdge;
					f.boundaryEdge=-newEdge;
				}
				else {
					/* The signed area of the former island ring tells on which side of the new edge */
					/* the new face lies. */
					int tempEdge = nRightFace;
					do {
						Edge tempEdgeObj;
						try {
							tempEdgeObj=getEdge(tempEdge);
						}
						catch (TopoEntityNotFoundException e) {
							tempEdgeObj=loadEdge(tempEdge);
						}
						double subtendedArea=tempEdgeObj.subtendedArea();
						area += (tempEdge > 0 ? subtendedArea : -subtendedArea);
						tempEdge=(tempEdge > 0 ? tempEdgeObj.nextEdgeL : tempEdgeObj.nextEdgeR);
					} while (tempEdge != nRightFace);
					// If the summed area is positive, the new face takes the left side of the new
					// edge, otherwise the right.
					if (area>0.0)
						nFace.boundaryEdge=newEdge;
					else
						nFace.boundaryEdge=-newEdge;
				}
				
				/* coordMBR collects the MBR of the new face during the boundary walk. */
				Point2DD coords2[] = new Point2DD[2];
				// coordMBR gets fresh points because it becomes nFace.mbr, and its old contents
				// were only the new edge's MBR.
				for (int i=0; i<2; i++) {
					coordMBR[i]=new Point2DD();
					coords2[i]=new Point2DD();
				}
				/* init set to false */
				boolean nodesMoved[] = new boolean[f.islandNodes.length];
				boolean edgesMoved[] = new boolean[f.islandEdges.length];
				for (int i=0;i<f.islandNodes.length;i++)
					nodesMoved[i]=false;
				for (int i=0;i<f.islandEdges.length;i++)
					edgesMoved[i]=false;

				int boundaryEdge=nFace.boundaryEdge;
				Edge node1Edge;
				/* Walk the boundary of the new face: mark its edges with the new face, gather its MBR and */
				/* test the islands of the old face for lying inside it. */
				do {
					try {
						node1Edge=getEdge(boundaryEdge);
					}
					catch (TopoEntityNotFoundException e) {
						node1Edge=loadEdge(boundaryEdge);
					}
					if (boundaryEdge > 0)
						node1Edge.boundedFaceL=newFace;
					else
						node1Edge.boundedFaceR=newFace;
					if (!edgeAddedList.contains(node1Edge))
						listAdd(edgeChangedList, node1Edge);
					// The first boundary edge sets the MBR and each later edge extends it.
					if (boundaryEdge==nFace.boundaryEdge) {
						node1Edge.computeMBR(coordMBR);
					} else {
						node1Edge.computeMBR(coords2);
						CompGeom.augmentMBR(coords2, coordMBR);
					}
					int i;
					for (i=0;i<f.islandNodes.length;i++) {
						try {
							// incPointInPolygon accumulates its result edge by edge, so the flag
							// is only meaningful once the whole boundary ring has been walked. An
							// island ring is tested by its first coordinate.
							nodesMoved[i] = CompGeom.incPointInPolygon(getNode(f.islandNodes[i]).coord, node1Edge.coords, nodesMoved[i]);
						}
						catch (TopoEntityNotFoundException e) {
						}
					}
					for (i=0;i<f.islandEdges.length;i++) {
						try {
							edgesMoved[i] = CompGeom.incPointInPolygon(getEdge(f.islandEdges[i]).coords[0], node1Edge.coords, edgesMoved[i]);
						} 
						catch (TopoEntityNotFoundException e) {
						}
					}
					boundaryEdge = (boundaryEdge > 0 ? node1Edge.nextEdgeL : node1Edge.nextEdgeR);
				} while (boundaryEdge!=nFace.boundaryEdge);
				
				nFace.mbr=coordMBR;
				
				/* Islands that move from the old face to the new one. */
				IntArrayList newFaceNodes = new IntArrayList(f.islandNodes.length);
				IntArrayList newFaceEdges = new IntArrayList(f.islandEdges.length);
				IntArrayList noIslands = new IntArrayList(0);
				
				for (int i=0;i<f.islandNodes.length;i++) {
					if (nodesMoved[i]) {
						newFaceNodes.add(f.islandNodes[i]);
						/* The node is now contained in the new face */
						Node n=getNode(f.islandNodes[i]);
						n.containFace=newFace;
						if (!nodeAddedList.contains(n))
							listAdd(nodeChangedList, n);
					}
				}
				/* Moved island rings get the new face on the side that faced the old one. */
				for (int i=0;i<f.islandEdges.length;i++) {
					if (edgesMoved[i]) {
						int nextEdge=f.islandEdges[i];
						newFaceEdges.add(nextEdge);
						do {
							Edge e;
							try {
								e=getEdge(nextEdge);
							} 
							catch(TopoEntityNotFoundException ex) {
								e=loadEdge(nextEdge);
							}
							if (nextEdge>0)
								e.boundedFaceL=newFace;
							else
								e.boundedFaceR=newFace;
							if (!edgeAddedList.contains(e))
								listAdd(edgeChangedList, e);
							nextEdge=(nextEdge>0 ? e.nextEdgeL : e.nextEdgeR);
						} while (nextEdge!=f.islandEdges[i]);
					}
				}
				// The moved islands leave f and are added to nFace.
				f.adjustIslandNodes(newFaceNodes, noIslands);
				f.adjustIslandEdges(newFaceEdges, noIslands);
				nFace.adjustIslandNodes(noIslands, newFaceNodes);
				nFace.adjustIslandEdges(noIslands, newFaceEdges);
				/* When the new face was cut out of an island ring, the new edge becomes an island edge of */
				/* the old face. */
				if (!offToTheRight) {
					// The old face keeps the new edge as an island edge, with the orientation
					// opposite to the one given to the new face.
					f.extendIslandEdges(area>0.0 ? -newEdge : newEdge);
				}
				/* Recompute the MBR of the old face, unless it is the universe face. */
				if (leftFace!=-1) {
					Point2DD coordsA[] = new Point2DD[2];
					Point2DD coordsB[] = new Point2DD[2];
					for (int i=0; i<2; i++) {
						coordsA[i]=new Point2DD();
						coordsB[i]=new Point2DD();
					}
					int nfe=f.boundaryEdge;
					Edge n;
					do {
						n=getEdge(nfe);
						if (nfe==f.boundaryEdge) {
							n.computeMBR(coordsA);
						}
						else {
							n.computeMBR(coordsB);
							CompGeom.augmentMBR(coordsB, coordsA);
						}
						nfe = (nfe > 0 ? n.nextEdgeL : n.nextEdgeR);
					} while (nfe!=f.boundaryEdge);
					f.mbr=coordsA;
				}
				/* Put both faces into the face index; the universe face (ID -1) is not indexed. */
				if (areFacesIndexed) {
					if (f.id!=-1) {
						minCoords[0][0]=f.mbr[0].x;
						minCoords[0][1]=f.mbr[1].x;
						minCoords[1][0]=f.mbr[0].y;
						minCoords[1][1]=f.mbr[1].y;
						faceRTree.addEntry(minCoords, f);
					}
					minCoords[0][0]=nFace.mbr[0].x;
					minCoords[0][1]=nFace.mbr[1].x;
					minCoords[1][0]=nFace.mbr[0].y;
					minCoords[1][1]=nFace.mbr[1].y;
					faceRTree.addEntry(minCoords, nFace);
				}
				if (haveRelationTable) {
					// The statement is prepared on first use and kept in pstmt[24] for reuse.
					if (pstmt[24]==null)
						pstmt[24]=conn.prepareStatement(sqlTransactPrepString);
					/* Record the split of the new face from the old one in the relation table. */
					pstmt[24].setInt(1, nFace.id);
					pstmt[24].setInt(2, 3);
					pstmt[24].setString(3, "I");
					pstmt[24].setInt(4, f.id);
					pstmt[24].executeUpdate();
				}
			}
			return newEdge;
		}
		catch (TopoEntityNotFoundException e) {
			// Only lookup and SQL failures roll back the database. InvalidTopoOperationException
			// passes through without rollback.
			rollbackDB();
			throw e;
		}
		catch (SQLException e) {
			rollbackDB();
			throw e;
		}
	}
	
	/**
	 * Public loops are always checked against the existing data.
	 */
	public int addLoop(int startNode, Point2DD[] coords) 
		throws oracle.spatial.topo.TopoEntityNotFoundException, java.sql.SQLException, oracle.spatial.topo.InvalidTopoOperationException
	{
		return addLoop(startNode, coords, true);
	}

}
