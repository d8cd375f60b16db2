package oracle.spatial.topo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import oracle.spatial.util.RTree;

/**
   Caches topology entities (edges, nodes and faces) loaded from the database
   and provides traversal, validation and editing support on them.
 */
public class TopoMap {

	/**
	   Mutable integer wrapper used as the key of the entity hash maps.
	*/
	class Int {
		int i;

		Int(int i) {
			this.i = i;
		}

		Int() {
			i = 0;
		}

		public int hashCode() {
			return i;
		}

		public boolean equals(Object o) {
			if (((Int) o).i == i) {
				return true;
			}
			return false;
		}
	}

	Int reuseInt = new Int();	//reusable lookup key for the entity hash maps

	// class-variables Used for the data-access layer
	protected  Connection conn;
	private  PreparedStatement pstmt[] = new PreparedStatement[34];
	private  PreparedStatement pstmt_newEdgeID = null;
	private  PreparedStatement pstmt_newNodeID = null;
	private  PreparedStatement pstmt_newFaceID = null;
	private  String sqlGetEdgeSeqString;
	private  String sqlGetNodeSeqString;
	private  String sqlGetFaceSeqString;

	private  String sqlLoadEdgePrepString;	//for use in loadEdge()
	private  String sqlLoadEdgeLockString;	//for use in loadEdgeLocked()

	//Data Structures used to store topo entities, keyed by Int entity ID.
	private HashMap edgeHashMap;
	private HashMap nodeHashMap;
	private HashMap faceHashMap;

	// MBR extent of the loaded window
	Point2DD[] editWindow;
	private boolean isWholeTopologyLoaded = false;
	private boolean isWindowLoaded = false;

	private boolean isValid0 = false;
	private boolean isValid1 = false;

	private boolean areEdgesIndexed = false;
	private boolean areFacesIndexed = false;
	private RTree edgeRTree;
	private RTree faceRTree;

	/**
	   Validates the whole cache to level 1.
	   @return true if the cache is valid
	   @throws TopoValidationException on the first violation found
	*/
	public boolean validateCache() throws TopoValidationException, TopoEntityNotFoundException, SQLException, Exception {
		return validateCache(1);
	}

	/**
	   Validates the whole cache to the specified level.
	   Level 0 checks the logical consistency of faces, their boundary traces and island nodes.
	   Level 1 additionally checks the geometry of edges, isolated nodes and node stars.
	   @param level Level of validation. Currently 0 <= level <= 1
	   @return true if the cache is valid
	   @throws TopoValidationException on the first violation found or on an unsupported level
	*/
	public boolean validateCache(int level)
		throws TopoValidationException, TopoEntityNotFoundException, SQLException, Exception {

		if( (level < 0) || (level > 1) )
			throw new TopoValidationException( "Validation called with unsupported level param" );

		double[][] qry = new double[2][2];
		ArrayList searchResult;
		ArrayList<Edge> traversal;
		Face face;
		Edge edge;
		Node node;
		int i, k, l, facef1, faceInd, edge0, thisId, nextId;
		int traceCount, count1;
		Point2DD starPts[], pts3[];
		Iterator edgeIt, nodeIt, faceIt;
		int[] starArr;
		boolean useTree;

		{ // ------------------ Checks that are performed in both levels 0 and 1 ----------------
			// upper bound on the length of any boundary trace
			count1 = 2 * getCacheEdgeCount();
			// Cleared first so that any exception below leaves the cache marked as not validated
			// at level 0.
			isValid0 = false;

			// Check for universe element
			try { // getFace(-1) throws TEENF

				// With only a window loaded the universe face may not be cached, so it is required
				// only for a whole-topology load.
				if (isWholeTopologyLoaded)
				{
					face = getFace(-1);

					// Universe face, indicated by ID -1, must have island edges if there are loaded edges
					if( (! edgeHashMap.values().isEmpty()) && (face.islandEdges.length == 0) )
						throw new TopoValidationException(
										" Topology contains edges and external face island edge list is empty");
				}
			}
			catch (TopoEntityNotFoundException e) {
				throw new TopoValidationException("Whole topology in cache contains no universe face");
			}

			faceIt = getFaceIterator();
			searchResult = new ArrayList(20);
			traversal = new ArrayList<Edge>(20);

			while( faceIt.hasNext() ) {

				face = (Face) faceIt.next();
				facef1 = face.id;
				// Cleared per face, not per boundary, so the reachability check below sees the
				// outer boundary and all island boundaries together.
				traversal.clear();

				// Universe face is only checked when the whole topology is loaded
				if( (facef1 == -1) && (! isWholeTopologyLoaded) )
					continue;

				// Trace each of the boundaries: -1 = outer boundary, 0..n = islands' boundaries.
				for( faceInd=-1; faceInd < face.islandEdges.length; faceInd++ ) {

					// Index -1 selects the outer boundary; 0..n select the island boundaries.
					edge0 = (faceInd<0) ? face.boundaryEdge : face.islandEdges[faceInd];
					thisId = edge0;
					traceCount = 0;

					edge = getEdge( edge0 );

					// level 1 check: island must lie inside the face outer polygon
					if( level !=0 && faceInd >= 0 ) {
						if( ! pointInFace(getNode(edge.originNode).coord, face, true)){
							throw new TopoValidationException("Island edge "+thisId+" of face "+facef1+" is not inside face outer polygon");
						}
					}

					// An ID of 0 means there is no boundary to trace.
					if (thisId==0) continue;

					do{
						// Keep stock of traced edges for the reachability check
						traversal.add(edge);

						// Boundary edge should point to this face (we are tracing)
						if( facef1 != (thisId>0?edge.boundedFaceL:edge.boundedFaceR) ) {
							throw new TopoValidationException("Boundary edge "+thisId+" of face "+facef1+" does not point to face");
						}

						// Consecutive boundary edges must meet at a common node
						nextId = thisId>0 ? edge.nextEdgeL : edge.nextEdgeR;
						Edge nextEdge = getEdge( nextId );
						// Forward the walk leaves at the end node, backward at the origin node;
						// the next edge must start where this one leaves.
						if( (thisId>0?edge.endNode:edge.originNode) != (nextId>0?nextEdge.originNode:nextEdge.endNode) ) {
							throw new TopoValidationException("Consecutive boundary edges "+thisId+" and "+nextId+" of face "+facef1+" don't meet at common node");
						}

						// Boundary edge forms bidirectional linked link with next
						if( thisId != (nextId>0 ? nextEdge.prevEdgeL : nextEdge.prevEdgeR) ) {
							throw new TopoValidationException("Boundary edge "+nextId+" of face "+facef1+" doesn't point back to predecessor");
						}

						thisId = nextId;
						edge = nextEdge;
						traceCount++;
						if(traceCount > count1){
							throw new TopoValidationException("The boundary trace of face "+facef1+" is in an endless loop");
						}
					}while( thisId != edge0 );
				}

				// iso node checks
				for( i=0; i < face.islandNodes.length; i++ ) {

					node = getNode( face.islandNodes[i] );

					if( node.containFace != facef1 ) {
						throw new TopoValidationException("Island node "+face.islandNodes[i]+
											" does not point to face "+facef1+" that supposedly contains it");
					}

					// level 1 check: island node geometry inside face
					if( level != 0 && face.id != -1 && ! pointInFace(node.coord, face, false) ){
                        throw new TopoValidationException("Island node "+face.islandNodes[i]+" is not inside face "+facef1+" that supposedly contains it");
					}
				}

				// every edge bounding the face within its MBR must have been reached by the boundary traces
				if( face.id != -1 ) {

					// The query box is laid out as [dimension][min, max]: row 0 holds x, row 1
					// holds y.
					qry[0][0] = face.mbr[0].x;
					qry[0][1] = face.mbr[1].x;
					qry[1][0] = face.mbr[0].y;
					qry[1][1] = face.mbr[1].y;

					searchResult.clear();
					edgeRTree.search(qry, searchResult);

					// An edge naming this face that no trace reached belongs to a boundary that is
					// disconnected from the face's lists.
					for( Iterator itTr=searchResult.iterator(); itTr.hasNext(); ) {

						edge = (Edge)itTr.next();

						if( (edge.boundedFaceL == facef1 || edge.boundedFaceR == facef1) ) {
							if (traversal.contains(edge) == false){
								throw new TopoValidationException("A portion of the boundary of face ID "+facef1+
                                             " is unreachable from the face boundary edge or island list");
							}
						}
					}
				}
			}
			isValid0 = true;
		}

		// ------------------ Level 1 checks ----------------
		if( level != 0 ) {

			// Cleared first so that a failure leaves level 1 marked as not validated.
			isValid1 = false;

			edgeIt = getEdgeIterator();
			pts3 = new Point2DD[2];
			pts3[0] = new Point2DD(); pts3[1] = new Point2DD();
			RTree segTree = null;

			while( edgeIt.hasNext() ) {
				edge = (Edge) edgeIt.next();
				thisId = edge.id;

				// A loop edge (origin equals end) needs at least 4 coordinates, the first and last
				// being the same point; an open edge needs at least 2.
				if (edge.coords.length < (edge.originNode==edge.endNode? 4 : 2))
					throw new TopoValidationException("Edge " +thisId+" has less than the required number of coordinates");

				// end-node coordinate checks, only for points inside the loaded window
				if( isWholeTopologyLoaded || CompGeom.pointInMBR(edge.coords[0], editWindow) ){
					if(getNode(edge.originNode).coord.x != edge.coords[0].x || getNode(edge.originNode).coord.y != edge.coords[0].y)
						throw new TopoValidationException("Edge " +thisId+" first coordinate does not match coord. of origin node");
				}

				if( isWholeTopologyLoaded || CompGeom.pointInMBR(edge.coords[edge.coords.length-1], editWindow) ){
					if(getNode(edge.endNode).coord.x != edge.coords[edge.coords.length-1].x 
															|| getNode(edge.endNode).coord.y != edge.coords[edge.coords.length-1].y)
						throw new TopoValidationException("Edge " +thisId+" last coordinate does not match coord. of end node");
				}

				// index the edge's segments for the self-intersection and crossing tests
				useTree = false;
				// Segment trees are built only for edges with more than one segment; segment k
				// runs from coords[k] to coords[k+1].
				if( edge.coords.length > 2 ) {
					useTree = true;
					segTree = new RTree(2, 4, 1);
					double[][][] segMBRs = new double[edge.coords.length-1][2][2];
					Object[] segIds = new Object[edge.coords.length-1];
					for( k=0; k < edge.coords.length-1; k++ ) {
						segMBRs[k][0][0] = Math.min(edge.coords[k].x, edge.coords[k+1].x);
						segMBRs[k][0][1] = Math.max(edge.coords[k].x, edge.coords[k+1].x);
						segMBRs[k][1][0] = Math.min(edge.coords[k].y, edge.coords[k+1].y);
						segMBRs[k][1][1] = Math.max(edge.coords[k].y, edge.coords[k+1].y);
						segIds[k] = new Integer(k);
					}
					segTree.packTree(segMBRs, segIds);
				}
				if(useTree) {
					if( CompGeom.lineStringSelfIntersects(edge.coords, edge.originNode==edge.endNode, segTree) ){
						throw new TopoValidationException("Edge "+thisId+" self-intersects");
					}
				}
				else {
					if( CompGeom.lineStringSelfIntersects(edge.coords, edge.originNode==edge.endNode) ) {
						throw new TopoValidationException("Edge "+thisId+" self-intersects");
					}
				}

				// pts3 receives the lower-left and upper-right corners of the edge MBR.
				edge.computeMBR(pts3);
				qry[0][0] = pts3[0].x;
				qry[0][1] = pts3[1].x;
				qry[1][0] = pts3[0].y;
				qry[1][1] = pts3[1].y;

				if ( ! areEdgesIndexed) {
					throw new TopoValidationException("Level 1 validation cannot be performed without edge RTree");
				}
				searchResult.clear();
				if( edgeRTree.search(qry, searchResult) ) {
					for(i=0; i<searchResult.size(); i++) {

						Edge currEdge = (Edge)searchResult.get(i);
						if(currEdge == edge)continue;

						// each pair is tested once: only against edges with fewer coordinates or, if equal, a lower ID
						if( (currEdge.coords.length > edge.coords.length )) continue;
						if( currEdge.coords.length==edge.coords.length && currEdge.id > edge.id ) continue;

						if(useTree) {
							if( edge.intersects(currEdge, true, segTree) ) {
								throw new TopoValidationException("Edge "+thisId+" coordinate string has an intersection with another edge");
							}
						}
						else {
							if( edge.intersects(currEdge, true) ) {
								throw new TopoValidationException("Edge "+thisId+" coordinate string has an intersection with another edge");
							}
						}
					}
				}
			}

			// ------------------ Level 1 node-related checks---------------- //
			nodeIt = getNodeIterator();
			starPts = new Point2DD[3];
			for( i=0; i < 3; i++ ) starPts[i] = new Point2DD();
			starArr = null;
			int flag = 0;

			while( nodeIt.hasNext() ){

				node = (Node) nodeIt.next();

				// A nonzero containing face marks an isolated node.
				if(node.containFace != 0 ){
					// isolated node must not lie on any edge
					qry[0][0] = node.coord.x;
					qry[0][1] = node.coord.x;
					qry[1][0] = node.coord.y;
					qry[1][1] = node.coord.y;
					searchResult.clear();
					if( edgeRTree.search(qry, searchResult) ) {
						for(i=0; i<searchResult.size(); i++) {
							edge = (Edge)searchResult.get(i);
							// The loop checks every vertex but the last, plus every segment; the
							// last vertex is tested after it.
							for( k=0; k < edge.coords.length-1; k++ )
								if((node.coord.equals(edge.coords[k]) || CompGeom.onLine(node.coord, edge.coords[k], edge.coords[k+1]))){
									flag = 1;
									break;
								}
							if(flag==1 || node.coord.equals(edge.coords[edge.coords.length-1]))
								throw new TopoValidationException("Isolated node ID "+node.id+" lies on edge ID "+edge.id);
						}
					}
					// isolated node must be on the iso node list of its face
					face = getFace(node.containFace);
					int listed = 0;
					for( k=0; k < face.islandNodes.length; k++ )
						if(node.id == face.islandNodes[k]){
							listed = 1;
							break;
						}
					if(listed != 1)
						throw new TopoValidationException("Isolated node ID "+node.id+" is not on iso node list of face "+face.id);
				}
				else if(isWholeTopologyLoaded || CompGeom.pointInMBR(node.coord, editWindow)){
					edge = getEdge( node.startEdge );
					// start edge must begin (positive ID) or end (negative ID) at this node
					if((node.startEdge > 0 && edge.originNode != node.id) || (node.startEdge < 0 && edge.endNode != node.id)) {
						throw new TopoValidationException("Start edge ID "+node.startEdge+
										" of node ID "+node.id+" has wrong sense");
					}
	
					// Star order needs at least three edges to mean anything.
					starArr = getNodeStar(node.id);
	
					// logical order of the node star must match the geometric order of the edges around the node
					if( starArr.length > 2 ) {
						// The node is the apex of the sector in starPts.
						starPts[1].x = node.coord.x;
						starPts[1].y = node.coord.y;
						Edge edge1 = getEdge(starArr[0]);
						Edge edge2 = getEdge(starArr[1]);
						for( l=1; l < starArr.length-1; l++ ) {
							Edge edgePrev = edge1;
							edge1 = edge2;
							edge2 = getEdge(starArr[l+1]);
							// For an outgoing edge (positive ID) the coordinate next to the node
							// is coords[1]; for an incoming edge it is the second-to-last
							// coordinate.
							if( starArr[l-1] > 0 ) {
								starPts[0].x = edgePrev.coords[1].x;
								starPts[0].y = edgePrev.coords[1].y;
							}
							else {
								starPts[0].x = edgePrev.coords[edgePrev.coords.length-2].x;
								starPts[0].y = edgePrev.coords[edgePrev.coords.length-2].y;
							}
							if( starArr[l+1] > 0 ) {
								starPts[2].x = edge2.coords[1].x;
								starPts[2].y = edge2.coords[1].y;
							}
							else {
								starPts[2].x = edge2.coords[edge2.coords.length-2].x;
								starPts[2].y = edge2.coords[edge2.coords.length-2].y;
							}
	
							// The middle edge of each consecutive triple must leave the node
							// within the sector spanned by its neighbours.
							if( ! CompGeom.inSector( (starArr[l] > 0 ? edge1.coords[1]:edge1.coords[edge1.coords.length-2]), starPts ) ){
								throw new TopoValidationException("Logical ordering of node star at node "+node.id+
														" does not match geometric ordering");
							}
						}
					}
				}
			}
			// Set only after every edge and node check passed.
			isValid1 = true;
		}
		return true;
	}

	/**
	   Finds the face of the cache that contains the given point.
     @param pt Point to be tested
     @return
     <ul>
     <li>0  : the point lies on an edge or an isolated node, or outside the loaded area
     <li>-1 : inside the universe face
     <li>positive value : ID of the containing face
     </ul>
    */
	public int getContainingFace(Point2DD pt)
		throws TopoEntityNotFoundException, SQLException, Exception {

		if( !isWholeTopologyLoaded && !isWindowLoaded )
			return 0;

		Edge edge;
		Iterator edgeIt, faceIt;
		Face face;
		Node node;
		int i;

		// tree-traversal
		double[][] MBR = null;
		ArrayList rTreeSearch = null;

		// The search box is the degenerate MBR of the point itself.
		if( areEdgesIndexed || areFacesIndexed ) {
			MBR = new double[][]{{pt.x, pt.x}, {pt.y, pt.y}};
			rTreeSearch = new ArrayList(8);
		}

		if( areEdgesIndexed ){
			edgeRTree.search(MBR, rTreeSearch);
			edgeIt = rTreeSearch.iterator();
		}
		else
			edgeIt = getEdgeIterator();

		// a point on an edge is not inside any face
		while( edgeIt.hasNext() ){

			edge = (Edge) edgeIt.next();

			// Each vertex but the last and every segment are tested; the last vertex is tested
			// after the loop.
			for( i=0; i < edge.coords.length-1; i++ ) {
				if ( pt.equals(edge.coords[i]) ||
					CompGeom.onLine(pt, edge.coords[i], edge.coords[i+1]))
						return 0;
			}
			if ( pt.equals(edge.coords[edge.coords.length-1]) )
				return 0;
		}

		if( areFacesIndexed ) {
			rTreeSearch.clear();
			faceRTree.search( MBR, rTreeSearch );

			// the universe face is not in the face RTree
			reuseInt.i = -1;
			// reuseInt serves only as a lookup key; it must never be inserted into a map, since
			// its value changes.
			if( faceHashMap.containsKey(reuseInt) ) {
				rTreeSearch.add( getFace(-1) );
			}
			faceIt = rTreeSearch.iterator();
		}
		else
			faceIt = getFaceIterator();

		while( faceIt.hasNext() ) {

			face = (Face) faceIt.next();

			for( i=0; i < face.islandNodes.length; i++ ) {

				// island nodes not in the cache are skipped
				try {
					// Island nodes outside the cache cannot be compared and are not treated as a
					// hit.
					node = getNode( face.islandNodes[i] );
				}
				catch ( TopoEntityNotFoundException e ) {
					continue;
				}

				if( pt.equals(node.coord) )
					return 0;
			}

			// The universe face is never tested geometrically; it is the fallback result below.
			if( face.id != -1 ) {
				if( pointInFace(pt, face, false) ) {
					return face.id;
				}
			}
		}

		// default case
		if( isWholeTopologyLoaded )
			return -1;
		else if( isWindowLoaded && !(pt.x < editWindow[0].x) && !(pt.y < editWindow[0].y) &&
				!( pt.x > editWindow[1].x ) && !( pt.y > editWindow[1].y ) )
			return -1;
		else
			return 0;
	}

	/**
	 Get the number of edges in the star.
	 This count includes selfloops and they are counted twice.
     @param nodeId ID of the node
     @return number of edges in the node star
     @throws oracle.spatial.topo.TopoEntityNotFoundException
	 */
	public int getNodeStarCount(int nodeId) throws TopoEntityNotFoundException {
		Node node = getNode(nodeId);
		int count = 0;
		// A start edge of 0 means the node is isolated and has an empty star.
		int entity = node.startEdge;
		if (entity == 0) return 0;

		Edge edge;
		int origEntity = entity;
		do {
			count++;
			edge = getEdge(entity);
			// From an outgoing edge (positive ID) the star continues through nextEdgeR, from an
			// incoming one through nextEdgeL. The walk ends only when it returns to the start
			// edge; a self-loop is met once as each sign.
			entity = (entity > 0 ? edge.nextEdgeR : edge.nextEdgeL);
		} while (entity != origEntity);

		return count;
	}

	/**
	 Get ordered array of edge IDs in the node star.
	 This star includes selfloops and they appear twice.
    @param nodeId ID of the node
    @return edges in node star
    @throws oracle.spatial.topo.TopoEntityNotFoundException
	 */
	public int[] getNodeStar(int nodeId) throws TopoEntityNotFoundException {
		Node node = getNode(nodeId);
		int count = 0;
		int entity = node.startEdge;
		if (entity == 0) return new int[0];

		Edge edge;
		int origEntity = entity;
		// The first pass only counts, so the array can be sized exactly; the second pass repeats
		// the same walk and fills it.
		do {
			count++;
			edge = getEdge(entity);
			entity = (entity > 0 ? edge.nextEdgeR : edge.nextEdgeL);
		} while (entity != origEntity);

		int[] starEdges = new int[count];
		count = 0;
		entity = origEntity;
		do {
			edge = getEdge(entity);
			starEdges[count++] = entity;
			entity = (entity > 0 ? edge.nextEdgeR : edge.nextEdgeL);
		} while (entity != origEntity);

		return starEdges;
	}

	/**
	   Get ordered array of face IDs for faces along the star of the given node.
	   For an isolated node the array holds only its containing face.
     @param nodeId ID of the node
     @return integer array of faces in node star
     @throws oracle.spatial.topo.TopoEntityNotFoundException
    */
	public int[] getNodeFaceStar(int nodeId) throws TopoEntityNotFoundException, SQLException {
		Node node = getNode(nodeId);
		int count = 0;
		int entity = node.startEdge;
		// An isolated node has no edges, so its only face is the one containing it.
		if (entity == 0) return new int[]{node.containFace};

		Edge edge;
		int origEntity = entity;

		do {
			count++;
			edge = getEdge(entity);
			entity = (entity > 0 ? edge.nextEdgeR : edge.nextEdgeL);
		} while (entity != origEntity);

		int[] faces = new int[count];
		count = 0;
		entity = origEntity;
		do {
			edge = getEdge(entity);
			// Each entry is the face on the right of an outgoing edge or on the left of an
			// incoming one, in star order.
			faces[count++] = (entity > 0 ? edge.boundedFaceR : edge.boundedFaceL);
			entity = (entity > 0 ? edge.nextEdgeR : edge.nextEdgeL);
		} while (entity != origEntity);

		return faces;
	}

	/**
	 * Creates a new Edge object in TopoMap with an ID from the edge sequence
	 * @return New Edge object ID
	 * @throws SQLException if the ID could not be obtained
	 */
	private int newEdgeID() throws SQLException {
		ResultSet rs = null;
		try {
			// The statement is prepared on first use and then reused.
			if(pstmt_newEdgeID == null){
				pstmt_newEdgeID = conn.prepareStatement(sqlGetEdgeSeqString);
			}

			rs = pstmt_newEdgeID.executeQuery();
			rs.next();
			int retVal = rs.getInt(1);
			Edge newObj = new Edge(retVal);
			// The new ID is cached at once as an empty entity; a fresh Int is used as key, never
			// reuseInt.
			edgeHashMap.put(new Int(retVal), newObj);
			return retVal;
		} finally {
			if(rs!=null) rs.close();
		}
	}

	/**
	 * Creates a new Face object in TopoMap with an ID from the face sequence
	 * @return New Face object ID
	 * @throws SQLException if the ID could not be obtained
	 */
	private int newFaceID() throws SQLException {
		ResultSet rs = null;
		try {
			if(pstmt_newFaceID == null){
				pstmt_newFaceID = conn.prepareStatement(sqlGetFaceSeqString);
			}
			rs = pstmt_newFaceID.executeQuery();
			rs.next();
			int retVal = rs.getInt(1);
			Face newObj = new Face(retVal);
			// Same as for edges: the new face is cached under a fresh Int key.
			faceHashMap.put(new Int(retVal), newObj);
			return retVal;
		} finally {
			if(rs!=null) rs.close();
		}
	}

	/**
	 * Creates a new Node object in TopoMap with an ID from the node sequence
	 * @return New Node object ID
	 * @throws SQLException if the ID could not be obtained
	 */
	private int newNodeID() throws SQLException {
		ResultSet rs = null;
		try {
			if(pstmt_newNodeID == null){
				pstmt_newNodeID = conn.prepareStatement(sqlGetNodeSeqString);
			}
			rs = pstmt_newNodeID.executeQuery();
			rs.next();
			int retVal = rs.getInt(1);
			Node newObj = new Node(retVal);
			// Same as for edges: the new node is cached under a fresh Int key.
			nodeHashMap.put(new Int(retVal), newObj);
			return retVal;
		} finally {
			if(rs!=null) rs.close();
		}
	}


	/**
	   Adds to the set and marks the cache as not validated.
	*/
	private void listAdd( HashSet hs, Object idVal ) {
		// Any addition invalidates both levels, so validateCache must be run again.
		isValid0 = false;
		isValid1 = false;
		hs.add( idVal );
	}

	/**
	   Loads an edge from DB to cache.
	   Fails if it is not found in the DB or is already loaded to the cache.
	   @param entityId ID of edge to be loaded; its sign is ignored
	   @return the loaded edge
	   @throws SQLException
	   @throws InvalidTopoOperationException
	   @throws TopoEntityNotFoundException
	*/
	public Edge loadEdge(int entityId)
		throws TopoEntityNotFoundException, InvalidTopoOperationException, SQLException {

			ResultSet rs = null;
			Edge eobj;

			// Edge IDs are signed by direction elsewhere; here -5 and 5 load the same edge.
			entityId = Math.abs( entityId ); //don't care about sign
			reuseInt.i = entityId;

			// Loading an already cached edge is an error, so the cached object is never replaced.
			if(edgeHashMap.get(reuseInt) != null)
				throw new InvalidTopoOperationException("Attempt to load Edge ID "+entityId+" which is already cached");

			try {
				// Slot 29 of the statement array is reserved for this query and prepared on first
				// use.
				if(pstmt[29] == null)
					pstmt[29] = conn.prepareStatement(sqlLoadEdgePrepString);

				pstmt[29].setInt(1, entityId);
				rs = pstmt[29].executeQuery();
				if( rs.next() )
					eobj = loadEdgeFromRS(rs, entityId);
				else
					throw new TopoEntityNotFoundException("Edge ID "+entityId+" not found in DB table");

				return eobj;
			} finally  {
				if(rs!=null) rs.close();
			}
	}

	/**
	   Loads an edge from DB using the locking query.
	   @param entityId  ID of edge to be loaded; its sign is ignored
	   @return the loaded edge
	   @throws SQLException
	   @throws TopoEntityNotFoundException
	*/
	private Edge loadEdgeLocked(int entityId)
		throws TopoEntityNotFoundException, SQLException {

			ResultSet rs = null;
			Edge eobj;

			// Unlike loadEdge, this method does not check whether the edge is already cached.
			entityId = Math.abs( entityId ); //don't care about sign of Edge ID

			try {
				// Slot 30 of the statement array holds the locking query and is prepared on first
				// use.
				if(pstmt[30] == null)
					pstmt[30] = conn.prepareStatement(sqlLoadEdgeLockString);

				pstmt[30].setInt(1, entityId);
				rs = pstmt[30].executeQuery();
				if( rs.next() )  {
					eobj = loadEdgeFromRS( rs, entityId );
				}
				else
					throw new TopoEntityNotFoundException("Edge ID "+entityId+" not found in DB table");

				return eobj;

			} finally  {
				if(rs!=null) rs.close();
			}
	}
}
