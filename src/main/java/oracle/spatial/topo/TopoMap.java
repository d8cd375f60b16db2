package oracle.spatial.topo;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import oracle.spatial.util.RTree;

/**
 The TopoMap class wraps an Oracle Topology in the form of data
 stored in an Oracle database. The TopoMap class acts as the primary
 interface for functions related to the topology. Functions are
 included to load entities for processing as well as function to
 create and edit the topology.
 <P>
 In order to operate on a TopoMap, a java.sql.Connection
 to an Oracle database is required.
 */
public class TopoMap 
{
  /** The constant TopoMap.NOID can be used for the id parameter
      when adding or updating a Node, in which case the Topology
      will generate the next available unused id value for the
      entity added to or updated in the topology. A negative or
      zero value indicates to the Topology class that the id
      of the entity should be automatically generated.
  */
  public static final int NOID = 0; 

  /**  The constant TopoMap.UNIVERSE_FACE is a special id value
       that specifies the face that represents the world
       background, the portion of the plane that lies outside
       of the bounding face.
  */
  public static final int UNIVERSE_FACE = -1; 

  /**
   * Key wrapper for the id-keyed caches. hashCode is the id itself, and two instances are equal
   * when their ids match, so a new Int(id) finds an entry stored under another instance with the
   * same id.
   */
  class Int
  {
    int i;
    Int(int i) { this.i = i; }
    Int() { this.i = 0; }
    public int hashCode() { return i; }
    public boolean equals(Object o)
    {
      if (((Int)o).i == i)
        return true;
      else
        return false;
    }
  }

  Int reuseInt = new Int();
  Point2DD reusePoint = new Point2DD();

  /** The name of the topology.
  */
  String topologyName; // The name of the topology.

  String userName; 
  double pGrid;
  double sGrid;
  boolean snapGrid = false;

  private String topologyID; 
  //The topology id from the topology metadata.

  private int topoTxID = 0;
  // This is the topology transaction id.

  /** A java.sql.Connection to the database.
  */
  protected Connection conn; // The database connection.

  private Statement stmt = null;
  //SQL statement is for the occasional query.

  private PreparedStatement[] pstmt = new PreparedStatement[34];
  private PreparedStatement pstmt_newEdgeID = null;
  private PreparedStatement pstmt_newNodeID = null;
  private PreparedStatement pstmt_newFaceID = null;

  private int srid; 
  //The spatial reference id from the metadata table.

  private String sqlGetEdgeSeqString;
  private String sqlGetNodeSeqString;
  private String sqlGetFaceSeqString;
  private String sqlLoadEdgePrepString;
  private String sqlLoadEdgeLockString;
  private String sqlLoadNodePrepString;
  private String sqlLoadFacePartString;
  private String sqlLoadFacePrepString;

  private String sqlLoadAllEdgesString;
  private String sqlLoadAllEdgesLockString;
  private String sqlLoadAllNodesString;
  private String sqlLoadAllNodesLockString;
  private String sqlLoadAllFacesString;
  private String sqlLoadAllFacesLockString;

  private String sqlLoadWindowEdgesPrepString;
  private String sqlLoadWindowNodesPrepString;
  private String sqlLoadWindowFacesPrepString;
  private String sqlGetNodeRelationPrepString;
  private String sqlGetEdgeRelationPrepString;
  private String sqlGetFaceRelationPrepString;
  private String sqlLoadWindowEdgesLockString;
  private String sqlLoadWindowNodesLockString;
  private String sqlLoadWindowFacesLockString;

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
  private String sqlTransactPrepString;

  //---------------------------------------------------------
  // HashMaps are used to facilitate retrieving edges
  // and nodes from the database.
  //---------------------------------------------------------
  private HashMap edgeHashMap;
  private HashMap nodeHashMap;
  private HashMap faceHashMap;

  //---------------------------------------------------------
  // Arrays of edges, nodes, and faces are maintained 
  // to track changes to the topology that occur after the
  // topology is loaded.
  //---------------------------------------------------------
  private HashSet edgeChangedList;    // contains existing but altered edges
  private HashSet edgeAddedList;      // contains new (non-existing) edges
  private HashSet edgeDeletedList;    // contains non-existing edges

  private HashSet nodeChangedList;    // contains existing but altered nodes
  private HashSet nodeAddedList;      // contains new (non-existing) nodes
  private HashSet nodeDeletedList;    // contains non-existing nodes

  private HashSet faceChangedList;    // contains existing but altered faces
  private HashSet faceAddedList;      // contains new (non-existing) faces
  private HashSet faceDeletedList;    // contains non-existing faces

  private boolean haveRelationTable = false;
  private boolean isEditable = false;  //is the map editable

  /** A two dimensional bounding window so that geometries retrieved will be
      within the bounding window. The items in this array are list as:
      [0] lower left, [1] upper right. 
  */
  Point2DD[] editWindow; 
  
  private boolean isWholeTopologyLoaded = false;
  //true if all edges and nodes have been loaded into hashmap.

  private boolean isWindowLoaded = false;
  //true if the edges and nodes inside the windows have been loaded.

  private boolean isUniverseLocked = false;
  //true if the "ISLAND_XXX_LIST" fields if the universe are locked.

  private boolean isValid0 = false;
  //Whether the information in array bounded by BOUNDARY 
  //include the information in array behind BOUNDARY

  private boolean isValid1 = false;
  //Whether the information in array behind BOUNDARY 
  // include the information in array bounded by BOUNDARY

  private boolean areEdgesIndexed = false;
  //Is the edgeRTree valid?

  private boolean areFacesIndexed = false;
  //Is the faceRTree valid?

  private boolean isUpdated = false;
  //The topology has changed?

  private RTree edgeRTree;
  private RTree faceRTree;

  private boolean oldAutoCommit = false;
  // The autoCommit flag when the session began.

  private TopoPreprocess tp = null;
  // The optional preprocess instance

  private final static String NOWAIT = " NOWAIT";
  private final static String insertString = "I";
  private final static String deleteString = "D";
  private final static String updateString = "U";

  public   final static int BATCH_SIZE = 30 ;

  /** Get an Oracle connection based on the passed server endpoint.
      The connection URL should be in the form: 
      "jdbc:oracle:thin:@host:port:sid".
      @param url --- The JDBC connection URL to the Oracle server endpoint.
      @param user --- The Oracle username.
      @param password --- The Oracle password.
      @exception SQLException, ClassNotFoundException ---
      The Oracle connection attempt failed.
      @return The Connection instance needed for topology operations.
  */
  public static Connection getConnection( String url, 
                                          String user, 
                                          String password )
    throws SQLException,
           ClassNotFoundException
  {
    Connection conn = null;
    // Loading the class registers the Oracle driver with DriverManager. A missing driver jar shows
    // up as ClassNotFoundException before any connection attempt.
    Class driver = Class.forName( "oracle.jdbc.driver.OracleDriver" );

    conn = DriverManager.getConnection( url, user, password );

    return conn;
  }

  /** Constructs a Wrapper class around an Oracle Topology that provides
      the primary interface for performing Topology operations. The name
      of the Topology to be accessed must be provided along with a Connection.
      @param conn --- A Connection to the Oracle server.
      @param topologyName --- The name of the Topology to be accessed. 
      @param edgeCapacity --- The initial capacity of the edge table.
      @param nodeCapacity --- The initial capacity of the node table.
      @param faceCapacity --- The initial capacity of the face table.
      @param tp --- The instance of TopoPreprocess to invoke at each
          insert and update in the transactional interface methods.
      @exception SQLException --- The Connection to the database failed.
      @exception TopoEntityNotFoundException --- No metadata was found
          for the the Topology; the Topology needs to be created with
          SDO_TOPO_MAP.CREATE_TOPOLOGY.
      @see oracle.spatial.topo.TopoPreprocess
  */
  public TopoMap(Connection conn, String topologyName, 
                 int edgeCapacity, int nodeCapacity, int faceCapacity,
                 TopoPreprocess tp )
    throws SQLException,
           TopoEntityNotFoundException
  {
    this( conn, topologyName, edgeCapacity, nodeCapacity, faceCapacity );
    this.tp = tp;
  }

  /** Constructs a Wrapper class around an Oracle Topology that provides
      the primary interface for performing Topology operations. The name
      of the Topology to be accessed must be provided along with a Connection.
      @param conn --- A Connection to the Oracle server.
      @param name --- The name of the Topology to be accessed. 
      @param edgeCapacity --- The initial capacity of the edge table.
      @param nodeCapacity --- The initial capacity of the node table.
      @param faceCapacity --- The initial capacity of the face table.
      @exception SQLException --- The Connection to the database failed.
      @exception TopoEntityNotFoundException --- No metadata was found
          for the the Topology; the Topology needs to be created with
          SDO_TOPO_MAP.CREATE_TOPOLOGY. 
  */
  public TopoMap(Connection conn, String name, 
                 int edgeCapacity, int nodeCapacity, int faceCapacity )
    throws SQLException,
           TopoEntityNotFoundException
  {
    ResultSet rs = null;
    PreparedStatement ps = null;

    this.conn = conn;

    // Convert topology name to upper case for table names
    // and store for reference later.
    this.topologyName = new String(name.toUpperCase()); 

    //the code is used to mark table names and column names, 
    //just for readability of following code 
    String sqlS_EDGE_ID = "edge_id";
    String sqlS_EDGE_TABLE = "_edge$";
    String sqlS_NODE_ID = "node_id";
    String sqlS_NODE_TABLE = "_node$";
    String sqlS_FACE_ID = "face_id";
    String sqlS_FACE_TABLE = "_face$";
    String sqlS_SEQUENCE = "_s";
    String sqlS_SELECT = "select * from ";
    String sqlS_INSERT = "insert into ";
    String sqlS_DELETE = "delete from ";
    String sqlS_UPDATE = "update ";
    String sqlS_WHERE = " where ";
    String str = sqlS_SELECT + topologyName;
    sqlLoadAllEdgesString = str + sqlS_EDGE_TABLE;
    sqlLoadAllNodesString = str + sqlS_NODE_TABLE;
    sqlLoadAllFacesString = str + sqlS_FACE_TABLE;
    // NOWAIT makes a locking query fail at once when another session holds any of the rows,
    // instead of blocking until they are released.
    sqlLoadAllEdgesLockString = sqlLoadAllEdgesString + " FOR UPDATE" + NOWAIT;
    sqlLoadAllNodesLockString = sqlLoadAllNodesString + " FOR UPDATE" + NOWAIT;
    sqlLoadAllFacesLockString = sqlLoadAllFacesString + " FOR UPDATE" + NOWAIT;
    sqlLoadEdgePrepString = sqlLoadAllEdgesString + sqlS_WHERE
                            + sqlS_EDGE_ID + "=?";
    sqlLoadEdgeLockString = sqlLoadEdgePrepString + " FOR UPDATE"
                            + NOWAIT;
    sqlLoadNodePrepString = sqlLoadAllNodesString + sqlS_WHERE
                            + sqlS_NODE_ID + "=?";
    sqlLoadFacePartString = sqlLoadAllFacesString + sqlS_WHERE
                            + sqlS_FACE_ID + "=";
    sqlLoadFacePrepString = sqlLoadFacePartString + '?';

    // Each id is read from the sequence with nextval, so every call consumes a value even if that
    // id is never stored.
    sqlGetEdgeSeqString = "select " + topologyName + "_edge" + sqlS_SEQUENCE
                          + ".nextval from dual";
    sqlGetNodeSeqString = "select " + topologyName + "_node" + sqlS_SEQUENCE
                          + ".nextval from dual";
    sqlGetFaceSeqString = "select " + topologyName + "_face" + sqlS_SEQUENCE
                          + ".nextval from dual";

    str = sqlS_INSERT + topologyName;
    sqlInsertEdgePrepString = str + sqlS_EDGE_TABLE + " " +
                "(" + sqlS_EDGE_ID + ",start_node_id,end_node_id,next_left_edge_id,prev_left_edge_id," +
                "next_right_edge_id,prev_right_edge_id,left_face_id,right_face_id,geometry) " +
                "values(?,?,?,?,?,?,?,?,?,?)";
    sqlUpdateEdgePrepString = sqlS_UPDATE + topologyName + sqlS_EDGE_TABLE
                              + " set start_node_id=?,end_node_id=?," +
                "next_left_edge_id=?,prev_left_edge_id=?,next_right_edge_id=?," +
                "prev_right_edge_id=?,left_face_id=?,right_face_id=?,geometry=? " +
                "where " + sqlS_EDGE_ID + "=?";
    sqlInsertNodePrepString = str + sqlS_NODE_TABLE +
                " (" + sqlS_NODE_ID + ",edge_id,face_id,geometry) values(?,?,?,?)";
    sqlUpdateNodePrepString = sqlS_UPDATE + topologyName + sqlS_NODE_TABLE
                              + " set edge_id=?,face_id=?,geometry=? "
                              + "where " + sqlS_NODE_ID + "=?";
    sqlInsertFacePrepString = str + sqlS_FACE_TABLE + " " +
                "(" + sqlS_FACE_ID + ",boundary_edge_id,island_edge_id_list,island_node_id_list," +
                "mbr_geometry) values(?,?,?,?,?)";
    sqlUpdateFacePrepString = sqlS_UPDATE + topologyName + sqlS_FACE_TABLE
                              + " set boundary_edge_id=?,island_edge_id_list=?," +
                "island_node_id_list=?,mbr_geometry=?" +
                sqlS_WHERE + sqlS_FACE_ID + "=?";
    // Only the island lists of the universe face are updated. Its id is concatenated as a literal,
    // so this statement takes just the two list binds.
    sqlUpdateUniversePrepString =
        sqlS_UPDATE + topologyName + sqlS_FACE_TABLE
        + " set island_edge_id_list=?," +
        "island_node_id_list=?" +
        sqlS_WHERE + sqlS_FACE_ID + "=" + UNIVERSE_FACE;

    str = sqlS_DELETE + topologyName;
    sqlDeleteEdgePartString = str + sqlS_EDGE_TABLE
                              + sqlS_WHERE + sqlS_EDGE_ID + "=";
    sqlDeleteNodePartString = str + sqlS_NODE_TABLE
                              + sqlS_WHERE + sqlS_NODE_ID + "=";
    sqlDeleteFacePartString = str + sqlS_FACE_TABLE
                              + sqlS_WHERE + sqlS_FACE_ID + "=";

    String relation = "_relationL";
    sqlGetNodeRelationPrepString = sqlS_SELECT + topologyName + relation
                                   + sqlS_WHERE + "topo_type=1 and topo_id=?";
    // An edge's relation rows are fetched for two topo_id values at once. The ordering keeps rows
    // with the same tg_layer_id and tg_id next to each other.
    sqlGetEdgeRelationPrepString = sqlS_SELECT + topologyName + relation
                                   + sqlS_WHERE + "topo_type=2 and "
                                   + "(topo_id=? or topo_id=?)" +
                " order by tg_layer_id, tg_id";
    sqlGetFaceRelationPrepString = sqlS_SELECT + topologyName + relation
                                   + sqlS_WHERE + "topo_type=3 and topo_id=?"
                                   + " order by tg_layer_id, tg_id";

    // Create the Hashmaps used to hold the loaded objects.
    // The Hashmaps are initially created with 4/3
    // times the requested capacity.
    edgeHashMap = new HashMap((edgeCapacity * 4) / 3);
    nodeHashMap = new HashMap((nodeCapacity * 4) / 3);
    faceHashMap = new HashMap((faceCapacity * 4) / 3);

    // Create the Hashsets for 
    // tracking changes to the topology.
    edgeChangedList = new HashSet(50000);
    edgeAddedList = new HashSet(50000);
    edgeDeletedList = new HashSet(100);
    nodeChangedList = new HashSet(100);
    nodeAddedList = new HashSet(25000);
    nodeDeletedList = new HashSet(100);
    faceChangedList = new HashSet(100);
    faceAddedList = new HashSet(25000);
    faceDeletedList = new HashSet(100);

    // The session's autoCommit flag is saved before autocommit is switched off, so edits stay in
    // one transaction until they are explicitly committed or rolled back.
    oldAutoCommit = this.conn.getAutoCommit();
    this.conn.setAutoCommit(false);

    try
    {
      // The meta-data for the specified topology is retrieved to access
      // the SRID.
      for( int p=0; p<pstmt.length; p++ )
        pstmt[p] = null;
      stmt = this.conn.createStatement();

      //As there have been some topology tables in other users if the user has
      //select_catalog_role, thus if the topologyName has prefix ".", we take it
      //as the full name of the topology.
      if (topologyName.lastIndexOf(".") > 0)
      {
        // A dotted name is split at its last dot into owner and topology, so "OWNER.TOPO" is
        // looked up in all_sdo_topo_metadata as owner OWNER and topology TOPO. The table names
        // built above then read as OWNER.TOPO_edge$ and so on. A name whose only dot is at
        // position 0 is not treated as qualified.
        ps = this.conn.prepareStatement( "select topology_id, "+
                                "srid, "+
                                " digits_right_of_decimal "+
                                "from all_sdo_topo_metadata where "+
                                "   owner = ?" +
                                " and topology=?" );
        ps.setString( 1, topologyName.substring(0, 
                                                topologyName.lastIndexOf(".")) );
        ps.setString( 2, topologyName.substring(topologyName.lastIndexOf(".")+1,topologyName.length()) );
      }
      else
      {
        ps = this.conn.prepareStatement( "select topology_id,"+
                                "srid,"+
                                "digits_right_of_decimal " +
                                "from user_sdo_topo_metadata where topology=?" );
        ps.setString( 1, topologyName );
      }
      rs = ps.executeQuery();
      // Only the first metadata row is read. No row means the name is unknown, and the constructor
      // throws after the finally block has closed the statement.
      if( rs.next() )
      {
        topologyID = rs.getString( "topology_id" );
        srid = rs.getInt( "srid" );

        //init grid
        int DigitsRightDecimal = rs.getInt( "digits_right_of_decimal" );
        // Snapping is turned on only when fewer than 12 digits are kept. pGrid becomes 10^d and
        // sGrid becomes 10^-d, so d = 2 gives pGrid 100 and sGrid 0.01. With 12 or more digits,
        // snapGrid stays false and both factors stay 0.0.
        if( DigitsRightDecimal < 12 )
        {
          snapGrid = true;
          sGrid = 1;
          pGrid = 1;
          for( int i = 0; i < DigitsRightDecimal; i++ )
          {
            pGrid = pGrid * 10.0;
            sGrid = sGrid / 10.0;
          }
        }
      }
      else
        // Check against nothing found returned by the query.
        throw new TopoEntityNotFoundException( "Metadata entry for topology missing; " +
                                               "check the topology name" );
      if( rs != null )
      {
        rs.close();
        rs = null;
      }
      ps.close();
      ps = null;

      //check the relation$ table existent or not
      if (topologyName.lastIndexOf(".") > 0)
      {
        ps = this.conn.prepareStatement("select count(*) from all_tables where   owner = ?" +
                               " and table_name=?" );
        ps.setString( 1, topologyName.substring(0, 
                                                topologyName.lastIndexOf(".")) );
        ps.setString( 2, topologyName.substring(topologyName.lastIndexOf(".")+1,topologyName.length())
                         + "_RELATION$" );
      }
      else
      {
        ps = this.conn.prepareStatement("select count(*) from user_tables where table_name=?");
        ps.setString( 1, topologyName + "_RELATION$" );
      }
      rs = ps.executeQuery();

      // count(*) always returns exactly one row, so next() needs no check. The table name is
      // compared in upper case, which matches the upper-cased topologyName plus "_RELATION$".
      rs.next();
      if (rs.getInt(1)>0)
        this.haveRelationTable = true;
      if (rs != null)
      {
        rs.close();
        rs=null;
      }
      ps.close();
      ps = null;

      // An SRID of 0 is written as the SQL literal null in the query geometries instead of 0.
      String srid_str = (srid==0 ? "null" : srid+"");

      // The window is an optimized rectangle (etype 1003, interpretation 3), so the four binds are
      // lower-left x, lower-left y, upper-right x and upper-right y. sdo_filter is an index-based
      // primary filter, so it can also return geometries whose bounding box meets the window while
      // the geometry itself does not.
      String str2 =
          "mdsys.sdo_geometry(2003,"+srid_str+",null," +
          "mdsys.sdo_elem_info_array(1,1003,3" +
          "),mdsys.sdo_ordinate_array(?,?,?,?)" +
          "),'querytype=window')='TRUE'";
      sqlLoadWindowEdgesPrepString = sqlLoadAllEdgesString + sqlS_WHERE 
          + "sdo_filter(geometry," + str2;
      sqlLoadWindowNodesPrepString = sqlLoadAllNodesString + sqlS_WHERE 
          + "sdo_filter(geometry," + str2;
      sqlLoadWindowFacesPrepString = sqlLoadAllFacesString + sqlS_WHERE 
          + "sdo_filter(mbr_geometry," + str2;
      sqlLoadWindowEdgesLockString = sqlLoadWindowEdgesPrepString
                                     + " FOR UPDATE" + NOWAIT;
      sqlLoadWindowNodesLockString = sqlLoadWindowNodesPrepString
                                     + " FOR UPDATE" + NOWAIT;
      sqlLoadWindowFacesLockString = sqlLoadWindowFacesPrepString
                                     + " FOR UPDATE" + NOWAIT;

      // sdo_nn with SDO_NUM_RES=1 returns the single edge nearest to the bound x,y point; 2001 is
      // a two-dimensional point geometry.
      sqlGetNearestEdgePrepString = "select edge_id from " + topologyName
                                    + "_edge$ t where " +
                "sdo_nn(t.geometry,mdsys.sdo_geometry(2001," 
                + ((srid==0)?"null":srid+"") + ",mdsys.sdo_point_type(?,?,null)," +
                "null,null),'SDO_NUM_RES=1')='TRUE'";
      sqlGetNearestNodePrepString = "select node_id from " + topologyName
                                    + "_node$ t where " +
                "sdo_nn(t.geometry,mdsys.sdo_geometry(2001," 
                + ((srid==0)?"null":srid+"") + ",mdsys.sdo_point_type(?,?,null)," +
                "null,null),'SDO_NUM_RES=1')='TRUE'";

      // The topology id is embedded as a quoted literal, which leaves four binds for each
      // transaction row.
      sqlTransactPrepString = "insert into "+
                              "mdsys.sdo_topo_transact_data$ values('"+
                              topologyID+"',?,?,?,?)";
    }
    finally
    {
      // Close the result set and the lookup statement.
      if( rs != null )
        rs.close();
      if( ps != null )
        ps.close();
    }
  }

  public void  snapToGrid( Point2DD p )
  {
    //To avoid FP errors, use long to round
    p.x = (long)( ( p.x ) * pGrid + 0.5 ) * sGrid;
    p.y = (long)( ( p.y ) * pGrid + 0.5 ) * sGrid;
  }

  public void  snapToGrid( Point2DD[] p )
  {
    int dupliPoint = 0;
    for( int i = 0; i < p.length; i++ )
    {
      // Each point is snapped in place with the same half-up rounding as snapToGrid(Point2DD), so
      // the caller's Point2DD objects are changed.
      long tmp = (long)( ( p[i].x ) * pGrid + 0.5 );
      p[i].x = tmp * sGrid;
      tmp = (long)( ( p[i].y ) * pGrid + 0.5 );
      p[i].y = tmp * sGrid;
      // Duplicates are found after snapping, so two distinct input points that round to the same
      // grid position count as one. Only neighbouring points are compared, not points further
      // apart in the array.
      if( i > 0 && p[i].equals( p[i - 1] ) )
        dupliPoint++;
    }
    if( dupliPoint > 0 )
    {
      Point2DD[] tmp = new Point2DD[p.length - dupliPoint];
      int k = 0;
      for( int i = 0; i < p.length; i++ )
        if( i > 0 && p[i].equals( p[i - 1] ) )
          continue;
        else
          tmp[k++] = new Point2DD( p[i] );
      p = tmp;
    }
  }

  public void setPreprocess( TopoPreprocess tp )
  {
    this.tp = tp;
  }

  public void clearPreprocess()
  {
    this.tp = null;
  }

  /** This returns the number of edges of the entire topology as
      stored in the database.
      @return The number of edges in the entire topology
      as stored in the database.
      @exception SQLException --- The Connection to the database failed.
  */
  public int getTopologyEdgeCount()
    throws SQLException
  {
    ResultSet rs = null;
    try
    {
      // Counts rows in the edge$ table through the shared statement, so edits held only in the
      // cache are not counted, while rows this session has written but not committed are.
      rs = stmt.executeQuery( "select count(*) from " + topologyName +
                "_edge$" ); 
      rs.next();
      return rs.getInt( 1 );
    }
    finally
    {
      if( rs != null )
        rs.close();
    }
  }

  public int getCacheEdgeCount()
  {
    return edgeHashMap.size();
  }
  
/** This returns the number of nodes currently held in the cache.
      @return The number of cached nodes.
  */
  public int getCacheNodeCount()
  {
    
    return nodeHashMap.size();
  }

  public int getCacheFaceCount()
  {
    return faceHashMap.size();
  }
/** This returns the number of nodes of the entire topology as
      stored in the database.
      @return The number of nodes in the entire topology
      as stored in the database.
      @exception SQLException --- The Connection to the database failed.
  */
  public int getTopologyNodeCount()
    throws SQLException
  {
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery( "select count(*) from " +
                topologyName + "_node$" );
      rs.next();
      return rs.getInt( 1 );
    }
    finally
    {
      if( rs != null )
        rs.close();
    }
  }

  /** This returns the number of faces of the entire topology as
      stored in the database.
      @return The number of faces in the entire topology
      as stored in the database.
      @exception SQLException --- The Connection to the database failed.
  */
  public int getTopologyFaceCount()
    throws SQLException
  {
    ResultSet rs = null;
    try
    {
      rs = stmt.executeQuery( "select count(*) from " +
                topologyName + "_face$" );
      rs.next();
      return rs.getInt( 1 );
    }
    finally
    {
      if( rs != null )
        rs.close();
    }
  }

  /** Builds an RTree index over the bounding rectangles of
      the edges currently held in the cache.
      @exception Exception --- The index could not be built.
  */
  public void createEdgeIndex()
    throws Exception
  {
    // The rectangle layout is [dimension][min, max]: mbrs[i][0] holds x min and max, and
    // mbrs[i][1] holds y min and max. getCacheBounds reads getMBH in the same order.
    edgeRTree = new RTree(2, 8, 1);
    int size = edgeHashMap.size();
    // An empty cache still leaves an empty tree that is flagged as indexed.
    if (size==0)
    {   
      this.areEdgesIndexed = true;
      return;
    }
    Point2DD[] mbr = new Point2DD[2];
    mbr[0] = new Point2DD();
    mbr[1] = new Point2DD();
    double[][][] mbrs = new double[size][2][2];
    Object[] objects  = new Object[size];
    
    int i = 0;
    Edge edge;
    // The arrays are sized from the map, so the iterator must yield exactly size edges. The two
    // mbr points are reused for every edge; this works because their values are copied out before
    // the next computeMBR.
    Iterator iter = this.getEdgeIterator();
    while(iter.hasNext())
    {
      edge = (Edge)iter.next();
      edge.computeMBR(mbr);
      mbrs[i][0][0] = mbr[0].x;
      mbrs[i][0][1] = mbr[1].x;
      mbrs[i][1][0] = mbr[0].y;
      mbrs[i][1][1] = mbr[1].y;
      objects[i]    = edge;
      i++;
    }
    
    edgeRTree.packTree(mbrs, (Object[])objects);
    this.areEdgesIndexed = true;
  }

  /** Builds an RTree index over the bounding rectangles of
      the faces currently held in the cache, leaving out the
      universe face.
      @exception Exception --- The index could not be built.
  */
  public void createFaceIndex()
    throws Exception
  {
    faceRTree = new RTree(2, 8, 1);
    int size = faceHashMap.size();
    // The universe face is left out because it stands for the whole plane outside the bounding
    // face and has no finite rectangle. The size is lowered only when that face is actually
    // cached, which matches the skip in the loop below.
    if(faceHashMap.containsKey(new Int(UNIVERSE_FACE)))   
      size--;

    if (size==0)
    {   
      this.areFacesIndexed = true;
      return;
    }
    
    Face face;
    double[][][] mbrs = new double[size][2][2];
    Object[] objects  = new Object[size];
    
    int i = 0;
    Iterator iter = this.getFaceIterator();
    while(iter.hasNext())
    {
      face = (Face)iter.next();
      if(face.id==TopoMap.UNIVERSE_FACE) continue;
      mbrs[i][0][0]=face.mbr[0].x;
      mbrs[i][0][1]=face.mbr[1].x;
      mbrs[i][1][0]=face.mbr[0].y;
      mbrs[i][1][1]=face.mbr[1].y;
      objects[i]=face;
      i++;
    }
    
    faceRTree.packTree(mbrs,(Object[])objects);
    this.areFacesIndexed=true;
  }

  /** Clears the topology cache.
      @exception InvalidTopoOperationException --- An update is
      still pending.
      @exception SQLException --- The Connection to the database failed.
  */
  public void clearCache()
    throws SQLException,
           InvalidTopoOperationException 
  {
    // Refusing here keeps pending edits from being dropped, since every cache and change list is
    // emptied below.
    if (this.isUpdated)
      throw new InvalidTopoOperationException( "Cache cannot be cleared until a " +
                                               "pending update is commited or rolled back" );

    CallableStatement cstmt = null;
    edgeHashMap.clear();
    nodeHashMap.clear();
    faceHashMap.clear();
     
    edgeChangedList.clear();
    edgeAddedList.clear(); 
    edgeDeletedList.clear();
    nodeChangedList.clear();
    nodeAddedList.clear();
    nodeDeletedList.clear();
    faceChangedList.clear();
    faceAddedList.clear();
    faceDeletedList.clear();

    // The load and lock flags are reset so that the next load reads from the database again.
    isWholeTopologyLoaded = false;
    isWindowLoaded = false;
    isEditable = false;
    isUniverseLocked = false;
        
    edgeRTree = null;
    faceRTree = null;
    areEdgesIndexed = false;
    areFacesIndexed = false;

    try
    {
      // The server-side cache for this topology and transaction id is cleared as well. topoTxID
      // returns to 0 only after that call succeeds; if the call throws, the local cache is already
      // empty.
      cstmt = conn.prepareCall( "{call mdsys.sdo_topo_metadata." +
                                    "clearCache(?,?)}");
      cstmt.setString(1, topologyName);
      cstmt.setInt(2, topoTxID);
      cstmt.execute();
      topoTxID=0;
    }
    finally
    {
      if (cstmt != null)
      {
        cstmt.close();
        cstmt=null;
      }
    }
  }

  /** Get the bounds of the topology as currently cached in
      the Edge RTree index.
      @exception InvalidTopoOperationException --- The Edge
      index is not built.
  */
  public Point2DD[] getCacheBounds()
    throws InvalidTopoOperationException 
  {
    if (!this.areEdgesIndexed)
      throw new InvalidTopoOperationException( "Cannot determine cache bounds " +
                                               "without an edge RTree index" );
    // mbh is indexed as [dimension][min, max], so [0][0] and [1][0] give the lower-left corner and
    // [0][1] and [1][1] give the upper-right corner.
    double[][] mbh = edgeRTree.getMBH();
    Point2DD[] bounds = new Point2DD[2];
    bounds[0] = new Point2DD(mbh[0][0], mbh[1][0]); // Lower left
    bounds[1] = new Point2DD(mbh[0][1], mbh[1][1]); // Upper right
    return bounds;
  }
  
}
