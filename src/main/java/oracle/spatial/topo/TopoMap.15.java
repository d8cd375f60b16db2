package oracle.spatial.topo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import oracle.spatial.geometry.JGeometry;
import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

/**
 * Caches the edges, nodes and faces of a topology in hash maps keyed by ID, filled from database
 * rows; each cached ID maps to one object.
 */
public class TopoMap {
    // mutable int key for the hash maps; reuseInt serves lookups without allocating
    class Int {
        int i;
        Int(int in) { i = in; }
        Int() { i = 0; }
        public int hashCode() { return i; }
        public boolean equals(Object o) {
            if (((Int)o).i == i) return true;
            else return false;
        }
    }
    /**
     * Only for lookups: it is overwritten before every get, so it must never be stored as a key or
     * later lookups would corrupt the map.
     */
    Int reuseInt = new Int();

    
    protected Connection conn;
    private Statement stmt;
    /**
     * Slots are prepared lazily on first use and then reused; 31 loads a node and 32 loads a face.
     */
    private PreparedStatement[] pstmt = new PreparedStatement[34];

    private String sqlLoadNodePrepString;
    private String sqlLoadFacePrepString, sqlLoadFacePartString;
    private String sqlLoadAllEdgesString, sqlLoadAllEdgesLockString;
    private String sqlLoadAllNodesString, sqlLoadAllNodesLockString;
    private String sqlLoadAllFacesString, sqlLoadAllFacesLockString;

    private HashMap edgeHashMap;    // key = Edge ID
    private HashMap nodeHashMap;    // key = Node ID                        
    private HashMap faceHashMap;    // key = Face ID      

    private boolean isUniverseLocked = false;

    private Edge loadEdgeFromRS(ResultSet rs, int id) throws SQLException {
        Edge e = new Edge(id);
        e.originNode = rs.getInt("start_node_id");
        e.endNode = rs.getInt("end_node_id");
        e.boundedFaceL = rs.getInt("left_face_id");
        e.boundedFaceR = rs.getInt("right_face_id");
        e.nextEdgeL = rs.getInt("next_left_edge_id");
        e.prevEdgeL = rs.getInt("prev_left_edge_id");
        e.nextEdgeR = rs.getInt("next_right_edge_id");
        e.prevEdgeR = rs.getInt("prev_right_edge_id");
	STRUCT geom = (STRUCT) rs.getObject("geometry");
        JGeometry sdo = JGeometry.load(geom);
        double[] coords = sdo.getOrdinatesArray();
        // Ordinates are read as x,y pairs, so 6 ordinates give 3 points; an odd trailing ordinate
        // is dropped.
        int n = coords.length/2;
        e.coords = new Point2DD[n];
        for(int i = 0; i < e.coords.length; i++) e.coords[i] = new Point2DD(coords[2*i], coords[2*i+1]);
	// A fresh key is needed here because reuseInt changes on the next lookup; an existing entry
	// with the same ID is replaced.
	edgeHashMap.put(new Int(id), e);
        return e;
    }

    private boolean loadAllEdges(boolean lockUniverse) throws SQLException { 
        ResultSet rs = null;
	boolean any = false;
        try {
	    rs = stmt.executeQuery(lockUniverse ? sqlLoadAllEdgesLockString : sqlLoadAllEdgesString);
	    while (rs.next()) {
		any = true;
		loadEdgeFromRS(rs, rs.getInt("edge_id"));
	    }
        } finally {
            if (rs != null) rs.close();
        }
	return any;
    }


    public Node loadNode(int id) throws TopoEntityNotFoundException, SQLException, InvalidTopoOperationException {
	reuseInt.i = id;
        if (nodeHashMap.get(reuseInt) != null)
            throw new InvalidTopoOperationException(
                       "Attempt to load Node ID "+id+" which is already cached");        

        Node s = null;
        ResultSet rs = null;
        try {
            // Each call rebinds the ID on the shared statement, so concurrent calls on one TopoMap
            // would interfere.
            if (pstmt[31] == null) pstmt[31] = conn.prepareStatement(sqlLoadNodePrepString);
            pstmt[31].setInt(1, id);
            rs = pstmt[31].executeQuery();
            if (rs.next()) s = loadNodeFromRS(rs, id);
            else throw new TopoEntityNotFoundException("Node ID "+id+" not found in DB table");
        } finally {
            if (rs != null) rs.close();
        }       
        return s;
    }

    private Node loadNodeFromRS(ResultSet rs, int id) throws SQLException {
        Node s = new Node(id);
        s.startEdge = rs.getInt("edge_id");
        s.containFace = rs.getInt("face_id");
	STRUCT geom = (STRUCT) rs.getObject("geometry");
        JGeometry sdo = JGeometry.load(geom);  
        double[] coords = sdo.getPoint();  
        s.coord = new Point2DD(coords[0], coords[1]);
	nodeHashMap.put(new Int(id), s);
        return s;
    }

    private boolean loadAllNodes(boolean lockUniverse) throws SQLException { 
        ResultSet rs = null;
	boolean any = false;
        try {
	    rs = stmt.executeQuery(lockUniverse ? sqlLoadAllNodesLockString : sqlLoadAllNodesString);
	    while (rs.next()) {
		any = true;
		loadNodeFromRS(rs, rs.getInt("node_id"));
	    }
        } finally {
            if (rs != null) rs.close();
        }
	return any;
    }
   
    public Face loadFace (int id) throws TopoEntityNotFoundException, SQLException, InvalidTopoOperationException {
	reuseInt.i = id;
        if (faceHashMap.get(reuseInt) != null)
            throw new InvalidTopoOperationException(
                       "Attempt to load Face ID "+id+" which is already cached");  
                       
        Face f = null;
        ResultSet rs = null;
        try {
            if (pstmt[32] == null) pstmt[32] = conn.prepareStatement(sqlLoadFacePrepString);
            pstmt[32].setInt(1, id);
            rs = pstmt[32].executeQuery();
            if (rs.next()) f = loadFaceFromRS(rs, id);
            else throw new TopoEntityNotFoundException("Face ID "+id+" not found in DB table");
	    // f is non-null here because a missing row already threw; only face -1 may lack an MBR.
	    if (id != -1 && f.mbr == null) throw new TopoEntityNotFoundException("Non-universe face id "+id+" being loaded has a null MBR");
        } finally {
            if (rs != null) rs.close();
        }       
        return f;
    }

    private Face loadFaceFromRS (ResultSet rs, int id) throws SQLException {
        Face f = new Face(id);
        f.boundaryEdge = rs.getInt("boundary_edge_id");
        ARRAY a = (ARRAY) rs.getArray("island_edge_id_list");
        // Null ID lists become empty arrays so callers can loop without null checks.
        if (a == null) f.islandEdges = new int[0];
	else f.islandEdges = a.getIntArray();
	a = (ARRAY) rs.getArray("island_node_id_list");
        if (a == null) f.islandNodes = new int[0];
	else f.islandNodes = a.getIntArray();
	// Face -1 skips the MBR column, so its mbr is not set here.
	if (id != -1) {
	    STRUCT geom = (STRUCT) rs.getObject("mbr_geometry");
	    if (geom != null) {
		JGeometry sdo = JGeometry.load(geom);
		double[] coords = sdo.getOrdinatesArray();
		Point2DD[] mbr = new Point2DD[2];
		// The first four ordinates are taken as the two opposite corners of the MBR.
		mbr[0] = new Point2DD(coords[0], coords[1]);
		mbr[1] = new Point2DD(coords[2], coords[3]);
		f.mbr = mbr;
	    }
	}
	faceHashMap.put(new Int(id), f);
        return f;
    }

    private boolean loadAllFaces(boolean lockUniverse) throws SQLException { 
        ResultSet rs = null;
	boolean any = false;
        try {
	    rs = stmt.executeQuery(lockUniverse ? sqlLoadAllFacesLockString : sqlLoadAllFacesString);
	    while (rs.next()) {
		any = true;
		loadFaceFromRS(rs, rs.getInt("face_id"));
	    }
        } finally {
            if (rs != null) rs.close();
        }
	return any;
    }

    
    // should be called for every operation that will modify the external face
    private void lockUniverse() throws InvalidTopoOperationException, SQLException{
            ResultSet rs = null;
        try {
	  // The flag makes the row lock be requested once; it is set only after the query succeeds, so
	  // a failed attempt is retried next time.
	  if (!isUniverseLocked) {
            // NOWAIT makes a competing lock fail at once with ORA-00054 instead of blocking.
            rs = stmt.executeQuery(sqlLoadFacePartString + -1 + " for update" + " NOWAIT");
            isUniverseLocked = true;            
	  }
        } catch (SQLException sqlexc) {
            // ORA-00054: the external face is already locked by another transaction
               String s = sqlexc.getMessage();  
               if (s.indexOf("ORA-00054") != -1)  
               throw new InvalidTopoOperationException(" An edit operation tried to modify external face which is locked for another transaction");
               else
              throw new InvalidTopoOperationException(s);
        } finally {
            if (rs != null)
                rs.close();
        }
 
    }

    private int faceInto (Node v, Point2DD p, int[] e) throws TopoEntityNotFoundException, SQLException {
        Point2DD[] tmp = new Point2DD[3];
        // An isolated node has no edges, so e is zeroed and the face stored on the node is
        // returned.
        if (v.startEdge == 0) { e[0] = 0; e[1] = 0; return v.containFace; }
        e[0] = v.startEdge;
        Edge e0 = getEdge(e[0]);
        e[1] = (e[0] >0 ? e0.nextEdgeR : e0.nextEdgeL);
        // A node with one incident edge has no sector to test.
        if (e[0] == e[1]) return e0.boundedFaceL;
        Edge e1 = getEdge(e[1]);

        tmp[1] = v.coord;

        while (true) {
            // walk the edges around the node, testing the sector between two consecutive edges
            tmp[0] = (e[0] < 0 ? e0.coords[e0.coords.length - 2] : e0.coords[1]);
            tmp[2] = (e[1] < 0 ? e1.coords[e1.coords.length - 2] : e1.coords[1]);

            if (CompGeom.inSector(p, tmp)) return (e[0] < 0 ? e0.boundedFaceL : e0.boundedFaceR);

            e[0] = e[1];
            e0 = e1;
            e[1] = (e[0] >0 ? e0.nextEdgeR : e0.nextEdgeL);
            e1 = getEdge(e[1]);
            // After a full turn around the node with no sector matching, the face beside the start
            // edge is returned.
            if (e[0] == v.startEdge) return (e[0] < 0 ? e0.boundedFaceL : e0.boundedFaceR);
        }
    }

    private boolean pointInFace(Point2DD p, Face f, boolean onBoundary) 
                  throws TopoEntityNotFoundException, SQLException,Exception {
        int eid, efirst;
        boolean pin = false;
        if (f.id == -1) {
            if (onBoundary) return true;
	    // A point lies in face -1 only when no other face contains it.
	    if (getContainingFace(p) == -1) pin = true;
            return pin;
        }
        if (!CompGeom.pointInMBR(p, f.mbr)) return false;

	int maxRings;
	// With onBoundary only the outer ring is tested; island rings are skipped.
	if (onBoundary) maxRings = 0;
	else maxRings = f.islandEdges.length;

        for (int pass = -1; pass < maxRings; pass++) {
            eid = (pass < 0 ? f.boundaryEdge : f.islandEdges[pass]);
            efirst = eid;
            do {
	        Edge e = getEdge(eid);
                // pin is carried across all rings, so a point inside an island ring flips back to
                // outside.
                pin = CompGeom.incPointInPolygon(p, e.coords, pin);
                eid = (eid > 0 ? e.nextEdgeL : e.nextEdgeR);
            } while (eid != efirst);
        }
        return pin;
    }   

}
