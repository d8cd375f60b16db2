package oracle.spatial.topo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;

/**
 * This class provides access to and maintenance for a topology.
 */
public class TopoMap {

	// Database connection
	//
	protected Connection conn;
	private PreparedStatement[] pstmt = new PreparedStatement[34];

	// Each TopoMap is part of a topology that has a SRID
	//
	private int srid;

	// SQL text for the relation table prepared statement
	//
	private String sqlTransactPrepString;

	// Lists for keeping track of edits
	private HashSet edgeChangedList;
	private HashSet edgeAddedList;
	private HashSet nodeChangedList;
	private HashSet nodeAddedList;
	private HashSet faceChangedList;
	private HashSet faceAddedList;

	// flag indicating whether relation table exists.
	//
	private boolean haveRelationTable = false;

	// flag for whether edit mode has been entered.
	//
	private boolean isEditable = false;

	// Lower-left and upper-right corners of the edit window
	//
	Point2DD[] editWindow;

	// flag indicating whether whole topology is loaded.
	//
	private boolean isWholeTopologyLoaded = false;

	// flag indicating whether a temporary edit window has been loaded
	//
	private boolean isWindowLoaded = false;

	// flags indicating whether edges or faces are indexed.
	//
	private boolean areEdgesIndexed = false;

	private boolean areFacesIndexed = false;

	// Spatial indexes for edges and faces
	//
	private RTree edgeRTree;
	private RTree faceRTree;

	// Current preprocessing object, if any.
	private TopoPreprocess tp = null;

	// Adds a loop to the topology.
	//
	// In: originNode: a node in the topology
	//     dds: a coordinate list where the first point is equal to the
	//     last, and the first point lies on the node.
	//     checkCrossings: whether to check for self-intersections and
	//     intersections with indexed edges.
	// Returns the ID of the new edge; a new face is created inside the loop.
	//
	private int addLoop(
		int originNode,
		Point2DD[] dds,
		boolean checkCrossings) 
		throws TopoEntityNotFoundException,SQLException,InvalidTopoOperationException {

			boolean clockwise; 

			int newEdgeID;
			int anyOutside= 0;
			int anyInside= 0;

			try {

			// Make sure there is data loaded, it is editable and the coordinates are
			// within the editable window.

			if (!this.isWindowLoaded && !this.isWholeTopologyLoaded)
				throw new InvalidTopoOperationException("Attempted add loop operation when there is no data loaded");

			if (!this.isEditable) {
				throw new InvalidTopoOperationException("Attempted add loop operation on read-only data");
			}

			// The window bounds are inclusive. The check applies only when a window, not the whole
			// topology, is loaded.
			if (!this.isWholeTopologyLoaded) {
				for (int i = 0; i < dds.length; i++) {
					if (dds[i].x < this.editWindow[0].x ||
						dds[i].x > this.editWindow[1].x ||
						dds[i].y < this.editWindow[0].y ||
						dds[i].y > this.editWindow[1].y)
						throw new InvalidTopoOperationException("Attempted add loop operation outside the update window");
				}
			}

			// A closed ring needs three distinct points plus the repeated first point.
			if (dds.length < 4)
				throw new InvalidTopoOperationException("Added loop must have at least 4 coordinates");

			// Make sure the origin node is plausible, then
			// compute the MBR.
			//

			Node node;
			try
			{
				node = getNode(originNode);
			}
			catch (TopoEntityNotFoundException e)
			{
				throw new InvalidTopoOperationException("addLoop called with a node ID that does not exist");
			}

			// The loop must start and end exactly on the origin node.
			if (!node.coord.equals(dds[0]) || !node.coord.equals(dds[dds.length -1]))
				throw new InvalidTopoOperationException("Coordinates passed to addLoop do not match node " + originNode + " at endpoints");

			Point2DD[] mbr = new Point2DD[2];
			mbr[0] = new Point2DD();
			mbr[1] = new Point2DD();
			CompGeom.computeMBR(dds,mbr);

			// The box is laid out as [dimension][min, max] for the R-tree.
			double[][] tempBox = new double[2][2];
			tempBox[0][0] = mbr[0].x;
			tempBox[0][1] = mbr[1].x;
			tempBox[1][0] = mbr[0].y;
			tempBox[1][1] = mbr[1].y;

			// Check for self-intersections and intersections with existing
			// edges, if asked to.
			//

			if (checkCrossings) {

				// check for self-intersection
				if (CompGeom.lineStringSelfIntersects(dds,true))
					throw new InvalidTopoOperationException(" Added loop has a self-intersection");

				// check for crossings with existing edges
				ArrayList edgesCrossing = new ArrayList(6);

				if (this.areEdgesIndexed)
				{
					if (this.edgeRTree.search(tempBox,edgesCrossing))
					{
						for (int i = 0; i < edgesCrossing.size(); i++)
						{
							if (((Edge)edgesCrossing.get(i)).intersects(dds,true))
									throw new InvalidTopoOperationException("add loop coordinate string has an intersection with another edge");
						}
					}
				}
			}

			boolean wholeFaceChanged = false;

			// Create the new face bounded by the loop.
			//
			int newFaceID = this.newFaceID();
			Face newFace = this.getFace(newFaceID);
			newFace.mbr = mbr;

			// Both ends of the loop must leave the node into the same face.
			//
			int[] connectingEdges1 = new int[2];
			int[] connectingEdges2 = new int[2];

			// The second and second-to-last points give the directions in which the loop leaves
			// the node and returns to it.
			int faceInto1 =faceInto(node, dds[1], connectingEdges1);
			int faceInto2= faceInto(node, dds[dds.length-2], connectingEdges2);
			if (faceInto1 != faceInto2)
				throw new InvalidTopoOperationException("addLoop terminates in different faces");

			int faceInto= faceInto1;

			Face p_face= this.getFace(faceInto);

			// Make sure no isolated node of the face lies on the
			// loop coordinates.
			//
			for (int i2 = 0; i2 < p_face.islandNodes.length; i2++)
			{
				// The origin node is skipped here because the loop touches it by design.
				if (p_face.islandNodes[i2] != originNode)
				{
					Node p_node;
					try
					{
						p_node = getNode(p_face.islandNodes[i2]);
					}
					catch (TopoEntityNotFoundException e)
					{
						// will occur when this node is not loaded
						continue;
					}
					
					// Stops one short so dds[j+1] stays in range. The last point equals the first,
					// so it is still checked.
					for (int j = 0; j < (dds.length - 1); j++)
					{
						if (p_node.coord.equals(dds[j]) ||
						    CompGeom.onLine(p_node.coord,dds[j],dds[j+1]))
							throw new InvalidTopoOperationException("Add loop coordinates would overlap isolated node ID " +
								p_node.id);
					}
				}
			 } // end test for isolated nodes

			// The universe face (-1) is locked before any in-memory change is made.
			if (faceInto == -1) {
				lockUniverse();
			}


			// Give the preprocessor a chance to reject the loop.
			//
			if (this.tp != null)
			{
				if (!this.tp.addLoopPre(originNode, dds, this))
				{
						throw new InvalidTopoOperationException("Add loop operation failed preprocessing");
				}
			}

			// Orientation decides which side of the new edge faces the new face.
			clockwise= CompGeom.isClockwise(dds);

			if (this.areFacesIndexed) this.faceRTree.addEntry(tempBox, newFace);
 
			newEdgeID= this.newEdgeID();
			Edge newEdge= this.getEdge(newEdgeID);

			if (this.areEdgesIndexed) this.edgeRTree.addEntry(tempBox, newEdge);

			// The node already has edges: find the ring of the face that passes
			// through the node and make the new edge its reference edge.
			//
			if (node.containFace == 0) 
			{
				int cEdge;
				find_refedge_out_of:
				for (int k = -1; k < p_face.islandEdges.length; k++)
				{
					// -1 is used as a flag to mean the boundary edge.
					if (faceInto == -1 && k == -1)
						continue;

					cEdge= k < 0 ? p_face.boundaryEdge : p_face.islandEdges[k];

					do
					{

						Edge nextEdge;
						try
						{
							nextEdge= this.getEdge(cEdge);
						}
						catch (TopoEntityNotFoundException e)
						{
							nextEdge= this.loadEdge(cEdge);
						}

						// The edge may be traversed in either direction
						//
						int nodeToCheck = (cEdge > 0) ?
							nextEdge.endNode : nextEdge.originNode;

						if (nodeToCheck == originNode) {

							// The ring that reaches the origin node takes the new edge as its
							// reference. The edge is signed by the loop's orientation.
							if (k < 0) {

								p_face.boundaryEdge = (clockwise ? newEdgeID : -newEdgeID);
								break find_refedge_out_of;
							}
							else
							{
								p_face.islandEdges[k] =
									(clockwise ? newEdgeID : -newEdgeID);
									break find_refedge_out_of;
							}

						}

						// A positive ID follows the left ring and a negative ID follows the right
						// ring. The walk stops when it comes back to the ring's reference edge.
						cEdge= (cEdge>0) ? nextEdge.nextEdgeL : nextEdge.nextEdgeR;

					}
					while (cEdge != (k < 0 ? p_face.boundaryEdge : p_face.islandEdges[k]));

				} // for each ring (k), find the reference edge.

				// Check whether the existing edges at the node leave it
				// inside or outside the loop.
				//
				int[] star= this.getNodeStar(originNode);

				for (int h = 0; h < star.length; h++) {

					Edge nextStar= this.getEdge(star[h]);

					// The test uses the first vertex of each star edge after the node, which is
					// coords[1] for a positive ID and the second-to-last coordinate for a negative
					// one. The loop stops once both an inside and an outside edge are found.
					boolean checkResult=
						CompGeom.incPointInPolygon((star[h]>0?nextStar.coords[1] :
							nextStar.coords[nextStar.coords.length-2]),
							dds, false);
					if (anyOutside == 0 && !checkResult) {
						anyOutside= 1;
						if (anyInside != 0)
							break;
					}
					if (anyInside == 0 && checkResult) {
						 anyInside= 1;
						 if (anyOutside != 0)
							break;
					 }
				}
				Edge edge_2l= this.getEdge(connectingEdges1[0]);
				Edge edge_2= this.getEdge(connectingEdges1[1]);
				Edge edge_3l= this.getEdge(connectingEdges2[0]);
				Edge edge_3= this.getEdge(connectingEdges2[1]);

				// Link the new edge into the edge rings at the node.
				//
				if (clockwise) {

					// With no existing edge outside the loop, the new edge's left side forms a
					// one-edge ring on its own.
					if (anyOutside == 0) {
						newEdge.nextEdgeL= newEdgeID;
						newEdge.prevEdgeL= newEdgeID;
					}
					else {
						newEdge.nextEdgeL= connectingEdges2[1];
						newEdge.prevEdgeL= -connectingEdges1[0];
						if (connectingEdges1[0] > 0)
							edge_2l.nextEdgeR= newEdgeID;
						else
							edge_2l.nextEdgeL= newEdgeID;

						if (connectingEdges2[1] > 0)
							edge_3.prevEdgeL= newEdgeID;
						else
							edge_3.prevEdgeR= newEdgeID;
					}
					// With no existing edge inside the loop, the right side is a one-edge ring on
					// its own.
					if (anyInside == 0) {
						newEdge.nextEdgeR= -newEdgeID;
						newEdge.prevEdgeR= -newEdgeID;
					}
					else {
						newEdge.nextEdgeR= connectingEdges1[1];
						newEdge.prevEdgeR= -connectingEdges2[0];
						if (connectingEdges1[1] > 0)
							edge_2.prevEdgeL= -newEdgeID;
						else
							edge_2.prevEdgeR= -newEdgeID;
						if (connectingEdges2[0] > 0)
							
							edge_3l.nextEdgeR= -newEdgeID;
						else
							edge_3l.nextEdgeL= -newEdgeID;
					}
				}
				else {

					if (anyOutside == 0) {
						newEdge.nextEdgeR= -newEdgeID;
						newEdge.prevEdgeR= -newEdgeID;
					}
					else {
						newEdge.nextEdgeR= connectingEdges1[1];
						newEdge.prevEdgeR= -connectingEdges2[0];
						if (connectingEdges2[0] > 0)
							edge_3l.nextEdgeR= -newEdgeID;
						else
							edge_3l.nextEdgeL= -newEdgeID;
						if (connectingEdges1[1] > 0)
							edge_2.prevEdgeL= -newEdgeID;
						else
							edge_2.prevEdgeR= -newEdgeID;
					}
					if (anyInside == 0) {
						newEdge.nextEdgeL= newEdgeID;
						newEdge.prevEdgeL= newEdgeID;
					}
					else {
						newEdge.nextEdgeL= connectingEdges2[1];
						newEdge.prevEdgeL= -connectingEdges1[0];
						if (connectingEdges1[0] > 0)
							edge_2l.nextEdgeR= newEdgeID;
						else
							edge_2l.nextEdgeL= newEdgeID;
						if (connectingEdges2[1] > 0)
							edge_3.prevEdgeL= newEdgeID;
						else
							edge_3.prevEdgeR= newEdgeID;
					}
				}

				// Neighbour edges were only relinked when some edge lies outside, so only then are
				// they recorded as changed.
				if (anyOutside != 0) {
					Edge p_edge1 = clockwise ? edge_2l : edge_2;
					Edge p_edge2 = clockwise ? edge_3 : edge_3l;
					if (!this.edgeAddedList.contains(p_edge2))
						listAdd(this.edgeChangedList, p_edge2);
					if (!this.edgeAddedList.contains(p_edge1))
						listAdd(this.edgeChangedList, p_edge1);
				}
			}

			// An isolated node: the loop becomes a new island ring of the
			// face that contained the node.
			//
			else {
				// A nonzero containFace means the node is isolated in that face. The edit
				// continues on that face instead.
				faceInto= node.containFace;   // adjust look-up face into
				wholeFaceChanged= true;
				if (!this.nodeAddedList.contains(node))
					listAdd(this.nodeChangedList, node);

				p_face = this.getFace(faceInto);

				// Setting 0 marks the node as no longer isolated, now that it has an edge.
				node.containFace= 0;
				node.startEdge= newEdgeID;
				p_face.trimIslandNodes(originNode);
				p_face.extendIslandEdges(clockwise ? newEdgeID : -newEdgeID);

				// On a single-edge ring, each side links to itself: the left ring through +ID and
				// the right ring through -ID.
				newEdge.nextEdgeL=newEdgeID;
				newEdge.prevEdgeL=newEdgeID;
				newEdge.nextEdgeR=-newEdgeID;
				newEdge.prevEdgeR=-newEdgeID;

			}

			// The following code is common for both isolated and
			// connected nodes.
			// 

			newEdge.originNode=originNode;
			newEdge.endNode=originNode;
			// A clockwise loop keeps the enclosing face on its left and the new face on its right,
			// so -ID walks the new face's ring. A counterclockwise loop is the mirror case.
			if (clockwise) {
				newEdge.boundedFaceL= faceInto;
				newFace.boundaryEdge= -newEdgeID;
			}
			else {
				newEdge.boundedFaceR= faceInto;
				newFace.boundaryEdge= newEdgeID;
			}
			newEdge.fillCoords(dds);

			// Move isolated nodes and island rings that lie inside the loop
			// from the enclosing face to the new face.
			//
			IntArrayList nodesInsideF = new IntArrayList(p_face.islandNodes.length);
			IntArrayList edgesInsideF = new IntArrayList(p_face.islandEdges.length);
			IntArrayList dummy1 = new IntArrayList(0);


			boolean faceChanged=false;
			for (int j = 0; j < p_face.islandNodes.length; j++) {
				int innerNode= p_face.islandNodes[j];
				Node node_x;
				try
				{
					node_x=this.getNode(innerNode);
				}
				catch (TopoEntityNotFoundException e)
				{
					// node not loaded, move on
					continue;
				}
				if (CompGeom.incPointInPolygon(node_x.coord, dds, false)) {
					faceChanged=true;
					wholeFaceChanged = true;
					nodesInsideF.add(innerNode);
					node_x.containFace= newFaceID;
					if (!this.nodeAddedList.contains(node_x))
						listAdd(this.nodeChangedList, node_x);
				}
			}
			for (int j = 0; j < p_face.islandEdges.length; j++) {
				int p_edge_id= p_face.islandEdges[j];

				Edge p_edge;
				try
				{
					p_edge= this.getEdge(p_edge_id);
				}
				catch (TopoEntityNotFoundException e)
				{
					p_edge= this.loadEdge(p_edge_id);
				}
		  
				// Island rings that pass through the origin node are skipped. For the others, the
				// last coordinate of the ring's reference edge decides whether the ring lies
				// inside.
				if (p_edge.endNode != originNode && CompGeom.incPointInPolygon(
					p_edge.coords[p_edge.coords.length-1], dds, false)){
					faceChanged=true;
					wholeFaceChanged = true;
					edgesInsideF.add(p_edge_id);
				
					int e_id = p_edge_id;

					// Walks the whole island ring, setting the new face on the side that faces it.
					do {

						if (e_id > 0)
							p_edge.boundedFaceL = newFaceID;
						else 
							p_edge.boundedFaceR = newFaceID;
						if (!this.edgeAddedList.contains(p_edge))
							listAdd(this.edgeChangedList, p_edge);
					
						e_id = (e_id > 0) ? p_edge.nextEdgeL : p_edge.nextEdgeR;
						p_edge = this.getEdge(e_id);
				   }
				   while (e_id != p_face.islandEdges[j]);
				}
			}

			// Moves the collected nodes and rings from the enclosing face to the new face. The
			// empty list stands for no change on the other side.
			if (faceChanged) {
				p_face.adjustIslandNodes(nodesInsideF, dummy1);
				p_face.adjustIslandEdges(edgesInsideF, dummy1);
				newFace.adjustIslandNodes(dummy1, nodesInsideF);
				newFace.adjustIslandEdges(dummy1, edgesInsideF);
			}

			listAdd(this.edgeAddedList, newEdge);
			listAdd(this.faceAddedList, newFace);
			// Entities in the added lists are never also put in the changed lists.
			if (wholeFaceChanged && !this.faceAddedList.contains(p_face))
				listAdd(this.faceChangedList, p_face);

			// Set the new face on every edge of its boundary ring.
			//
			int refEdge= clockwise ? -newEdgeID : newEdgeID;
			int k = refEdge;

			do {

				Edge p_edge= this.getEdge(k);
				if (k > 0) 
					p_edge.boundedFaceL= newFaceID;
				else
					p_edge.boundedFaceR= newFaceID;

				if (!this.edgeAddedList.contains(p_edge))
					listAdd(this.edgeChangedList, p_edge);
				k=(k>0)?p_edge.nextEdgeL:p_edge.nextEdgeR;
			}
			while (k != refEdge);

			// If the relation table is present, record the new face
			// in it.
			//

			if (this.haveRelationTable) {

				// Statement slot 24 is prepared on first use and reused afterwards.
				if (this.pstmt[24] == null) {
					this.pstmt[24] = this.conn.prepareStatement(sqlTransactPrepString);
				}

				this.pstmt[24].setInt(1,newFaceID);
				// 3: face entity type
				this.pstmt[24].setInt(2,3);
				this.pstmt[24].setString(3,"I");
				this.pstmt[24].setInt(4,faceInto);

				this.pstmt[24].executeUpdate();
			}

			return newEdgeID;
			}
		catch (SQLException e)
		{
			// SQL and not-found errors roll back before they are rethrown.
			// InvalidTopoOperationException propagates without a rollback.
			rollbackDB();
			throw e;
		}
		catch (TopoEntityNotFoundException e)
		{
			rollbackDB();
			throw e;
		}

	}

	// Adds a linear geometry to the topology, which is passed as an Oracle 
	// JGeometry object. 
	//
	// An exception for an invalid argument is thrown if:
	//	- the SRID is not the same as the SRID of the topology
	//	- the geometry is not a line string or multi-line string
	//	- the geometry has circular arcs
	//
	public int[] addLinearGeometry(JGeometry geom) throws InvalidTopoOperationException, 
		SQLException, TopoEntityNotFoundException, Exception {


		int elemCount;
		int[][] returnArrays;
		int[] returnValue;

		// Sanity check args (2: line string, 6: multi-line string)
		//
		int geomType = geom.getType();
		if (!(geomType == 2 ||
		     geomType == 6)) {
		    throw new InvalidTopoOperationException("addLinearGeometry called with a geometry that is not a line string or multi-linestring");
	    }
	    if (geom.getSRID() != this.srid) {
		    throw new InvalidTopoOperationException("addLinearGeometry called with a geometry whose SRID does not match the topology");
	    }

		int[] arrayElements = geom.getElemInfo();
		// elemInfo holds one triplet per element.
		elemCount = arrayElements.length/3;
		
	    // Circular arcs are not supported by this method.
	    //
		if (geom.hasCircularArcs()) {
			throw new InvalidTopoOperationException("addLinearGeometry called with a line string(s) that contains circular arcs");
		}

		int totalCounter = 0;

		double[] ordinates = geom.getOrdinatesArray();
		returnArrays = new int[elemCount][];
		Object loopObj = null;

		// The ordinates array is indexed starting at zero, while the
		// offsets in the elemInfo are one-based, so they are decremented
		// to index the ordinates array.
		// 
	
		for (int i = 0; i < elemCount; i++) {

			// Offsets in elemInfo are one-based and point at an x ordinate. So a middle element
			// ends at the next offset minus 3, the x of its last point, and the last element ends
			// at the last x. For offsets 1 and 7, element 0 covers indexes 0 to 4.
			int start = arrayElements[3*i] - 1;
			int end = (i == (elemCount - 1)) ? 
				(ordinates.length - 2) :
				arrayElements[(3*(i+1))] - 3;

			int pp = 0;
			// Each point takes two ordinates. Indexes 0 to 4 give (4-0)/2+1 = 3 points.
			Point2DD[] dds = new Point2DD[(end-start)/2 + 1];
			for (int j = start; j <= end; j +=2)
			{
				dds[pp++] = new Point2DD(ordinates[j],ordinates[j+1]);
			}

			// Closed rings with fewer than four points add nothing.
			if (dds[0].equals(dds[dds.length - 1]) &&
			    dds.length<4)
			{
				returnArrays[i] = new int[0];
			}
			else
			{
				returnArrays[i] = this.addLinearGeometry(dds);
			}
			totalCounter += returnArrays[i].length;
		}

		returnValue = new int[totalCounter];
		int counterB = 0;
		// The ID arrays are joined in element order.
		for (int i = 0; i < elemCount; i++) {
			for (int j = 0; j < returnArrays[i].length; j++) {
				returnValue[counterB++] = returnArrays[i][j];
			}
		}
 
		return returnValue;
	}

	// A public method that adds a series of coordinates to the topology.
	// Calls the more elaborate version with geometry type 2 (line string).
	//
	public int[] addLinearGeometry(Point2DD[] dds) throws InvalidTopoOperationException, SQLException,
			TopoEntityNotFoundException, Exception {
		// 2 is the line string type.
		return addLinearGeometry(dds,2);	
	}

}
