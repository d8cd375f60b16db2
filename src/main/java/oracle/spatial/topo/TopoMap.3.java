package oracle.spatial.topo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import oracle.jdbc.driver.OraclePreparedStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;

// This class abstracts a topology
// Public methods have to handle locally cached data (topology in memory) and database data.

public class TopoMap {

    // Integer key for the entity hash maps
    class Int {
	int i;

	Int(int value) { i = value; }

	Int() { i = 0; }

	public int hashCode() { return i; }

	public boolean equals(Object o) {
	    if (((Int)o).i == i) { return true; }
	    return false;
	}
    }

    // Reusable key for hash map lookups
    Int reuseInt = new Int(); 

    String topologyName;

    // Transaction ID passed to the topology metadata update
    private int topoTxID = 0;

    // Connection to the database
    protected Connection conn;

    // For database operations ...

    private PreparedStatement pstmt[] = new PreparedStatement[34];

    private int srid; // The srid for this topology

    // SQL strings for the prepared statements
    private String sqlInsertEdgePrepString;
    private String sqlInsertNodePrepString;
    private String sqlInsertFacePrepString;
    private String sqlUpdateEdgePrepString;
    private String sqlUpdateNodePrepString;
    private String sqlUpdateFacePrepString;
    private String sqlUpdateUniversePrepString;
    private String sqlDeleteEdgePartString;
    private String sqlDeleteNodePartString;
    private String sqlDeleteFacePartString;
    private String sqlGetNearestEdgePrepString;
    private String sqlGetNearestNodePrepString;

    // Cached entities keyed by ID
    private HashMap edgeHashMap;
    private HashMap nodeHashMap;
    private HashMap faceHashMap;

    // Pending changes, additions and deletions
    private HashSet edgeChangedList;
    private HashSet edgeAddedList;
    private HashSet edgeDeletedList;
    private HashSet nodeChangedList;
    private HashSet nodeAddedList;
    private HashSet nodeDeletedList;
    private HashSet faceChangedList;
    private HashSet faceAddedList;
    private HashSet faceDeletedList;

    // Boolean state flags for the object

    private boolean isEditable = false;
    private boolean isWholeTopologyLoaded = false;
    private boolean isWindowLoaded = false;
    private boolean isUniverseLocked = false;
    private boolean isValid0 = false;
    private boolean areEdgesIndexed = false;
    private boolean areFacesIndexed = false;
    private boolean isUpdated = false;

    // R-Trees for edges and faces
    private RTree edgeRTree, faceRTree;



    /**
     * Pushes every pending deletion, addition and change to the database without committing.
     * Deletes run first, then inserts, then updates, and each batch is flushed before the next
     * statement starts, so rows reach the database in that order. On any failure the whole cache
     * and its pending lists are discarded by rollbackDB and the exception is rethrown.
     */
    public void updateTopology() throws SQLException, TopoEntityNotFoundException, TopoValidationException, Exception {
	if (!isValid0) { validateCache(0); }

	CallableStatement cstmt = null;

	try {

	    // DO DELETES FIRST
	    // Update sdo_topo_edge$
    
	    if (pstmt[12] == null) {
		// With an execute batch of 30, executeUpdate only queues rows and sends them 30 at a time;
		// the sendBatch after each loop flushes the remainder, so without it fewer than 30 pending
		// rows would never be sent.
		pstmt[12] = conn.prepareStatement(sqlDeleteEdgePartString + " ?");
		((OraclePreparedStatement)pstmt[12]).setExecuteBatch(30);
	    }
	    Iterator it = edgeDeletedList.iterator();
	    while(it.hasNext()) {
		pstmt[12].setInt(1,((Edge)it.next()).id);
		pstmt[12].executeUpdate();
	    }
	    if (pstmt[12] != null) { ((OraclePreparedStatement)pstmt[12]).sendBatch(); }
	    
	    // Update sdo_topo_node$
	    
	    if (pstmt[13] == null) {
		pstmt[13] = conn.prepareStatement(sqlDeleteNodePartString + " ?");
		((OraclePreparedStatement)pstmt[13]).setExecuteBatch(30);
	    }
	    it = nodeDeletedList.iterator();
	    while(it.hasNext()) {
		pstmt[13].setInt(1,((Node)it.next()).id);
		pstmt[13].executeUpdate();
	    }
	    if (pstmt[13] != null) { ((OraclePreparedStatement)pstmt[13]).sendBatch(); }
	    
	    // Update sdo_topo_face$
	    
	    if (pstmt[14] == null) {
		pstmt[14] = conn.prepareStatement(sqlDeleteFacePartString + " ?");
		((OraclePreparedStatement)pstmt[14]).setExecuteBatch(30);
	    }
	    it = faceDeletedList.iterator();
	    while(it.hasNext()) {
		pstmt[14].setInt(1,((Face)it.next()).id);
		pstmt[14].executeUpdate();
	    }
	    if (pstmt[14] != null) { ((OraclePreparedStatement)pstmt[14]).sendBatch(); }
	    
	    // NEXT DO INSERTS
	    // Update sdo_topo_edge$
    
	    if (pstmt[15] == null) {
		pstmt[15] = conn.prepareStatement(sqlInsertEdgePrepString);
		((OraclePreparedStatement)pstmt[15]).setExecuteBatch(30);
	    }
	    for(Edge e : (HashSet<Edge>)edgeAddedList) {
		// Coordinates are interleaved as x,y pairs; three points become six doubles, x0 y0 x1 y1
		// x2 y2.
		double[] buf = new double[2*e.coords.length];
		for (int i=0;i<e.coords.length;i++) { buf[2*i] = e.coords[i].x;
		    buf[2*i+1] = e.coords[i].y; }
		// 2002 = 2D line string
		STRUCT st = JGeometry.store(new JGeometry(2002, srid, 
							  new int[]{1,2,1}, buf), conn);
		
		pstmt[15].setInt(1,e.id);
		pstmt[15].setInt(2,e.originNode);
		pstmt[15].setInt(3,e.endNode);
		pstmt[15].setInt(4,e.nextEdgeL);
		pstmt[15].setInt(5,e.prevEdgeL);
		pstmt[15].setInt(6,e.nextEdgeR);
		pstmt[15].setInt(7,e.prevEdgeR);
		pstmt[15].setInt(8,e.boundedFaceL);
		pstmt[15].setInt(9,e.boundedFaceR);
		pstmt[15].setObject(10,st);
		
		pstmt[15].executeUpdate();
	    }
	    if (pstmt[15] != null) { ((OraclePreparedStatement)pstmt[15]).sendBatch(); }
	    
	    // Update sdo_topo_node$
	    
	    if (pstmt[16] == null) {
		pstmt[16] = conn.prepareStatement(sqlInsertNodePrepString);
		((OraclePreparedStatement)pstmt[16]).setExecuteBatch(30);
	    }
	    for(Node n : (HashSet<Node>)nodeAddedList) {
		STRUCT st = JGeometry.store(new JGeometry(n.coord.x,n.coord.y,srid), conn);
		
		pstmt[16].setInt(1,n.id);
		pstmt[16].setInt(2,n.startEdge);
		pstmt[16].setInt(3,n.containFace);
		pstmt[16].setObject(4,st);
		
		pstmt[16].executeUpdate();
	    }
	    if (pstmt[16] != null) { ((OraclePreparedStatement)pstmt[16]).sendBatch(); }
	    
	    // Update sdo_topo_face$
	    
	    if (pstmt[17] == null) {
		pstmt[17] = conn.prepareStatement(sqlInsertFacePrepString);
		((OraclePreparedStatement)pstmt[17]).setExecuteBatch(30);
	    }
	    // One descriptor serves both the face inserts and the face updates below.
	    ArrayDescriptor ad = ArrayDescriptor.createDescriptor("MDSYS.SDO_LIST_TYPE",conn);
	    for(Face f : (HashSet<Face>)faceAddedList) {
		pstmt[17].setInt(1,f.id);
		pstmt[17].setInt(2,f.boundaryEdge);
		ARRAY a = new ARRAY(ad,conn,f.islandEdges);
		pstmt[17].setArray(3,a);
		ARRAY b = new ARRAY(ad,conn,f.islandNodes);
		pstmt[17].setArray(4,b);
		// mbr[0] is passed as the minimum corner and mbr[1] as the maximum corner of the
		// rectangle.
		STRUCT st = JGeometry.store(new JGeometry(f.mbr[0].x,f.mbr[0].y,f.mbr[1].x,f.mbr[1].y,srid), conn);
		pstmt[17].setObject(5,st);
		pstmt[17].executeUpdate();
	    }
	    if (pstmt[17] != null) { ((OraclePreparedStatement)pstmt[17]).sendBatch(); }

	    // FINALLY DO UPDATES
	    // Update sdo_topo_edge$
    
	    if (pstmt[18] == null) {
		pstmt[18] = conn.prepareStatement(sqlUpdateEdgePrepString);
		((OraclePreparedStatement)pstmt[18]).setExecuteBatch(30);
	    }
	    for(Edge e : (HashSet<Edge>)edgeChangedList) {
		double[] buf = new double[2*e.coords.length];
		for (int i=0;i<e.coords.length;i++) { buf[2*i] = e.coords[i].x;
		    buf[2*i+1] = e.coords[i].y; }
		STRUCT st = JGeometry.store(new JGeometry(2002, srid, 
							  new int[]{1,2,1}, buf), conn);
		
		// The edge ID binds to placeholder 10, after the nine column values, so the update
		// placeholders are numbered differently from the insert.
		pstmt[18].setInt(10,e.id);
		pstmt[18].setInt(1,e.originNode);
		pstmt[18].setInt(2,e.endNode);
		pstmt[18].setInt(3,e.nextEdgeL);
		pstmt[18].setInt(4,e.prevEdgeL);
		pstmt[18].setInt(5,e.nextEdgeR);
		pstmt[18].setInt(6,e.prevEdgeR);
		pstmt[18].setInt(7,e.boundedFaceL);
		pstmt[18].setInt(8,e.boundedFaceR);
		pstmt[18].setObject(9,st);
		
		pstmt[18].executeUpdate();
	    }
	    if (pstmt[18] != null) { ((OraclePreparedStatement)pstmt[18]).sendBatch(); }
	    
	    // Update sdo_topo_node$
	    
	    if (pstmt[19] == null) {
		pstmt[19] = conn.prepareStatement(sqlUpdateNodePrepString);
		((OraclePreparedStatement)pstmt[19]).setExecuteBatch(30);
	    }
	    for(Node n : (HashSet<Node>)nodeChangedList) {
		STRUCT st = JGeometry.store(new JGeometry(n.coord.x,n.coord.y,srid), conn);
		
		// The node ID binds to the last placeholder, 4.
		pstmt[19].setInt(4,n.id);
		pstmt[19].setInt(1,n.startEdge);
		pstmt[19].setInt(2,n.containFace);
		pstmt[19].setObject(3,st);
		
		pstmt[19].executeUpdate();
	    }
	    if (pstmt[19] != null) { ((OraclePreparedStatement)pstmt[19]).sendBatch(); }
	    
	    // Update sdo_topo_face$ (universe face handled separately below)
	    
	    if (pstmt[20] == null) {
		pstmt[20] = conn.prepareStatement(sqlUpdateFacePrepString);
		((OraclePreparedStatement)pstmt[20]).setExecuteBatch(30);
	    }
	    for(Face f : (HashSet<Face>)faceChangedList) {
		// The universe face is skipped here; only its island lists are written, by the statement
		// below.
		if (f.id != -1) {
		    pstmt[20].setInt(5,f.id);
		    pstmt[20].setInt(1,f.boundaryEdge);
		    ARRAY a = new ARRAY(ad,conn,f.islandEdges);
		    pstmt[20].setArray(2,a);
		    ARRAY b = new ARRAY(ad,conn,f.islandNodes);
		    pstmt[20].setArray(3,b);
		    STRUCT st = JGeometry.store(new JGeometry(f.mbr[0].x,f.mbr[0].y,f.mbr[1].x,f.mbr[1].y,srid), conn);
		    pstmt[20].setObject(4,st);
		    pstmt[20].executeUpdate();
		}
	    }
	    if (pstmt[20] != null) { ((OraclePreparedStatement)pstmt[20]).sendBatch(); }

	    // Loads the universe face on demand if it is not cached; a load failure ends up in the
	    // rollback below.
	    Face f = getFace(-1);
	    if (faceChangedList.contains(f)) {
		if (pstmt[21] == null) {
		    // Not batched, so it executes immediately.
		    pstmt[21] = conn.prepareStatement(sqlUpdateUniversePrepString);
		}
		ARRAY a = new ARRAY(ad,conn,f.islandEdges);
		pstmt[21].setArray(1,a);
		ARRAY b = new ARRAY(ad,conn,f.islandNodes);
		pstmt[21].setArray(2,b);
		pstmt[21].executeUpdate();
	    }
	    
	    // Update the topology metadata for this transaction
	    cstmt = conn.prepareCall("{call mdsys.sdo_topo_metadata.updateTopology(?,?)}");
	    cstmt.setString(1,topologyName);
	    cstmt.setInt(2,topoTxID);
	    cstmt.execute();
	    
	    // Clean out the change/addition/deletion lists.

	    edgeChangedList.clear();
	    edgeDeletedList.clear();
	    edgeAddedList.clear();

	    nodeChangedList.clear();
	    nodeDeletedList.clear();
	    nodeAddedList.clear();

	    faceChangedList.clear();
	    faceDeletedList.clear();
	    faceAddedList.clear();

	    isUpdated = true;
	} catch (Exception ex) {
	    rollbackDB();
	    throw ex;
	} finally {
	    if (cstmt != null) { cstmt.close(); }
	}

    }

    // Method to insert data in the cache into the database

    public void commitDB() throws SQLException, TopoEntityNotFoundException, TopoValidationException, Exception {
	// Flags and the transaction ID are reset only after all pending changes were written; commit
	// comes last.
	updateTopology();
	isEditable = false;
	isUniverseLocked = false;
	isUpdated = false;
	topoTxID = 0;
	conn.commit();
    }
    public void rollbackDB() throws SQLException {
	try {
	    isUpdated = false;
	    // An InvalidTopoOperationException from clearCache is swallowed; the connection rollback
	    // then still runs.
	    clearCache(); 
	    isEditable = false;
	    isUniverseLocked = false;
	    conn.rollback();
	} catch (InvalidTopoOperationException ex) { }
    }


    public boolean searchEdgeRTree(double[][] window, ArrayList resultList) {
	if (areEdgesIndexed) { return edgeRTree.search(window, resultList); }
	return false;
    }

    public boolean searchFaceRTree(double[][] window, ArrayList resultList) {
	if (areFacesIndexed) { return faceRTree.search(window, resultList); }
	return false;
    }

    // Get routines

    public Edge getEdge(int id) throws TopoEntityNotFoundException {
	// ID 0 means no edge and yields null. The sign of an edge ID only selects a direction, so
	// lookup uses its absolute value.
	if (id == 0) { return null; }
	int abs = Math.abs(id);
	// The shared key is overwritten on every lookup, so it must never be stored in a map; getFace
	// puts a new Int instead.
	reuseInt.i = abs; 
	Edge ret = (Edge)edgeHashMap.get(reuseInt);
	if (ret == null) { throw new TopoEntityNotFoundException("Edge ID "+abs+" not found in cache"); }
	return ret;
    }

    public Node getNode(int id) throws TopoEntityNotFoundException {
	if (id == 0) { return null; }
	reuseInt.i = id;
	Node ret = (Node)nodeHashMap.get(reuseInt);
	if (ret == null) { throw new TopoEntityNotFoundException("Node ID "+id+" not found in cache"); }
	return ret;
    }

    public Face getFace(int id) throws TopoEntityNotFoundException {
	if (id == 0) { return null; }
	reuseInt.i = id; 
	Face ret = (Face)faceHashMap.get(reuseInt);
	if (ret == null) { 
	    if (id != -1) {
		throw new TopoEntityNotFoundException("Face ID "+id+" not found in cache"); 
	    } else {
		try {
		    // Only the universe face is loaded on demand; any other missing face is an error.
		    ret = loadFace(id); // try loading it.
		} catch (Exception ex) { throw new TopoEntityNotFoundException("Unable to load universe face"); }
		faceHashMap.put(new Int(id),ret);
	    }
	}
	return ret;
    }

    // This gets the edges on the boundary of the face.
    // Options:
    // 0 = external boundary only, no island edges
    // 1 = external boundary and island boundaries
    // 2 = include all edges, even if R = L
    // For input face = universe (-1), option 0 is not allowed and the whole
    // topology has to be loaded.

    public int[] getFaceBoundary(int fid, int option) throws TopoEntityNotFoundException, TopoDataException {
	if ((option < 0) || (option > 2)) { throw new TopoDataException("Invalid option "+option+". Only 0, 1, or 2 allowed"); }
	if (fid == -1) { 
	    if (option == 0) { throw new TopoDataException("Universe has no external boundary as requested"); }
	    if (!isWholeTopologyLoaded) { throw new TopoDataException("Cannot get boundary of universe unless whole topology is loaded"); }
	}
	Face f = getFace(fid);
	ArrayList retl = new ArrayList(20); int nexte = 0;
	// Index -1 walks the external boundary and 0 and up walk the island rings; the universe has no
	// external ring, so it starts at its islands.
	for (int j = -1; j < f.islandEdges.length; j++) {
	    if ((fid == -1) && (j == -1)) { continue; }
	    else { 
		if ((j > -1) && (option == 0)) { break; }
		// The ring is closed when the walk comes back to the signed edge ID it started from.
		int fs = nexte = (j == -1) ? f.boundaryEdge : f.islandEdges[j];
		do {
		    Edge e = getEdge(nexte);
		    // Edges with the same face on both sides are left out unless option 2 asks for them;
		    // contains keeps an edge met twice from being listed twice.
		    if ((option == 2) || (e.boundedFaceL != e.boundedFaceR)) {
			if (!retl.contains(e)) { retl.add(e); }
		    }
		    // A positive ID walks the left side of the edge and a negative one walks the right
		    // side.
		    nexte = (nexte > 0) ? e.nextEdgeL : e.nextEdgeR;
		} while (nexte != fs);
	    }
	}
	int[] ret = new int[retl.size()];
	// Returns the cached edge IDs, not the signed IDs used for the walk.
	for (int i=0; i< retl.size(); i++) { ret[i] = ((Edge)retl.get(i)).id; }
	return ret;
    }

    // Given a point, this queries the database for the nearest edge.
    // Returns 0 if none is found.

    public int getNearestEdge(Point2DD pt) throws SQLException, TopoEntityNotFoundException {
	ResultSet rs = null;
	try {
	    if (pstmt[22] == null) {
		pstmt[22] = conn.prepareStatement(sqlGetNearestEdgePrepString);
	    }
	    pstmt[22].setDouble(1,pt.x);
	    pstmt[22].setDouble(2,pt.y);
	    rs = pstmt[22].executeQuery();
	    // Only the first column of the first row is read.
	    if (rs.next()) { return rs.getInt(1); }
	    return 0;
	} finally {
	    if (rs != null) { rs.close(); }
	}
    }
    // Same using cache only.
    // Returns 0 if nothing is loaded or no edge is cached.

    public int getNearestEdgeInCache(Point2DD pt ) {

	if ((isWholeTopologyLoaded) || (isWindowLoaded)) {

	    Edge mine = null;
	    // A distance of 0 returns at once; an edge with fewer than two coordinates has no segment
	    // and is never chosen.
	    double dmin = 1e100;
	    // Look through cached edges.
	    Iterator it = getEdgeIterator();
	    while(it.hasNext()) {
		Edge e = (Edge)it.next();
		for (int i=0; i < e.coords.length-1; i++) {
		    double dist = CompGeom.distToLine(pt, e.coords[i], e.coords[i+1]);
		    if (dist == 0) { return e.id; }
		    if (dist < dmin) { dmin = dist; mine = e; }
		}
	    }

	    if (mine == null) { return 0; }
	    return mine.id;
	}
	return 0;
    }

    // Given a point, this queries the database for the nearest node.
    // Returns 0 if none is found.

    public int getNearestNode(Point2DD pt) throws SQLException, TopoEntityNotFoundException {
	ResultSet rs = null;
	try {
	    if (pstmt[23] == null) {
		pstmt[23] = conn.prepareStatement(sqlGetNearestNodePrepString);
	    }
	    pstmt[23].setDouble(1,pt.x);
	    pstmt[23].setDouble(2,pt.y);
	    rs = pstmt[23].executeQuery();
	    if (rs.next()) { return rs.getInt(1); }
	    return 0;
	} finally {
	    if (rs != null) { rs.close(); }
	}
    }
    // Same using cache only.
    // Returns 0 if nothing is loaded or no node is cached.

    public int getNearestNodeInCache(Point2DD pt) {

	if ((isWholeTopologyLoaded) || (isWindowLoaded)) {

	    Node mine = null;
	    double dmin = 1e100;
	    // Look through cached nodes (squared distances).
	    Iterator it = getNodeIterator();
	    while(it.hasNext()) {
		Node n = (Node)it.next();
		// Squared distances keep the same order as real distances, so no square root is needed.
		double dist = (pt.x-n.coord.x)*(pt.x-n.coord.x) + (pt.y-n.coord.y)*(pt.y-n.coord.y);
		if (dist == 0) { return n.id; }
		if (dist < dmin) { dmin = dist; mine = n; }
	    }

	    if (mine == null) { return 0; }
	    return mine.id;
	}
	return 0;
    }

    // Methods to look at ALL data fetched from DB currently cached in memory.

    public Iterator getEdgeIterator() { return edgeHashMap.values().iterator(); }

    public Iterator getNodeIterator() { return nodeHashMap.values().iterator(); }

    public Iterator getFaceIterator() { return faceHashMap.values().iterator(); }

    // Methods to get "change lists" of objects

    private ArrayList getEdgeModList(HashSet s) { 
	// Returns a new list of boxed IDs taken from the set at call time.
	ArrayList retval = new ArrayList(s.size()); 
	Iterator it = s.iterator();
	while(it.hasNext()) {
	    retval.add(new Integer(((Edge)it.next()).id));
	}
	return retval;
    }

    private ArrayList getNodeModList(HashSet s) { 
	ArrayList retval = new ArrayList(s.size()); 
	Iterator it = s.iterator();
	while(it.hasNext()) {
	    retval.add(new Integer(((Node)it.next()).id));
	}
	return retval;
    }

    private ArrayList getFaceModList(HashSet s) { 
	ArrayList retval = new ArrayList(s.size()); 
	Iterator it = s.iterator();
	while(it.hasNext()) {
	    retval.add(new Integer(((Face)it.next()).id));
	}
	return retval;
    }


    public ArrayList getEdgeChanges() { return getEdgeModList(edgeChangedList); }

    public ArrayList getNodeChanges() { return getNodeModList(nodeChangedList); }

    public ArrayList getFaceChanges() { return getFaceModList(faceChangedList); }

    public ArrayList getEdgeAdditions() { return getEdgeModList(edgeAddedList); }

    public ArrayList getNodeAdditions() { return getNodeModList(nodeAddedList); }

    public ArrayList getFaceAdditions() { return getFaceModList(faceAddedList); }

    public ArrayList getEdgeDeletions() { return getEdgeModList(edgeDeletedList); }

    public ArrayList getNodeDeletions() { return getNodeModList(nodeDeletedList); }

    public ArrayList getFaceDeletions() { return getFaceModList(faceDeletedList); }

    // Editing methods

    // Move an existing isolated node to a new location inside the face it
    // already belongs to. You cannot move to a different face.

    public void moveIsolatedNode(int nodeID, Point2DD newCoord) throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException, Exception {
	try {

	    if ((!isWindowLoaded) && (!isWholeTopologyLoaded)) { throw new InvalidTopoOperationException("Attempted move Iso node operation when there is no data loaded"); }
	    if (!isEditable) { throw new InvalidTopoOperationException("Attempted move Iso node operation on read-only data"); }

	    // First, is this a valid node id ?

	    Node n;
	    try {
		n = getNode(nodeID);
	    } catch (TopoEntityNotFoundException ex) { throw new InvalidTopoOperationException("Node ID passed to moveIsolatedNode does not exist in cache"); }

	    // Method fails if the coordinate does not change.

	    if (n.coord.equals(newCoord)) { throw new InvalidTopoOperationException("Moved Iso Node without a coordinate move"); }

	    // Find current face.
	    if (n.containFace == 0) { throw new InvalidTopoOperationException("Attempt to move an isolated node which is not isolated"); }
	    Face f = getFace(n.containFace);

	    // Check new coordinate for crossing an edge, being on top of an edge or a node or outside
	    // the face.
	    
	    if (!pointInFace(newCoord,getFace(n.containFace),false)) {
		throw new InvalidTopoOperationException("Attempt to move iso node outside its face or onto an existing node or edge");
	    }

	    // Compare against existing isolates of this face

	    Node n0;
	    for (int i=0; i < f.islandNodes.length; i++) {
		try {
		    n0 = getNode(f.islandNodes[i]);
		} catch (TopoEntityNotFoundException ex) { continue; }

		// Checking if new coord is identical to an existing isolated node.

		if ((n0.id != nodeID) && (newCoord.equals(n0.coord))) { 
		    throw new InvalidTopoOperationException("Attempt to move an isolated node on top of another isolated node");
		}
	    }

	    // The fields are copied, so the node keeps its own coordinate object rather than sharing
	    // newCoord.
	    n.coord.x = newCoord.x;
	    n.coord.y = newCoord.y;
	    // A node added in this transaction stays only in the added list, because its insert
	    // already writes the current coordinate.
	    if (!nodeAddedList.contains(n)) {
		listAdd(nodeChangedList,n);
	    }
	} catch (InvalidTopoOperationException ex) {
	    throw ex;
	} catch (Exception ex) {
	    rollbackDB();
	    throw ex;
	}
    }

}
