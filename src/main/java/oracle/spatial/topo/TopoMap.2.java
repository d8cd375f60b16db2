package oracle.spatial.topo;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;
import oracle.sql.STRUCT;

/**
 * <code>TopoMap</code> holds in memory the topological map
 * for one topology (its _NODE$, _EDGE$ and _FACE$ tables).
 * The data loaded in this fashion can hold an entire topology,
 * or a window of it. Note that a topological map is an object
 * that reflects table data, and further it's not actively synchronized with database
 * changes.
 * The loaded data is kept in hash maps, e.g.:
 * -nodes  ( mapping Int --> Node )
 * -edges  ( mapping Int --> Edge )
 */
public class TopoMap {

    /**
     * A single mutable key is reused for every containsKey probe instead of allocating an Int each
     * time. Its value only holds until the next assignment, so it must never be kept as a stored
     * map key.
     */
    Int reuseInt = new Int();
    String topologyName;                       
    private int topoTxID = 0;
    protected Connection conn;                   // handle to the db connection
    private Statement stmt = null;              
    /**
     * Slots used by the window loader: the even index holds the locking form and the odd index the
     * read-only form. 0/1 are window edges, 2/3 window nodes, 4/5 the whole face table, 6/7 window
     * faces, 8/9 edges of one face, 10/11 nodes of one face. Each statement is prepared on first
     * use and then kept with the SQL it was first built from.
     */
    private PreparedStatement[] pstmt = new PreparedStatement[34]; // cached prepared statements
    
    /* The following strings are used to prepare the statements that
     * load the edges, nodes and faces of a window, either read-only
     * or locked
     */
    private String sqlLoadWindowEdgesPrepString;
    private String sqlLoadWindowNodesPrepString;
    private String sqlLoadWindowFacesPrepString;
    private String sqlLoadWindowEdgesLockString;
    private String sqlLoadWindowNodesLockString;
    private String sqlLoadWindowFacesLockString;
    private HashMap edgeHashMap;
    private HashMap nodeHashMap;  
    private boolean isEditable = false;

    /**
     * The area of the map that was loaded by loadWindow.
     */
    Point2DD[] editWindow;
      
    private boolean isWholeTopologyLoaded = false;
    private boolean isWindowLoaded = false;
    private boolean isUniverseLocked = false;    
    private boolean isValid0 = false;
    private boolean isValid1 = false;
    private boolean areEdgesIndexed = false;
    private boolean areFacesIndexed = false;
    private RTree edgeRTree;
    private RTree faceRTree;
    
    /**
     * Returns the boundary window (as an array of two Point2Ds)
     */
    public Point2DD[] getTopologyBounds() throws SQLException,
        InvalidTopoOperationException {

        // Bounds come from the extent of the _EDGE$ geometries, widened by the _NODE$ extent when
        // one exists. If edgeBoundary[0] is still null after both queries, an exception is thrown
        // instead of returning partial bounds.
        Point2DD[] edgeBoundary = new Point2DD[2];
        Point2DD[] nodeBoundary = new Point2DD[2];
        ResultSet rs = null;
        PreparedStatement extentStmt = null;

        try {
            /* Query tune to obtain the MBR */
            String tiSql =
                "select " + "sdo_tune.extent_of(?, 'GEOMETRY') " + "from dual";

            extentStmt = conn.prepareStatement(tiSql);
            extentStmt.setString(1, topologyName + "_EDGE$");
            rs = extentStmt.executeQuery();

            /*
             * The extent of the edge geometries gives the initial bounds.
             */
            if (rs.next()) {
                STRUCT st = (STRUCT)rs.getObject(1);

                if (st != null) {
                    JGeometry JGeoEdgeMBR = (JGeometry) JGeometry.load(st);
                                
                    // The MBR ordinates are read as lower-left x, y, then upper-right x, y. For
                    // example, [0, 0, 10, 5] gives (0,0) and (10,5).
                    double[] mbrArray = JGeoEdgeMBR.getOrdinatesArray();
                    edgeBoundary[0] = new Point2DD(mbrArray[0], mbrArray[1]);
                    edgeBoundary[1] = new Point2DD(mbrArray[2], mbrArray[3]);
                }
            }

            // The first result set is closed before the same statement is re-executed with the
            // node table name.
            if (rs != null) {
                rs.close();
                rs = null;
            }

            /* Query tune to correct MBR to include nodes */
            extentStmt.setString(1, topologyName + "_NODE$");
            rs = extentStmt.executeQuery();
            if (rs.next()) {
                STRUCT st = (STRUCT)rs.getObject(1);

                if (st != null) {
                    JGeometry JGeoEdgeMBR = JGeometry.load(st);

                    double[] mbrArray = JGeoEdgeMBR.getOrdinatesArray();
                    nodeBoundary[0] = new Point2DD(mbrArray[0], mbrArray[1]);
                    nodeBoundary[1] = new Point2DD(mbrArray[2], mbrArray[3]);

                    // The node extent is merged into edgeBoundary, which is the array returned.
                    // nodeBoundary itself is discarded.
                    CompGeom.augmentMBR(nodeBoundary, edgeBoundary);
                }
            }

            if (edgeBoundary[0] == null) {
                throw new InvalidTopoOperationException("Node and edge tables " +
                        "contain no data to determine bounds");
            }

            return edgeBoundary;

        } finally {
            // The nested finally closes the statement even if closing the result set throws.
            try {
                if (rs != null)
                    rs.close();
            } finally {
                if (extentStmt != null)
                    extentStmt.close();
            }
        }
    }        

    /**
     * Loads a window of the topology given an area of interest, locked if
     * isEditable is true, and generates spatial indexes for the objects in the
     * resulting map.
     */
    public boolean loadWindow(double xmin, double ymin, double xmax, double ymax, 
                              boolean isEditable) 
        throws SQLException, TopoEntityNotFoundException, 
               InvalidTopoOperationException, Exception {    
            // Delegates with spatial index creation switched on.
            return loadWindow(xmin, ymin, xmax, ymax, isEditable, true);
    }    
    /**
     * Loads a window of the topology given an area of interest. If 
     * createSpatialIndexFlag is true, generates spatial indexes for the objects in the
     * resulting map.
     */

    public boolean loadWindow(double xmin, double ymin, double xmax, double ymax, 
                              boolean isEditable, boolean createSpatialIndexFlag) 
        throws SQLException, TopoEntityNotFoundException, 
               InvalidTopoOperationException, Exception {       
        
        // Precondition: nothing has been loaded by this method or by loadTopology, otherwise the
        // else branch throws.
        if (!isWindowLoaded && !isWholeTopologyLoaded) {

            // A read-only load is refused while the previous load left the map editable. The locks
            // taken then last until commit or rollback.
            if (!isEditable && this.isEditable) {
                throw new InvalidTopoOperationException("A window cannot be loaded read-only " +
                                                        "until the current transaction is commited or rolled back");
            }

            this.clearCache();

            boolean edgesLoaded = false;
            boolean nodesLoaded = false;
            boolean facesLoaded = false;
            ResultSet rs = null;

            try {
                int i = isEditable ? 0 : 1;
                int j = 0;
            
                // Load the edges enclosed in the boundary window
                if (pstmt[i] == null) {
                    pstmt[i] = conn.prepareStatement(isEditable ? 
                                                     sqlLoadWindowEdgesLockString : sqlLoadWindowEdgesPrepString);
                }

                // Bind order xmin, ymin, xmax, ymax must match the placeholders of the window
                // query strings. The node and face queries below bind the same way.
                pstmt[i].setDouble(1, xmin);
                pstmt[i].setDouble(2, ymin);
                pstmt[i].setDouble(3, xmax);
                pstmt[i].setDouble(4, ymax);

                rs = pstmt[i].executeQuery();

                // For each selected record from the _EDGE$ table, load and save it
                while (rs.next()) {
                    edgesLoaded = true;
                    int edgeID = rs.getInt("edge_id");


                    // Load the edge
                    loadEdgeFromRS(rs, edgeID);
                }

                if (rs != null) {
                    rs.close();
                    rs = null;
                }

                /* To preserve topological consistency in the resulting window,
                 * do a traversal of the edges and load those that are 
                 * referenced but were not otherwise selected.
                 */

                if (isEditable) {
                    boolean universeLoaded = false;
                    Iterator it = getEdgeIterator();
                    IntArrayList idsToLoad = new IntArrayList(100);    
                    while (it.hasNext()) {
                        Edge oneEdge = (Edge)it.next();                    
                        // The universe face (id -1) is loaded at most once, and only if some
                        // window edge has it on its left or right.
                        if (!universeLoaded && (
                            oneEdge.boundedFaceL == -1 || oneEdge.boundedFaceR == -1)) {
                            loadFace(-1);
                            universeLoaded = true;
                        }
                    
                        // Edge references may be negative while the edge map is keyed by the
                        // absolute id, so the lookup uses Math.abs. The id is still queued with
                        // its sign as stored.
                        reuseInt.i = Math.abs(oneEdge.nextEdgeL);
                        if (!edgeHashMap.containsKey(reuseInt)) {
                            idsToLoad.add(oneEdge.nextEdgeL);
                        }
                        reuseInt.i = Math.abs(oneEdge.nextEdgeR);
                        if (!edgeHashMap.containsKey(reuseInt)) {
                            idsToLoad.add(oneEdge.nextEdgeR);
                        }
                        reuseInt.i = Math.abs(oneEdge.prevEdgeL);
                        if (!edgeHashMap.containsKey(reuseInt)) {
                            idsToLoad.add(oneEdge.prevEdgeL);
                        }   
                        reuseInt.i = Math.abs(oneEdge.prevEdgeR);
                        if (!edgeHashMap.containsKey(reuseInt)) {
                            idsToLoad.add(oneEdge.prevEdgeR);
                        }    
                    }

                    // Missing neighbours are loaded only after the traversal has finished. Edges
                    // pulled in here are not themselves scanned for further neighbours, so the
                    // closure is one level deep.
                    for (int pos = 0; pos < idsToLoad.size(); pos++) {
                        int edgeId = idsToLoad.getInt(pos);
                        loadEdgeLocked(edgeId);
                    }      
                }    
            
                // Load the nodes embedded within the boundary window
                i = isEditable ? 2 : 3;
                if (pstmt[i] == null) {
                    pstmt[i] = conn.prepareStatement(isEditable ? 
                                                     sqlLoadWindowNodesLockString : sqlLoadWindowNodesPrepString);
                }

                pstmt[i].setDouble(1, xmin);
                pstmt[i].setDouble(2, ymin);
                pstmt[i].setDouble(3, xmax);
                pstmt[i].setDouble(4, ymax);

                rs = pstmt[i].executeQuery();

                // For each selected record from the _NODE$ table, load and save 
                // it
                while (rs.next()) {

                    nodesLoaded = true;
                    int nodeID = rs.getInt("node_id");
                    
                    loadNodeFromRS(rs, nodeID);           
                }

                if (rs != null) {
                    rs.close();
                    rs = null;
                }

                /*
                 * Intersect the boundary window with faces.
                 * 1. If the universe is the only face, load the whole face table.
                 * 2. Otherwise select the faces of the window.
                 * 3. For each face not fully inside the window, load its edges 
                 * and nodes that are not loaded yet.
                 * 4. For each edge, load its origin and end nodes if they are 
                 * not loaded yet.
                 */

                String selectEdgeFaceString =
                    "select * from " + topologyName +
                    "_edge$ where left_face_id=?" + "or right_face_id=?";

                String selectNodeFaceString =
                    "select * from " + topologyName +
                    "_node$ where face_id=?";

                // With a single face, the universe, the window face query is bypassed and the
                // whole face table is read. isUniverseLocked is set here in both modes, read-only
                // included.
                if (getTopologyFaceCount() == 1) {
                    if (isEditable) {
                        if (pstmt[4] == null) {    
                            pstmt[4] = 
                                    conn.prepareStatement("select * from " + topologyName +
                                                          "_face$ for update" + " NOWAIT");
                        }
                        rs = pstmt[4].executeQuery();
                    } else {
                        if (pstmt[5] == null) {
                            pstmt[5] = 
                                    conn.prepareStatement("select * from " + topologyName +
                                                          "_face$");
                        }
                        rs = pstmt[5].executeQuery();
                    }
                    isUniverseLocked = true;
                } else {
                    i = isEditable ? 6 : 7;
                    if (pstmt[i] == null) {
                        pstmt[i] = conn.prepareStatement(isEditable ? 
                                                         sqlLoadWindowFacesLockString : 
                                                         sqlLoadWindowFacesPrepString);
                    }

                    pstmt[i].setDouble(1, xmin);
                    pstmt[i].setDouble(2, ymin);
                    pstmt[i].setDouble(3, xmax);
                    pstmt[i].setDouble(4, ymax);

                    // Select the faces of the window
                    rs = pstmt[i].executeQuery();
                 }

                 // For each selected record from the _FACE$ table, load and save 
                 // it
                 while (rs.next()) {

                     facesLoaded = true;
                     int faceID = rs.getInt("face_id");

                     loadFaceFromRS(rs, faceID);        
                }            
                
                if (rs != null) {
                    rs.close();
                }

                // For each selected face, find its exterior and interior edges 
                // and populate the hash map
                Iterator faceit = this.getFaceIterator();
                i = isEditable ? 8 : 9;
                if (pstmt[i] == null) {
                    pstmt[i] = 
                            conn.prepareStatement(isEditable ? 
                                                  selectEdgeFaceString + " for update " + 
                                                  " NOWAIT" : selectEdgeFaceString);
                }

                j = isEditable ? 10 : 11;
                if (pstmt[j] == null) {
                    pstmt[j] = 
                            conn.prepareStatement(isEditable ? 
                                                  selectNodeFaceString + " for update " + 
                                                  " NOWAIT" : selectNodeFaceString);
                }
                
                while (faceit.hasNext()) {
                    Face oneFace = (Face)faceit.next();
                    // The universe face is skipped here
                    if (oneFace.id != -1) {                
                        // A face whose MBR lies inside the window is taken as already covered by
                        // the window edge and node queries. Only faces reaching outside have their
                        // edges and nodes fetched by face id.
                        if (oneFace.mbr[0].x >= xmin &&
                            oneFace.mbr[0].y >= ymin &&
                            oneFace.mbr[1].x <= xmax &&
                            oneFace.mbr[1].y <= ymax) {
                            // All these edges and nodes are enclosed already
                        } else { 
                            // The face is not fully inside the boundary window,
                            // so load its edges and nodes
                            pstmt[i].setInt(1, oneFace.id);
                            pstmt[i].setInt(2, oneFace.id);

                            rs = pstmt[i].executeQuery();

                        // For each selected record from the _EDGE$ table, load and save 
                        // it
                            while (rs.next()) {
                                // If the edge is not already loaded, load it now
                                reuseInt.i = rs.getInt("edge_id");
                                // Edges already in the map are skipped, so a row selected by
                                // several queries is loaded only once. Nodes are handled the same
                                // way below.
                                if (edgeHashMap.containsKey(reuseInt)) {       
                                    continue;
                                }
                                // Load the edge
                                loadEdgeFromRS(rs, reuseInt.i); 
                            }                        
                            if (rs != null) {
                                rs.close();
                            }
                            
                            // Load the nodes of the face that are not loaded yet
                            pstmt[j].setInt(1, oneFace.id);
                            rs = pstmt[j].executeQuery();
                            while (rs.next()) {
                                reuseInt.i = rs.getInt("node_id");
                                if (nodeHashMap.containsKey(reuseInt)) {
                                    continue;
                                }
                                loadNodeFromRS(rs, reuseInt.i);
                            }

                            if (rs != null) {
                                rs.close();
                            }
                        }
                        }
                    }

                // Load any referenced node
                Iterator edgeit = this.getEdgeIterator();
                while (edgeit.hasNext()) {
                    Edge edge = (Edge)edgeit.next();
                    reuseInt.i = edge.originNode;
                    if (!nodeHashMap.containsKey(reuseInt)) {
                        loadNode(edge.originNode);
                    }

                    reuseInt.i = edge.endNode;
                    if (!nodeHashMap.containsKey(reuseInt)) {
                        loadNode(edge.endNode);
                    }
                }

                // Save the coordinates of edit window specified by the user
                this.editWindow = new Point2DD[2];
                this.editWindow[0] = new Point2DD(xmin, ymin);
                this.editWindow[1] = new Point2DD(xmax, ymax);

                // Since the topology is reloaded, clear any old spatial indexes 
                // regardless of the value of <createSpatialIndexFlag>
                this.areEdgesIndexed = false;
                this.areFacesIndexed = false;
                this.edgeRTree = null;
                this.faceRTree = null;
                
                // Create the spatial indexes if createSpatialIndexFlag is specified        
                if (createSpatialIndexFlag) {
                    createEdgeIndex();
                    createFaceIndex();

                    // Only the edge and face indexes are generated here
                }  
                // isEditable is set before the transaction call. If that call throws, the map
                // stays editable while isWindowLoaded remains false.
                this.isEditable = isEditable;

                // The topology transaction id is fetched only while topoTxID is still 0, so an id
                // from an earlier load is kept. A returned 0 is treated as failure and raises an
                // exception.
                if (this.isEditable && this.topoTxID == 0) {
                    ResultSet toporesultSet = null;
                    CallableStatement cStmt = this.conn.prepareCall("{call mdsys.sdo_topo_metadata.loadWindow(?, ?) }");
                    cStmt.setString(1, this.topologyName);
                    cStmt.registerOutParameter(2, java.sql.Types.NUMERIC);
                    cStmt.execute();
                    int txId = cStmt.getInt(2);

                    if (cStmt != null) {
                        try {
                            cStmt.close();
                            cStmt = null;
                        } catch (SQLException e) {
                            throw e;
                        }
                    }

                    if (txId == 0) {
                        throw new TopoEntityNotFoundException("Error in calling " + 
                                                              "mdsys.sdo_topo_metadata.loadWindow");
                    } 
                    else {
                        this.topoTxID = txId;
                    }
                }

                this.isWindowLoaded = true;

                // Both validity flags are cleared because the loaded data has changed.
                this.isValid1 = false;              
                this.isValid0 = false;        
    
                // Only the first edge query, the first node query and the face query set these
                // flags. Rows added later by traversal, by face id or by node completion do not
                // count.
                return (edgesLoaded || nodesLoaded || facesLoaded);
            } finally {
                if (rs != null)
                    rs.close();
                rs = null;
            }  
        } else {  
            throw new InvalidTopoOperationException("A window cannot be loaded while there is data already loaded");
        }
    }

    
    /**
     * Loads the whole topology from the database tables and saves it to the
     * hash maps. Caution: This method has great potential to load a huge
     * number of objects and might run result in out-of-memory conditions.
     * Returns true if anything found or false otherwise (nothing found).
     * Generates spatial indexes for the objects in the resulting map.
     */
    public boolean loadTopology(boolean isLocked)
        throws SQLException, InvalidTopoOperationException,
               TopoEntityNotFoundException, Exception {

        return loadTopology(isLocked, true /* generate the spatial indexes */);
    }
    /**
     * Same precondition as loadWindow: nothing may be loaded yet. isLocked both locks the rows and
     * makes the map editable, and the universe is marked locked only when isLocked is true.
     */
    public boolean loadTopology(boolean isLocked, boolean createSpatialIndexFlag)
            throws SQLException, InvalidTopoOperationException, 
                   TopoEntityNotFoundException, Exception {        

        if (!isWindowLoaded && !isWholeTopologyLoaded) {
            if (!isLocked && isEditable) {
                throw new InvalidTopoOperationException("The topology cannot be " +
                                                        "loaded read-only " +
                                                        "until the current transaction is commited or rolled back");
            }
        
            this.clearCache();

            boolean isNodeLoaded = false;
            boolean isEdgeLoaded = false;
            boolean isFaceLoaded = false;

            ResultSet rs = null;
        
            try {
                // Retrieve all the edges
                boolean ret = loadAllEdges(isLocked);
                if (ret) {
                    isEdgeLoaded = true;
                }

                // Retrieve all the nodes
                ret = loadAllNodes(isLocked);
                if (ret) {
                    isNodeLoaded = true;
                }

                // Retrieve all the faces
                ret = loadAllFaces(isLocked);
                if (ret) {
                    isFaceLoaded = true;
                }

                // Since the topology is reloaded, clear any old spatial indexes    
                this.areEdgesIndexed = false;
                this.areFacesIndexed = false;
                this.edgeRTree = null;
                this.faceRTree = null;

                // Create the spatial indexes if createSpatialIndexFlag is specified        
                if (createSpatialIndexFlag) {
                    createEdgeIndex();
                    createFaceIndex();
            
                    // Only the edge and face indexes are generated here
                }    
                
                this.isWholeTopologyLoaded = true;
                this.isUniverseLocked = isLocked;
        
                // Since the whole topology has been loaded, set isEditable if 
                // isLocked is true
                this.isEditable = isLocked;

                // As in loadWindow, the transaction id is fetched only while topoTxID is 0, and a
                // returned 0 is treated as failure.
                if (this.isEditable && this.topoTxID == 0) {
                    ResultSet toporesultSet = null;
                    CallableStatement cStmt = this.conn.prepareCall("{call mdsys.sdo_topo_metadata.loadWindow(?, ?) }");
                    cStmt.setString(1, this.topologyName);
                    cStmt.registerOutParameter(2, java.sql.Types.NUMERIC);
                    cStmt.execute();
                    int txId = cStmt.getInt(2);                    
                    if (cStmt != null) {
                        try {
                            cStmt.close();
                            cStmt = null;
                        } catch (SQLException e) {
                            throw e;
                        }
                    }    

                    if (txId == 0) {
                        throw new TopoEntityNotFoundException("Error in calling " + 
                                                              "mdsys.sdo_topo_metadata.loadWindow");
                    } 
                    else {
                        this.topoTxID = txId;
                    }
                }

                this.isValid1 = false;   
                this.isValid0 = false;           
              
                return (isEdgeLoaded || isNodeLoaded || isFaceLoaded);
            } finally {
                if (rs != null)
                    rs.close();
                rs = null;
            }
        } else {
            throw new InvalidTopoOperationException("The topology cannot be " +
                                                    "loaded while there is data already loaded");
        }
    }

}
