package oracle.spatial.topo;

import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import oracle.jdbc.driver.OraclePreparedStatement;
import oracle.spatial.geometry.JGeometry;
import oracle.spatial.util.RTree;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;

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

  /**
   * A single mutable key is reused for every containsKey probe instead of allocating an Int each
   * time. Its value only holds until the next assignment, so it must never be kept as a stored
   * map key.
   */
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

  /**
   * Slots used by the window loader: the even index holds the locking form and the odd index the
   * read-only form. 0/1 are window edges, 2/3 window nodes, 4/5 the whole face table, 6/7 window
   * faces, 8/9 edges of one face, 10/11 nodes of one face. Each statement is prepared on first
   * use and then kept with the SQL it was first built from.
   */
  private PreparedStatement[] pstmt = new PreparedStatement[34];
  /**
   * Statement slots are filled lazily. Slot PSTMT_TRANSACT_INSERT1 is prepared on first use and
   * then reused.
   */
  private final static int PSTMT_TRANSACT_INSERT1 = 24;
  private PreparedStatement pstmt_newEdgeID = null;
  private PreparedStatement pstmt_newNodeID = null;
  private PreparedStatement pstmt_newFaceID = null;

  private int srid; 
  //The spatial reference id from the metadata table.

  private String sqlGetEdgeSeqString;
  private String sqlGetNodeSeqString;
  private String sqlGetFaceSeqString;
  private String sqlLoadEdgePrepString;	//for use in loadEdge()
  private String sqlLoadEdgeLockString;	//for use in loadEdgeLocked()
  private String sqlLoadNodePrepString;
  private String sqlLoadFacePartString;
  private String sqlLoadFacePrepString;

  private String sqlLoadAllEdgesString;
  private String sqlLoadAllEdgesLockString;
  private String sqlLoadAllNodesString;
  private String sqlLoadAllNodesLockString;
  private String sqlLoadAllFacesString;
  private String sqlLoadAllFacesLockString;

  /* The following strings are used to prepare the statements that
   * load the edges, nodes and faces of a window, either read-only
   * or locked
   */
  private String sqlLoadWindowEdgesPrepString;
  private String sqlLoadWindowNodesPrepString;
  private String sqlLoadWindowFacesPrepString;
  private String sqlGetNodeRelationPrepString;
  private String sqlGetEdgeRelationPrepString;
  private String sqlGetFaceRelationPrepString;
  private String sqlLoadWindowEdgesLockString;
  private String sqlLoadWindowNodesLockString;
  private String sqlLoadWindowFacesLockString;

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
  // SQL text for the relation table prepared statement
  //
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

  //Flag specifying whether feature relations table exists
  private boolean haveRelationTable = false;
  /** TRUE if this is an Editable snapshot, FALSE if it is a read-only snapshot  */
  private boolean isEditable = false;  //is the map editable

  /** A two dimensional bounding window so that geometries retrieved will be
      within the bounding window. The items in this array are list as:
      [0] lower left, [1] upper right. 
  */
  Point2DD[] editWindow; 
  
  /**
   * Edits need one of these two set. When only a window is loaded, edits are limited to
   * editWindow, with [0] as the low corner and [1] as the high one.
   */
  private boolean isWholeTopologyLoaded = false;

  private boolean isWindowLoaded = false;
  //true if the edges and nodes inside the windows have been loaded.

  // Flag specifying whether an operation has been done which necessitates
  // having a lock on the universe polygon until commit or abort (remove node)
  private boolean isUniverseLocked = false;

  private boolean isValid0 = false;
  //Whether the information in array bounded by BOUNDARY 
  //include the information in array behind BOUNDARY

  private boolean isValid1 = false;
  //Whether the information in array behind BOUNDARY 
  // include the information in array bounded by BOUNDARY

  /**
   * The RTrees are only searched or updated while the matching flag is true.
   */
  private boolean areEdgesIndexed = false;

  private boolean areFacesIndexed = false;
  //Is the faceRTree valid?

  private boolean isUpdated = false;
  //The topology has changed?

  // the new Rtree containing edges when method to create it is called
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
    // Loading the class registers the Oracle driver with DriverManager. A missing driver jar shows
    // up as ClassNotFoundException before any connection attempt.
    Class.forName( "oracle.jdbc.driver.OracleDriver" );

    return DriverManager.getConnection( url, user, password );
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
    this.topologyName = name.toUpperCase(); 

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

    String relation = "_relation$";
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
      String windowFilter =
          "mdsys.sdo_geometry(2003,"+srid_str+",null," +
          "mdsys.sdo_elem_info_array(1,1003,3" +
          "),mdsys.sdo_ordinate_array(?,?,?,?)" +
          "),'querytype=window')='TRUE'";
      sqlLoadWindowEdgesPrepString = sqlLoadAllEdgesString + sqlS_WHERE 
          + "sdo_filter(geometry," + windowFilter;
      sqlLoadWindowNodesPrepString = sqlLoadAllNodesString + sqlS_WHERE 
          + "sdo_filter(geometry," + windowFilter;
      sqlLoadWindowFacesPrepString = sqlLoadAllFacesString + sqlS_WHERE 
          + "sdo_filter(mbr_geometry," + windowFilter;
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
    catch( SQLException | TopoEntityNotFoundException e )
    {
      // A failed constructor closes its statement and restores the connection's autocommit.
      dispose();
      throw e;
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
    p.x = (long)Math.floor( ( p.x ) * pGrid + 0.5 ) / pGrid;
    p.y = (long)Math.floor( ( p.y ) * pGrid + 0.5 ) / pGrid;
  }

  public Point2DD[] snapToGrid( Point2DD[] p )
  {
    int dupliPoint = 0;
    for( int i = 0; i < p.length; i++ )
    {
      // Each point is snapped in place with the same half-up rounding as snapToGrid(Point2DD), so
      // the caller's Point2DD objects are changed.
      long tmp = (long)Math.floor( ( p[i].x ) * pGrid + 0.5 );
      p[i].x = tmp / pGrid;
      tmp = (long)Math.floor( ( p[i].y ) * pGrid + 0.5 );
      p[i].y = tmp / pGrid;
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
    return p;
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
    
    edgeRTree.packTree(mbrs, objects);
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
    
    faceRTree.packTree(mbrs,objects);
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
            String extentSql =
                "select " + "sdo_tune.extent_of(?, 'GEOMETRY') " + "from dual";

            extentStmt = conn.prepareStatement(extentSql);
            extentStmt.setString(1, topologyName + "_EDGE$");
            rs = extentStmt.executeQuery();

            /*
             * The extent of the edge geometries gives the initial bounds.
             */
            if (rs.next()) {
                STRUCT st = (STRUCT)rs.getObject(1);

                if (st != null) {
                    JGeometry JGeoEdgeMBR = JGeometry.load(st);
                                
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
                    JGeometry JGeoNodeMBR = JGeometry.load(st);

                    double[] mbrArray = JGeoNodeMBR.getOrdinatesArray();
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
                            oneEdge.boundedFaceL == UNIVERSE_FACE || oneEdge.boundedFaceR == UNIVERSE_FACE)) {
                            loadFace(UNIVERSE_FACE);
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
                // whole face table is read; it is locked, and isUniverseLocked set, when editable.
                if (getTopologyFaceCount() == 1) {
                    if (isEditable) {
                        if (pstmt[4] == null) {    
                            pstmt[4] = 
                                    conn.prepareStatement("select * from " + topologyName +
                                                          "_face$ for update" + NOWAIT);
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
                    isUniverseLocked = isEditable;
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
                                                  NOWAIT : selectEdgeFaceString);
                }

                j = isEditable ? 10 : 11;
                if (pstmt[j] == null) {
                    pstmt[j] = 
                            conn.prepareStatement(isEditable ? 
                                                  selectNodeFaceString + " for update " + 
                                                  NOWAIT : selectNodeFaceString);
                }
                
                while (faceit.hasNext()) {
                    Face oneFace = (Face)faceit.next();
                    // The universe face is skipped here
                    if (oneFace.id != UNIVERSE_FACE) {                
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
                    CallableStatement cStmt = this.conn.prepareCall("{call mdsys.sdo_topo_metadata.loadWindow(?, ?) }");
                    int txId;
                    try {
                        cStmt.setString(1, this.topologyName);
                        cStmt.registerOutParameter(2, java.sql.Types.NUMERIC);
                        cStmt.execute();
                        txId = cStmt.getInt(2);
                    } finally {
                        if (cStmt != null) {
                            try {
                                cStmt.close();
                                cStmt = null;
                            } catch (SQLException e) {
                                throw e;
                            }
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
                    CallableStatement cStmt = this.conn.prepareCall("{call mdsys.sdo_topo_metadata.loadWindow(?, ?) }");
                    int txId;
                    try {
                        cStmt.setString(1, this.topologyName);
                        cStmt.registerOutParameter(2, java.sql.Types.NUMERIC);
                        cStmt.execute();
                        txId = cStmt.getInt(2);
                    } finally {
                        if (cStmt != null) {
                            try {
                                cStmt.close();
                                cStmt = null;
                            } catch (SQLException e) {
                                throw e;
                            }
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
		((OraclePreparedStatement)pstmt[12]).setExecuteBatch(BATCH_SIZE);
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
		((OraclePreparedStatement)pstmt[13]).setExecuteBatch(BATCH_SIZE);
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
		((OraclePreparedStatement)pstmt[14]).setExecuteBatch(BATCH_SIZE);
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
		((OraclePreparedStatement)pstmt[15]).setExecuteBatch(BATCH_SIZE);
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
		((OraclePreparedStatement)pstmt[16]).setExecuteBatch(BATCH_SIZE);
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
		((OraclePreparedStatement)pstmt[17]).setExecuteBatch(BATCH_SIZE);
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
		((OraclePreparedStatement)pstmt[18]).setExecuteBatch(BATCH_SIZE);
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
		((OraclePreparedStatement)pstmt[19]).setExecuteBatch(BATCH_SIZE);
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
		((OraclePreparedStatement)pstmt[20]).setExecuteBatch(BATCH_SIZE);
	    }
	    for(Face f : (HashSet<Face>)faceChangedList) {
		// The universe face is skipped here; only its island lists are written, by the statement
		// below.
		if (f.id != UNIVERSE_FACE) {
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
	    Face f = getFace(UNIVERSE_FACE);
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
	    // An InvalidTopoOperationException from clearCache is swallowed; whatever clearCache
	    // throws, the flags are reset and the connection rollback still runs.
	    clearCache(); 
	} catch (InvalidTopoOperationException ex) {
	} finally {
	    isEditable = false;
	    isUniverseLocked = false;
	    conn.rollback();
	}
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
	    if (id != UNIVERSE_FACE) {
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
	if (fid == UNIVERSE_FACE) { 
	    if (option == 0) { throw new TopoDataException("Universe has no external boundary as requested"); }
	    if (!isWholeTopologyLoaded) { throw new TopoDataException("Cannot get boundary of universe unless whole topology is loaded"); }
	}
	Face f = getFace(fid);
	ArrayList retl = new ArrayList(20); int nexte = 0;
	// Index -1 walks the external boundary and 0 and up walk the island rings; the universe has no
	// external ring, so it starts at its islands.
	for (int j = -1; j < f.islandEdges.length; j++) {
	    if ((fid == UNIVERSE_FACE) && (j == -1)) { continue; }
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
      theFace = getFace(starFaces[ind]);
      if(!doesMoveWithinFace)
        {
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
        if (!CompGeom.inSector(starEdges[sEdge] < 0 ?
                          newCoords[sEdge][1] :
                          newCoords[sEdge][newCoords[sEdge].length - 2],
                          wedge))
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
      if(starFaces[sCtr] == UNIVERSE_FACE)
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
          Edge isoEdge = null;
          try
            { isoEdge = getEdge(theFace.islandEdges[edge]); }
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
            if(CompGeom.incPointInPolygon(isoEdge.coords[0], starEd.coords, false))
                oldParity++;
            if(CompGeom.incPointInPolygon(isoEdge.coords[0], newCoords[sEdge], false))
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
      listAdd(faceChangedList, getFace(UNIVERSE_FACE));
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
      if(starFaces[id] == UNIVERSE_FACE) continue;  // don't bother with universe face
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
        if(starFaces[fDx] == UNIVERSE_FACE) continue;  // don't bother with universe face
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
        movedNode.containFace = UNIVERSE_FACE;
        getFace(UNIVERSE_FACE).extendIslandNodes(isoNod);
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
        if(starFaces[fCx] == UNIVERSE_FACE) continue;  // don't bother with universe face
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
        theOldFace = getFace(UNIVERSE_FACE);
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

public void moveEdge(int edgeId, int originalNodeId, int newOriginalNodeId,
                     Point2DD[] newCoords)
       throws InvalidTopoOperationException, TopoEntityNotFoundException,
              Exception, SQLException
  {
  // allowIsoMove is true, so islands that change face are reassigned rather than blocking the
  // move.
  moveEdge(edgeId, originalNodeId, newOriginalNodeId, newCoords, new ArrayList(),
           new ArrayList(), true);
  }

  /**
  * Move one end of an existing edge from <code>originalNodeId</code> to
  * <code>newOriginalNodeId</code>, giving the edge the new coordinate string
  * <code>newCoords</code>. The new coordinate string must not self-intersect, must not
  * intersect other indexed edges, must not pass through isolated nodes and, unless
  * the whole topology is loaded, must lie in the edit window. Isolated nodes and
  * edges that end up on the other side of the edge are reported in
  * <code>movedIsoNodes</code> and <code>movedIsoEdges</code>; if <code>apply</code>
  * is false and any of them would move, nothing is changed.
  *
  * @param edgeId edge to move
  * @param originalNodeId node at the end that is moved
  * @param newOriginalNodeId node the moved end is moved to
  * @param newCoords new coordinate string of the edge
  * @param movedIsoNodes receives the IDs of isolated nodes that change face
  * @param movedIsoEdges receives the IDs of isolated edges that change face
  * @param apply whether to move the edge even if isolated nodes or edges change face
  * @throws InvalidTopoOperationException
  * @throws TopoEntityNotFoundException
  * @throws Exception
  * @throws SQLException
  */
  public void moveEdge(int edgeId, int originalNodeId, int newOriginalNodeId, Point2DD[] newCoords,
                         ArrayList movedIsoNodes,
  ArrayList movedIsoEdges, boolean apply)
      throws InvalidTopoOperationException, TopoEntityNotFoundException, Exception, SQLException
  {
      boolean foundOnLeft = false;
      int unmovedNodeId;
      Edge adjEdge;
      int adjEdgeId;
      Node unmovedNode;
      Node newOriginalNode;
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
            newOriginalNode = getNode(newOriginalNodeId);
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
            for (int i = 0; i < newCoords.length; i++)
            {
              if (newCoords[i].x < editWindow[0].x || newCoords[i].x > editWindow[1].x ||
                newCoords[i].y < editWindow[0].y || newCoords[i].y > editWindow[1].y)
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
          newCoords[newCoords.length - 1] : newCoords[0]))
            {
              throw new InvalidTopoOperationException("Move edge coordinates do not match "
                        + "node coordinate at unmoved end");
            }

            /* The moved end must lie on the destination node */
            if (!newOriginalNode.coord.equals(origEdge.originNode == originalNodeId ?
          newCoords[0] : newCoords[newCoords.length - 1]))
            {
              throw new InvalidTopoOperationException("Move edge coordinates do not match "
                        + "destination node coordinate at moved end");
            }

              /* Reject a self-intersecting coordinate string */
              if (CompGeom.lineStringSelfIntersects(newCoords, false))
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
                CompGeom.computeMBR(newCoords, localMBR);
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
                      intersects(newCoords, true))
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
                  // The side the destination is found on decides where the edge collection below
                  // starts.
                  foundOnLeft = true;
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
                    foundOnLeft = false;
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
            newCoords[1] : newCoords[newCoords.length - 2], sectorCoords)) {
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
              int oldFaceEdge = foundOnLeft ? absEdgeId : -absEdgeId;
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
                    for (int j = 0; j < newCoords.length - 1; j++)
                    {
                      /*
                       * Test whether the node lies on a vertex or
                       * a segment of the new coordinate string
                       */
                      if (isoNode.coord.equals(newCoords[j]) ||
                CompGeom.onLine(isoNode.coord, newCoords[j], newCoords[j + 1]))
                      {
                        isectNew = true;
                        break;
                      }
                    }
                    // The loop stops one vertex short, so the last vertex is tested separately.
                    if (isectNew || isoNode.coord.equals(newCoords[newCoords.length - 1]))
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
                    isoNowInside = CompGeom.incPointInPolygon(isoNode.coord, newCoords, isoInside);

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
                        if (oldFaceEdge == UNIVERSE_FACE || testNode == UNIVERSE_FACE)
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
                    isoNowInside = CompGeom.incPointInPolygon(isoEdge.coords[0], newCoords, isoInside);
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
                        if (oldFaceEdge == UNIVERSE_FACE || testNode == UNIVERSE_FACE)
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

                origEdge.fillCoords(newCoords);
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

                boolean affectedLeft = false;
                boolean affectedRight = false;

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
                    if (i < 0 && oldFaceEdge == UNIVERSE_FACE) continue;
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
                            // has on this ring. affectedLeft marks the left face and
                            // affectedRight the right face, for the MBR recomputation below.
                            currentFace.boundaryEdge = bd;
                            if (!faceAddedList.contains(currentFace))
                            listAdd(faceChangedList, currentFace);
                            if (j == 0)
                            {
                              affectedLeft = true;
                            }
                            else
                            {
                              affectedRight = true;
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
                // next to the moved end comes from newCoords and not the old geometry. It fills edgeMap
                // with the two signed edges at the destination node between which the moved end is
                // threaded.
                edgeMap = new int[2];
                /* Get the edge linkages that should mesh with the new end node */
                faceInto(newOriginalNode,origEdge.endNode == originalNodeId ?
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
                Face fromFace, toFace;
                Edge anEdge;

                // Every entry in movedIsoNodes is processed, including any the caller put in
                // before the call.
                for (int i = 0; movedIsoNodes != null && i < movedIsoNodes.size(); i++)
                {
                  /* Transfer islandNode between face on origEdge.boundedFaceL and origEdge.boundedFaceR */
                  testNode = ((Integer)movedIsoNodes.get(i)).intValue();
                  Node isoNode = getNode(testNode);
                  if (isoNode.containFace == origEdge.boundedFaceL)
                  {
                    fromFace = eFaceL; toFace = eFaceR;
                    isoNode.containFace = origEdge.boundedFaceR;
                  }
                  else
                  {
                    fromFace = eFaceR; toFace = eFaceL;
                    isoNode.containFace = origEdge.boundedFaceL;
                  }
                  fromFace.trimIslandNodes(testNode);
                  toFace.extendIslandNodes(testNode);
                  if (!nodeAddedList.contains(isoNode)) listAdd(nodeChangedList, isoNode);
                }

                for (int i = 0; movedIsoEdges != null && i < movedIsoEdges.size(); i++)
                {
                  /* Transfer isolated edge between face on origEdge.boundedFaceL and origEdge.boundedFaceR */
                  adjEdgeId = ((Integer)movedIsoEdges.get(i)).intValue();
                  anEdge = getEdge(adjEdgeId);
                  // The isolated edge's current face is read from the side its signed ID points
                  // to; it moves to the face on the other side of the moved edge.
                  if (adjEdgeId > 0 && anEdge.boundedFaceL == origEdge.boundedFaceL ||
                  adjEdgeId < 0 && anEdge.boundedFaceR == origEdge.boundedFaceL)
                  {
                    fromFace = eFaceL; toFace = eFaceR;
                  }
                  else
                  {
                    fromFace = eFaceR; toFace = eFaceL;
                  }
                  fromFace.trimIslandEdges(adjEdgeId);
                  toFace.extendIslandEdges(adjEdgeId);
                  testNode = adjEdgeId;
                  // Every edge on the isolated ring gets the new face on the side that ring is
                  // walked on.
                  do
                  {
                    anEdge = getEdge(testNode);
                    if (testNode > 0)
                    anEdge.boundedFaceL = toFace.id;
                    else
                    anEdge.boundedFaceR = toFace.id;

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
                  if (affectedLeft)
                  {
                    anEdge.computeMBR(localMBR1);
                    CompGeom.augmentMBR(localMBR1, localMBR2);
                  }
                  testEdge = testEdge > 0 ? anEdge.nextEdgeL : anEdge.nextEdgeR;
                }
                while (testEdge != absEdgeId);

                /* If leftface needs MBR recalculation */
                if (affectedLeft)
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
                  if (affectedRight)
                  {
                    anEdge.computeMBR(localMBR1);
                    CompGeom.augmentMBR(localMBR1, localMBR4);
                  }
                  testEdge = testEdge > 0 ? anEdge.nextEdgeL : anEdge.nextEdgeR;
                }
                while (testEdge != -absEdgeId);


                /* If right face needs MBR recalculation */
                if (affectedRight)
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

	/* ------------------------------------------------------------------ */
	/* 								ADD EDGE							  */
	/* ------------------------------------------------------------------ */
	/* The face being split keeps its current ID, the split result is     */
	/* created with a new ID.                                             */
	/**********************************************************************/
	private int addEdge(int origNode, int endNode, Point2DD[] coords, boolean doAddCheck) 
		throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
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
			int neighborEdges[] = new int[2];
			
			int oLeftEdgeId;
			int oRightEdgeId;
			
			/* Find out which face we are splitting off from */
			leftFace = faceInto(origNodeObj, coords[1], neighborEdges);
			oLeftEdgeId = neighborEdges[0];
			oRightEdgeId = neighborEdges[1];
			int rightFace;
			rightFace = faceInto(endNodeObj, coords[coords.length-2], neighborEdges);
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
			if (leftFace == UNIVERSE_FACE) {
				// The universe face has ID -1 and must be locked before it is changed.
				lockUniverse();
			}
			
			/* The edges next to the new edge at the end node. */
			int nLeftEdgeId;
			// neighborEdges now holds the neighbouring edges at the end node, from the faceInto call
			// at the end node.
			nLeftEdgeId = neighborEdges[0];
			int nRightEdgeId;
			nRightEdgeId = neighborEdges[1];
			
			/* Fetch the neighbouring edges at both ends */
			Edge oLeftEdge = getEdge(oLeftEdgeId);
			Edge oRightEdge = getEdge(oRightEdgeId);
			Edge nLeftEdge = getEdge(nLeftEdgeId);
			Edge nRightEdge = getEdge(nRightEdgeId);
			
			/* If both ends touch existing edges, walk the ring at the origin node. If it reaches the end */
			/* node, the new edge closes a ring and splits the face. */
			boolean justCleave=false;
			// The ring walk only makes sense when both nodes already touch edges. If the ring
			// leaving the origin node reaches the end node, the new edge closes a ring and the
			// face splits.
			if (oLeftEdgeId != 0 && nLeftEdgeId != 0) {
				int tempEdge = oRightEdgeId;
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
				} while (tempEdge != oRightEdgeId);
			}
			
			/* When splitting, find out whether the ring at the end node is the outer boundary of the face. */
			/* If it is not, it belongs to an island, which is no longer an island after the split. */
			boolean offToTheRight=false;
			if (justCleave) {
				if (leftFace != UNIVERSE_FACE) {
					int tempEdge = nRightEdgeId;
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
					} while (tempEdge != nRightEdgeId);
				}
				boolean disconnectedFromIsland=true;
				if (offToTheRight==false) {
					int tempEdge = nRightEdgeId;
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
					} while (tempEdge != nRightEdgeId);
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
			if (oLeftEdgeId == 0) {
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
				theNewEdge.prevEdgeL = -oLeftEdgeId;
				theNewEdge.nextEdgeR = oRightEdgeId;
				if (oLeftEdgeId>0) {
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
				if (oRightEdgeId>0) {
					oRightEdge.prevEdgeL = -newEdge;
				}
				else {
					oRightEdge.prevEdgeR = -newEdge;
				}
				if (!edgeAddedList.contains(oRightEdge)) {
					listAdd(edgeChangedList, oRightEdge);
				}
			}
			
			if (nLeftEdgeId == 0) {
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
				theNewEdge.prevEdgeR = -nLeftEdgeId;
				theNewEdge.nextEdgeL = nRightEdgeId;
				if (nLeftEdgeId>0) {
					nLeftEdge.nextEdgeR = -newEdge;
				}
				else {
					nLeftEdge.nextEdgeL = -newEdge;
				}
				if (!edgeAddedList.contains(nLeftEdge)) {
					listAdd(edgeChangedList, nLeftEdge);
				}
				if (nRightEdgeId>0) {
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
				if (oLeftEdgeId==0 && nLeftEdgeId==0) {
					/* Both end nodes were isolated, the new edge forms a new island. */
					f.extendIslandEdges(newEdge);
				}
				else if (oLeftEdgeId!=0 && nLeftEdgeId!=0) {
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
				if (areFacesIndexed && f.id!=UNIVERSE_FACE) {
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
					int tempEdge = nRightEdgeId;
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
					} while (tempEdge != nRightEdgeId);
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
							// An island that is not cached is loaded, as the boundary edges are.
							nodesMoved[i] = CompGeom.incPointInPolygon(loadNode(f.islandNodes[i]).coord, node1Edge.coords, nodesMoved[i]);
						}
					}
					for (i=0;i<f.islandEdges.length;i++) {
						try {
							edgesMoved[i] = CompGeom.incPointInPolygon(getEdge(f.islandEdges[i]).coords[0], node1Edge.coords, edgesMoved[i]);
						} 
						catch (TopoEntityNotFoundException e) {
							edgesMoved[i] = CompGeom.incPointInPolygon(loadEdge(f.islandEdges[i]).coords[0], node1Edge.coords, edgesMoved[i]);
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
				if (leftFace!=UNIVERSE_FACE) {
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
					if (f.id!=UNIVERSE_FACE) {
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
					// The statement is prepared on first use and kept in its slot for reuse.
					if (pstmt[PSTMT_TRANSACT_INSERT1]==null)
						pstmt[PSTMT_TRANSACT_INSERT1]=conn.prepareStatement(sqlTransactPrepString);
					/* Record the split of the new face from the old one in the relation table. */
					pstmt[PSTMT_TRANSACT_INSERT1].setInt(1, nFace.id);
					pstmt[PSTMT_TRANSACT_INSERT1].setInt(2, 3);
					pstmt[PSTMT_TRANSACT_INSERT1].setString(3, insertString);
					pstmt[PSTMT_TRANSACT_INSERT1].setInt(4, f.id);
					pstmt[PSTMT_TRANSACT_INSERT1].executeUpdate();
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
		throws TopoEntityNotFoundException, SQLException, InvalidTopoOperationException
	{
		return addLoop(startNode, coords, true);
	}

	// Adds a loop to the topology.
	//
	// In: originNode: a node in the topology
	//     coords: a coordinate list where the first point is equal to the
	//     last, and the first point lies on the node.
	//     checkCrossings: whether to check for self-intersections and
	//     intersections with indexed edges.
	// Returns the ID of the new edge; a new face is created inside the loop.
	//
	private int addLoop(
		int originNode,
		Point2DD[] coords,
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
				for (int i = 0; i < coords.length; i++) {
					if (coords[i].x < this.editWindow[0].x ||
						coords[i].x > this.editWindow[1].x ||
						coords[i].y < this.editWindow[0].y ||
						coords[i].y > this.editWindow[1].y)
						throw new InvalidTopoOperationException("Attempted add loop operation outside the update window");
				}
			}

			// A closed ring needs three distinct points plus the repeated first point.
			if (coords.length < 4)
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
			if (!node.coord.equals(coords[0]) || !node.coord.equals(coords[coords.length -1]))
				throw new InvalidTopoOperationException("Coordinates passed to addLoop do not match node " + originNode + " at endpoints");

			Point2DD[] mbr = new Point2DD[2];
			mbr[0] = new Point2DD();
			mbr[1] = new Point2DD();
			CompGeom.computeMBR(coords,mbr);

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
				if (CompGeom.lineStringSelfIntersects(coords,true))
					throw new InvalidTopoOperationException(" Added loop has a self-intersection");

				// check for crossings with existing edges
				ArrayList edgesCrossing = new ArrayList(6);

				if (this.areEdgesIndexed)
				{
					if (this.edgeRTree.search(tempBox,edgesCrossing))
					{
						for (int i = 0; i < edgesCrossing.size(); i++)
						{
							if (((Edge)edgesCrossing.get(i)).intersects(coords,true))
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
			int faceInto1 =faceInto(node, coords[1], connectingEdges1);
			int faceInto2= faceInto(node, coords[coords.length-2], connectingEdges2);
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
					
					// Stops one short so coords[j+1] stays in range. The last point equals the first,
					// so it is still checked.
					for (int j = 0; j < (coords.length - 1); j++)
					{
						if (p_node.coord.equals(coords[j]) ||
						    CompGeom.onLine(p_node.coord,coords[j],coords[j+1]))
							throw new InvalidTopoOperationException("Add loop coordinates would overlap isolated node ID " +
								p_node.id);
					}
				}
			 } // end test for isolated nodes

			// The universe face (-1) is locked before any in-memory change is made.
			if (faceInto == UNIVERSE_FACE) {
				lockUniverse();
			}


			// Give the preprocessor a chance to reject the loop.
			//
			if (this.tp != null)
			{
				if (!this.tp.addLoopPre(originNode, coords, this))
				{
						throw new InvalidTopoOperationException("Add loop operation failed preprocessing");
				}
			}

			// Orientation decides which side of the new edge faces the new face.
			clockwise= CompGeom.isClockwise(coords);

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
					if (faceInto == UNIVERSE_FACE && k == -1)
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
							coords, false);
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
			newEdge.fillCoords(coords);

			// Move isolated nodes and island rings that lie inside the loop
			// from the enclosing face to the new face.
			//
			IntArrayList nodesInsideF = new IntArrayList(p_face.islandNodes.length);
			IntArrayList edgesInsideF = new IntArrayList(p_face.islandEdges.length);
			IntArrayList noIslands = new IntArrayList(0);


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
				if (CompGeom.incPointInPolygon(node_x.coord, coords, false)) {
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
					p_edge.coords[p_edge.coords.length-1], coords, false)){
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
				p_face.adjustIslandNodes(nodesInsideF, noIslands);
				p_face.adjustIslandEdges(edgesInsideF, noIslands);
				newFace.adjustIslandNodes(noIslands, nodesInsideF);
				newFace.adjustIslandEdges(noIslands, edgesInsideF);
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

				// Statement slot PSTMT_TRANSACT_INSERT1 is prepared on first use and reused afterwards.
				if (this.pstmt[PSTMT_TRANSACT_INSERT1] == null) {
					this.pstmt[PSTMT_TRANSACT_INSERT1] = this.conn.prepareStatement(sqlTransactPrepString);
				}

				this.pstmt[PSTMT_TRANSACT_INSERT1].setInt(1,newFaceID);
				// 3: face entity type
				this.pstmt[PSTMT_TRANSACT_INSERT1].setInt(2,3);
				this.pstmt[PSTMT_TRANSACT_INSERT1].setString(3,insertString);
				this.pstmt[PSTMT_TRANSACT_INSERT1].setInt(4,faceInto);

				this.pstmt[PSTMT_TRANSACT_INSERT1].executeUpdate();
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
		if (!(geomType == JGeometry.GTYPE_CURVE ||
		     geomType == JGeometry.GTYPE_MULTICURVE)) {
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
			Point2DD[] vertices = new Point2DD[(end-start)/2 + 1];
			for (int j = start; j <= end; j +=2)
			{
				vertices[pp++] = new Point2DD(ordinates[j],ordinates[j+1]);
			}

			// Closed rings with fewer than four points add nothing.
			if (vertices[0].equals(vertices[vertices.length - 1]) &&
			    vertices.length<4)
			{
				returnArrays[i] = new int[0];
			}
			else
			{
				returnArrays[i] = this.addLinearGeometry(vertices);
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
	public int[] addLinearGeometry(Point2DD[] vertices) throws InvalidTopoOperationException, SQLException,
			TopoEntityNotFoundException, Exception {
		// 2 is the line string type.
		return addLinearGeometry(vertices,JGeometry.GTYPE_CURVE);	
	}

    /**
     * A vertex of the new line in a doubly linked list. index is the input position, and points
     * inserted later keep 0. pendingPoints holds points still to be inserted after this one, and
     * nodeID 0 means no node has been assigned yet.
     */
    class SmartPoint {
        int index;
        Point2DD coord = new Point2DD();
        SmartPoint next = null;
        SmartPoint prev = null;
        ArrayList pendingPoints = null;

        // ids of the nodes already matched against this point
        IntArrayList nodeList = null;
        int nodeID;

        SmartPoint() {
        }

        SmartPoint(Point2DD src) {
            coord.x = src.x;
            coord.y = src.y;
        }

        SmartPoint(int index, Point2DD src) {
            this.index = index;
            coord.x = src.x;
            coord.y = src.y;
        }
    }

    /**
     * Orders points by distance from p, so the points collected for one segment are linked in
     * along it in order.
     */
    class AlongSegmentComparator implements Comparator {

        Point2DD p;

        AlongSegmentComparator(Point2DD src) {
            p = new Point2DD(src);
        }

        public int compare(Object o, Object o1) {
            // Squared distances order points the same way as distances along a straight segment:
            // from (0,0), (1,0) gives 1 and (3,0) gives 9, so (1,0) comes first.
            double d = (((SmartPoint)o).coord.x-p.x)*(((SmartPoint)o).coord.x-p.x)+(((SmartPoint)o).coord.y-p.y)*(((SmartPoint)o).coord.y-p.y);
            double d1 = (((SmartPoint)o1).coord.x-p.x)*(((SmartPoint)o1).coord.x-p.x)+(((SmartPoint)o1).coord.y-p.y)*(((SmartPoint)o1).coord.y-p.y);
            if (d > d1) {
                return 1;
            } else if (d == d1) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * A pending split of an existing edge: coord is where the node goes, vertex is the edge vertex
     * or segment index, sp is the line point that takes the new node id, and openSet is passed to
     * addNode as is.
     */
    class EdgeSplit {

        Point2DD coord = new Point2DD();
        SmartPoint sp;
        int vertex;
        boolean openSet;

        EdgeSplit() {
        }

        EdgeSplit(Point2DD src, SmartPoint sp, int vertex, boolean openSet) {
            coord.x = src.x;
            coord.y = src.y;
            this.sp = sp;
            this.vertex = vertex;
            this.openSet = openSet;
        }
    }

    /**
     * Requires loaded, editable data, both indexes built, and every vertex inside editWindow
     * unless the whole topology is loaded. Returned ids are negative where an existing edge is
     * reused in reverse.
     */
    private int[] addLinearGeometry(Point2DD[] vertices, int geomType)
        throws InvalidTopoOperationException, SQLException, TopoEntityNotFoundException, Exception {
        // geomType is 2 for a line string and 3 for a polygon;
        // returns the ids of the edges that make up the geometry
        if(!this.isWindowLoaded && !this.isWholeTopologyLoaded)
            throw new InvalidTopoOperationException(
                "Attempted to invoke add linear geometry with no data loaded");
        if(!this.isEditable)
            throw new InvalidTopoOperationException(
                "Attempted to invoke add linear geometry on read-only data");
        if(!this.isWholeTopologyLoaded) {
            for(int v = 0; v < vertices.length; v++) {
                // editWindow[0] holds the minimum corner and editWindow[1] the maximum corner.
                if(vertices[v].x < this.editWindow[0].x || vertices[v].x > this.editWindow[1].x ||
                   vertices[v].y < this.editWindow[0].y || vertices[v].y > this.editWindow[1].y)
                    throw new InvalidTopoOperationException(
                        "Attempted to add linear geometry outside the update window");
            }
        }
        if(geomType == JGeometry.GTYPE_CURVE && vertices.length < 2)
            throw new InvalidTopoOperationException(
                "Line geometry passed to addLinearGeometry must have at least 2 vertices");
        // The ring repeats its first vertex at the end, so four vertices is the smallest triangle.
        if(geomType == JGeometry.GTYPE_POLYGON && vertices.length < 4)
            throw new InvalidTopoOperationException(
                "Polygon geometry passed to addLinearGeometry must have at least 4 vertices");
        if (!this.areEdgesIndexed || !this.areFacesIndexed) {
            throw new InvalidTopoOperationException(
                "addLinearGeometry cannot be processed without both edge and face indexes");
        }
        int nodeCount = 0;
        Point2DD crossingPoint = new Point2DD();
        // Nonzero means a failure calls rollbackDB before the exception is rethrown.
        int rollback = 1;
        boolean isSplit = false;

        // Snapping happens before any coordinate is copied into a SmartPoint.
        if (this.snapGrid) vertices = snapToGrid(vertices);
        SmartPoint firstPoint = null;
        SmartPoint pS = null;
        SmartPoint pS0 = null;
        SmartPoint pS1;
        SmartPoint newPoint;
        // initialize R-Tree
        RTree smallLineSegments = new RTree(2, 5, 1);
        // create array for boxes
        double[][][] segmentBoxes = new double[vertices.length][2][2];
        // create array for objects - the new smartpoint(s)
        Object[] segmentPoints = new Object[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            pS = new SmartPoint(i, vertices[i]);
            if (i == 0) {
                firstPoint = pS;
                pS.prev = null;
            } else {
                pS.prev = pS0;
                pS0.next = pS;
            }
            // calculate the box envelope for the segment starting at this point
            segmentBoxes[i][0][0] = (i == vertices.length - 1) ? vertices[i].x : Math.min(vertices[i].x, vertices[i+1].x);
            segmentBoxes[i][0][1] = (i == vertices.length - 1) ? vertices[i].x : Math.max(vertices[i].x, vertices[i+1].x);
            segmentBoxes[i][1][0] = (i == vertices.length - 1) ? vertices[i].y : Math.min(vertices[i].y, vertices[i+1].y);
            segmentBoxes[i][1][1] = (i == vertices.length - 1) ? vertices[i].y : Math.max(vertices[i].y, vertices[i+1].y);
            segmentPoints[i] = pS;
            pS0 = pS;
        }
        pS.next = null;
        SmartPoint lastPoint = pS;
        // create the rtree with the passed geometry
        smallLineSegments.packTree(segmentBoxes, segmentPoints);

        double[][] box = new double[2][2];
        ArrayList searchResults = new ArrayList(6);
        ArrayList lineSegResults = new ArrayList(10);

        try {
            // look for segments intersecting another segment in the line just passed
            for (pS = firstPoint; pS.next.next != null; pS = pS.next) {
                box[0][0] = Math.min(pS.coord.x, pS.next.coord.x);
                box[0][1] = Math.max(pS.coord.x, pS.next.coord.x);
                box[1][0] = Math.min(pS.coord.y, pS.next.coord.y);
                box[1][1] = Math.max(pS.coord.y, pS.next.coord.y);
                lineSegResults.clear();
                smallLineSegments.search(box, lineSegResults);
                for (int i1 = 0; i1 < lineSegResults.size(); i1++) {
                    pS1 = (SmartPoint)lineSegResults.get(i1);
                    boolean intersectionPointNotMatched = true;
                    // Neighbouring segments always share an endpoint, so they are skipped, and the
                    // index test examines each pair only once. Inserted points still sit only in
                    // the pendingPoints lists here, so every list point keeps its input index.
                    if (pS1 != pS.next && pS1 != pS.prev && pS.index < pS1.index) {
                        if (pS.coord.equals(pS1.coord)) {
                            // lines touch each other
                            intersectionPointNotMatched = false;
                            crossingPoint.x = pS.coord.x;
                            crossingPoint.y = pS.coord.y;
                        } else if (CompGeom.onLine(pS1.coord, pS.coord, pS.next.coord)) {
                            intersectionPointNotMatched = false;
                            crossingPoint.x = pS1.coord.x;
                            crossingPoint.y = pS1.coord.y;
                            // crossingPoint is reused across iterations, and this constructor
                            // copies x and y, so each inserted point keeps its own coordinates.
                            newPoint = new SmartPoint(crossingPoint);
                            if (pS.pendingPoints == null)
                                pS.pendingPoints = new ArrayList(3);
                            pS.pendingPoints.add(newPoint);
                            isSplit = true;
                        } else if (pS1.next != null) {
                            if (CompGeom.onLine(pS.coord, pS1.coord, pS1.next.coord)) {
                                intersectionPointNotMatched = false;
                                crossingPoint.x = pS.coord.x;
                                crossingPoint.y = pS.coord.y;
                                newPoint = new SmartPoint(crossingPoint);
                                if (pS1.pendingPoints == null)
                                    pS1.pendingPoints = new ArrayList(3);
                                pS1.pendingPoints.add(newPoint);
                                isSplit = true;
                            } else if (CompGeom.lineLineIntersect(pS.coord,
                                                                  pS.next.coord,
                                                                  pS1.coord,
                                                                  pS1.next.coord,
                                                                  crossingPoint)) {
                                intersectionPointNotMatched = false;
                                newPoint = new SmartPoint(crossingPoint);
                                if (pS.pendingPoints == null)
                                    pS.pendingPoints = new ArrayList(3);
                                pS.pendingPoints.add(newPoint);
                                // Each segment gets its own SmartPoint, since each becomes a
                                // separate link in the list.
                                newPoint = new SmartPoint(crossingPoint);
                                if (pS1.pendingPoints == null)
                                    pS1.pendingPoints = new ArrayList(3);
                                pS1.pendingPoints.add(newPoint);
                                isSplit = true;
                            }
                        }
                        if (!intersectionPointNotMatched) {
                            // a polygon may only touch itself where it closes
                            if (geomType == JGeometry.GTYPE_POLYGON && (pS != firstPoint || pS1 != lastPoint)) {
                                // Clearing rollback makes the catch block rethrow without calling
                                // rollbackDB.
                                rollback = 0;
                                throw new InvalidTopoOperationException("Polygon geometry self-intersects");
                            }
                            int faceID = getContainingFace(crossingPoint);
                            if (faceID == 0) {
                                // the point is not inside a face: it must lie on an existing node or edge
                                boolean pointLocated = false;
                                searchResults.clear();
                                box[0][0] = box[0][1] = crossingPoint.x;
                                box[1][0] = box[1][1] = crossingPoint.y;
                                this.faceRTree.search(box, searchResults);
                                // Face -1 is always searched, as well as the faces whose boxes
                                // hold the point.
                                searchResults.add(getFace(UNIVERSE_FACE));
                                for (int facesFound = 0; facesFound < searchResults.size(); facesFound++) {
                                    Face faceCandidate = (Face)searchResults.get(facesFound);
                                    for (int n = 0; n < faceCandidate.islandNodes.length; n++) {
                                        try {
                                            Node node = getNode(faceCandidate.islandNodes[n]);
                                            if (crossingPoint.equals(node.coord)) {
                                                pointLocated = true;
                                                break;
                                            }
                                        } catch (TopoEntityNotFoundException ex) {
                                            // ignore missing nodes
                                        }
                                    }
                                    if (pointLocated)
                                        break;
                                }
                                if (!pointLocated) {
                                    searchResults.clear();
                                    if (this.edgeRTree.search(box, searchResults)) {
                                        edgeLoop:
                                        for (int edgesFound = 0; edgesFound < searchResults.size(); edgesFound++) {
                                            Edge edgeCandidate = (Edge)searchResults.get(edgesFound);
                                            // An end node of the edge means the point is already a
                                            // node and nothing is added.
                                            if(crossingPoint.equals(getNode(edgeCandidate.originNode).coord) ||
                                               crossingPoint.equals(getNode(edgeCandidate.endNode).coord)) {
                                                pointLocated = true;
                                                break;
                                            }
                                            // Index 0 is the origin node checked above. A point
                                            // equal to vertex i2 calls addNode with false, a point
                                            // inside segment i2 with true, the same convention as
                                            // EdgeSplit.openSet.
                                            for(int i2 = 0; i2 < edgeCandidate.coords.length - 1; i2++) {
                                                if (crossingPoint.equals(edgeCandidate.coords[i2])) {
                                                    pointLocated = true;
                                                    addNode(edgeCandidate.id, crossingPoint, i2, false, false);
                                                    break edgeLoop;
                                                }
                                                if (CompGeom.onLine(crossingPoint,
                                                        edgeCandidate.coords[i2],
                                                        edgeCandidate.coords[i2+1])) {
                                                    pointLocated = true;
                                                    addNode(edgeCandidate.id, crossingPoint, i2, true, false);
                                                    break edgeLoop;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (!pointLocated) {
                                    throw new Exception(
                                            "Cannot locate a point in the topology context");
                                }
                                // A point found on an existing node or edge needs no isolated
                                // node.
                                continue;
                            }
                            // Face -1 is locked before an isolated node is added to it.
                            if (faceID == UNIVERSE_FACE) {
                                lockUniverse();
                            }
                            addIsolatedNode(faceID, crossingPoint);
                        }
                    }
                }
            }
            if (isSplit) {
                // insert the collected crossing points into the line, in order of distance along each segment
                pS = firstPoint;
                while (pS != lastPoint) {
                    if (pS.pendingPoints != null) {
                        if (pS.coord.x < pS.next.coord.x) {
                            box[0][0] = pS.coord.x;
                            box[0][1] = pS.next.coord.x;
                        } else {
                            box[0][1] = pS.coord.x;
                            box[0][0] = pS.next.coord.x;
                        }
                        if (pS.coord.y < pS.next.coord.y) {
                            box[1][0] = pS.coord.y;
                            box[1][1] = pS.next.coord.y;
                        } else {
                            box[1][1] = pS.coord.y;
                            box[1][0] = pS.next.coord.y;
                        }
                        // the old segment is replaced by its pieces
                        smallLineSegments.removeEntry(box, pS);
                        Object[] newPointsSortList = pS.pendingPoints.toArray();
                        AlongSegmentComparator sC = new AlongSegmentComparator(pS.coord);
                        Arrays.sort(newPointsSortList, 0, newPointsSortList.length, sC);
                        SmartPoint sN1 = pS.next;
                        pS1 = pS;
                        for (int i1N = 0; i1N < newPointsSortList.length; i1N++) {
                            pS1.next = (SmartPoint)newPointsSortList[i1N];
                            box[0][0] = (pS1.coord.x < pS1.next.coord.x) ? pS1.coord.x : pS1.next.coord.x;
                            box[0][1] = (pS1.coord.x > pS1.next.coord.x) ? pS1.coord.x : pS1.next.coord.x;
                            box[1][0] = (pS1.coord.y < pS1.next.coord.y) ? pS1.coord.y : pS1.next.coord.y;
                            box[1][1] = (pS1.coord.y > pS1.next.coord.y) ? pS1.coord.y : pS1.next.coord.y;
                            smallLineSegments.addEntry(box, pS1);
                            pS1.next.prev = pS1;
                            pS1 = pS1.next;
                        }
                        pS1.next = sN1;
                        box[0][0] = (pS1.coord.x < pS1.next.coord.x) ? pS1.coord.x : pS1.next.coord.x;
                        box[0][1] = (pS1.coord.x > pS1.next.coord.x) ? pS1.coord.x : pS1.next.coord.x;
                        box[1][0] = (pS1.coord.y < pS1.next.coord.y) ? pS1.coord.y : pS1.next.coord.y;
                        box[1][1] = (pS1.coord.y > pS1.next.coord.y) ? pS1.coord.y : pS1.next.coord.y;
                        smallLineSegments.addEntry(box, pS1);
                        sN1.prev = pS1;
                        pS.pendingPoints = null;
                        // Resumes from the last inserted point, whose next is the old successor;
                        // the inserted points have no pendingPoints lists of their own.
                        pS = pS1;
                    } else
                        pS = pS.next;
                }
            }

            boolean hasNodePoints = false;
            searchResults.clear();
            ArrayList splitList = new ArrayList(10);
            // The box of the whole new line limits which edges and faces are examined.
            double[][] mbh = smallLineSegments.getMBH();
            // match the new line against the existing edges, splitting them where they meet
            this.edgeRTree.search(mbh, searchResults);
            for (int e = 0; e < searchResults.size(); e++) {
                Edge edge = (Edge)searchResults.get(e);
                for (int end = 0; end < 2; end++) {
                    int edgeNodeID = end == 0 ? edge.originNode : edge.endNode;
                    Node node = getNode(edgeNodeID);
                    box[0][0] = box[0][1] = node.coord.x;
                    box[1][0] = box[1][1] = node.coord.y;
                    lineSegResults.clear();
                    smallLineSegments.search(box, lineSegResults);
                    for (int s = 0; s < lineSegResults.size(); s++) {
                        pS = (SmartPoint)lineSegResults.get(s);
                        // A node at an edge end is shared by every edge meeting there and can come
                        // back once per edge. Recording its id per point stops it from being
                        // counted or inserted twice, which would throw off the edge count.
                        if (pS.nodeList == null)
                            pS.nodeList = new IntArrayList(3);
                        if (!pS.nodeList.contains(edgeNodeID)) {
                            pS.nodeList.add(edgeNodeID);
                            if (pS.coord.equals(node.coord)) {
                                nodeCount++;
                                pS.nodeID = node.id;
                            } else if (pS != lastPoint
                                    && CompGeom.onLine(node.coord, pS.coord, pS.next.coord)) {
                                pS1 = new SmartPoint(node.coord);
                                nodeCount++;
                                pS1.nodeID = node.id;
                                if (pS.pendingPoints == null)
                                    pS.pendingPoints = new ArrayList(3);
                                pS.pendingPoints.add(pS1);
                                hasNodePoints = true;
                            }
                        }
                    }
                }
                splitList.clear();
                for (int v = 0; v < edge.coords.length - 1; v++) {
                    if (edge.coords[v].x < edge.coords[v + 1].x) {
                        box[0][0] = edge.coords[v].x;
                        box[0][1] = edge.coords[v + 1].x;
                    } else {
                        box[0][1] = edge.coords[v].x;
                        box[0][0] = edge.coords[v + 1].x;
                    }
                    if (edge.coords[v].y < edge.coords[v + 1].y) {
                        box[1][0] = edge.coords[v].y;
                        box[1][1] = edge.coords[v + 1].y;
                    } else {
                        box[1][1] = edge.coords[v].y;
                        box[1][0] = edge.coords[v + 1].y;
                    }
                    lineSegResults.clear();
                    smallLineSegments.search(box, lineSegResults);
                    for (int s = 0; s < lineSegResults.size(); s++) {
                        pS = (SmartPoint)lineSegResults.get(s);
                        // Vertex 0 is the origin node, already matched above.
                        if (v > 0) {
                            if (edge.coords[v].equals(pS.coord)) {
                                // no split where both lines run along each other through this vertex
                                if (pS != firstPoint && pS != lastPoint
                                        && (CompGeom.areSegmentsParallel(pS.coord, pS.next.coord,
                                        edge.coords[v], edge.coords[v + 1], true)
                                        && CompGeom.areSegmentsParallel(pS.coord, pS.prev.coord,
                                        edge.coords[v], edge.coords[v - 1], true)
                                        || CompGeom.areSegmentsParallel(pS.coord, pS.next.coord,
                                        edge.coords[v], edge.coords[v - 1], true)
                                        && CompGeom.areSegmentsParallel(pS.coord, pS.prev.coord,
                                        edge.coords[v], edge.coords[v + 1], true))) {
                                    continue;
                                }
                                nodeCount++;
                                splitList.add(new EdgeSplit(pS.coord, pS, v, false));
                                continue;
                            }
                            // An interior edge vertex lying on a new segment always becomes a line
                            // point. The edge is not split there when the tests below find it
                            // running straight along the segment.
                            if (pS != lastPoint
                                    && CompGeom.onLine(edge.coords[v], pS.coord, pS.next.coord)) {
                                pS1 = new SmartPoint(edge.coords[v]);
                                if (pS.pendingPoints == null)
                                    pS.pendingPoints = new ArrayList(3);
                                pS.pendingPoints.add(pS1);
                                hasNodePoints = true;
                                if (CompGeom.areSegmentsParallel(pS.coord, pS.next.coord,
                                        edge.coords[v - 1], edge.coords[v + 1], false)
                                        && CompGeom.areSegmentsParallel(edge.coords[v], edge.coords[v - 1],
                                        edge.coords[v], edge.coords[v + 1], false)) {
                                    continue;
                                }
                                nodeCount++;
                                splitList.add(new EdgeSplit(edge.coords[v], pS1, v, false));
                                continue;
                            }
                        }
                        // A line vertex on edge segment v splits the edge unless the line runs
                        // straight along the edge through it; the line's first and last points
                        // always split it.
                        if (CompGeom.onLine(pS.coord, edge.coords[v], edge.coords[v + 1])) {
                            if (pS == firstPoint || pS == lastPoint
                                    || !CompGeom.areSegmentsParallel(pS.prev.coord, pS.next.coord,
                                    edge.coords[v], edge.coords[v + 1], false)
                                    || !CompGeom.areSegmentsParallel(pS.prev.coord, pS.coord,
                                    pS.next.coord, pS.coord, false)) {
                                nodeCount++;
                                splitList.add(new EdgeSplit(pS.coord, pS, v, true));
                            }
                        } else if (pS != lastPoint && CompGeom.lineLineIntersect(pS.coord, pS.next.coord,
                                edge.coords[v], edge.coords[v + 1], crossingPoint)) {
                            pS1 = new SmartPoint(crossingPoint);
                            nodeCount++;
                            if (pS.pendingPoints == null)
                                pS.pendingPoints = new ArrayList(3);
                            pS.pendingPoints.add(pS1);
                            hasNodePoints = true;
                            splitList.add(new EdgeSplit(crossingPoint, pS1, v, true));
                        }
                    }
                }
                if (splitList.size() > 0) {
                    Object[] splits = splitList.toArray();
                    AlongEdgeComparator eC = new AlongEdgeComparator(edge);
                    // Splits are applied in order along the edge, so split.vertex never drops
                    // below prevVertex and the relative vertex passed to addNode stays
                    // non-negative.
                    Arrays.sort(splits, 0, splits.length, eC);
                    int prevVertex = 0;
                    for (int k = 0; k < splits.length; k++) {
                        EdgeSplit split = (EdgeSplit)splits[k];
                        // vertex positions are relative to the remaining part of the split edge
                        split.sp.nodeID = addNode(edge.id, split.coord, split.vertex - prevVertex, split.openSet, false);
                        // Each later split applies to the edge reached through nextEdgeL from the
                        // piece just made; with splits at vertices 2 and 5, addNode receives 2 and
                        // then 3.
                        edge = getEdge(edge.nextEdgeL);
                        prevVertex = split.vertex;
                    }
                }
            }
            // match the new line against the isolated nodes of the faces it covers
            searchResults.clear();
            this.faceRTree.search(mbh, searchResults);
            // Face -1 is added only when faceHashMap holds it.
            reuseInt.i = UNIVERSE_FACE;
            if (faceHashMap.containsKey(reuseInt)) {
                searchResults.add(getFace(UNIVERSE_FACE));
            }
            for (int f = 0; f < searchResults.size(); f++) {
                Face face = (Face)searchResults.get(f);
                for (int n = 0; n < face.islandNodes.length; n++) {
                    Node node;
                    try {
                        node = getNode(face.islandNodes[n]);
                    } catch (TopoEntityNotFoundException ex) {
                        // Island nodes that cannot be loaded are skipped.
                        continue;
                    }
                    box[0][0] = box[0][1] = node.coord.x;
                    box[1][0] = box[1][1] = node.coord.y;
                    lineSegResults.clear();
                    smallLineSegments.search(box, lineSegResults);
                    for (int s = 0; s < lineSegResults.size(); s++) {
                        pS = (SmartPoint)lineSegResults.get(s);
                        if (node.coord.equals(pS.coord)) {
                            nodeCount++;
                            pS.nodeID = node.id;
                        } else if (pS != lastPoint && CompGeom.onLine(node.coord, pS.coord, pS.next.coord)) {
                            pS1 = new SmartPoint(node.coord);
                            nodeCount++;
                            pS1.nodeID = node.id;
                            if (pS.pendingPoints == null)
                                pS.pendingPoints = new ArrayList(3);
                            pS.pendingPoints.add(pS1);
                            hasNodePoints = true;
                        }
                    }
                }
            }
            // This second insertion pass does not update smallLineSegments, which is not searched
            // again after this point.
            if (hasNodePoints) {
                for (pS = firstPoint; pS != lastPoint; pS = pS.next) {
                    if (pS.pendingPoints != null) {
                        Object[] newPointsSortList = pS.pendingPoints.toArray();
                        AlongSegmentComparator sC = new AlongSegmentComparator(pS.coord);
                        Arrays.sort(newPointsSortList, 0, newPointsSortList.length, sC);
                        SmartPoint sN1 = pS.next;
                        pS1 = pS;
                        for (int k = 0; k < newPointsSortList.length; k++) {
                            pS1.next = (SmartPoint)newPointsSortList[k];
                            pS1.next.prev = pS1;
                            pS1 = pS1.next;
                        }
                        pS1.next = sN1;
                        sN1.prev = pS1;
                        pS = pS1;
                        pS.pendingPoints = null;
                    }
                }
            }
            // the ends of the line always become nodes
            if (firstPoint.nodeID == 0) {
                firstPoint.nodeID = addIsolatedNode(firstPoint.coord);
                nodeCount++;
            }
            if (lastPoint.nodeID == 0) {
                lastPoint.nodeID = addIsolatedNode(lastPoint.coord);
                nodeCount++;
            }
            // build one edge between each pair of consecutive nodes, reusing an existing edge where one matches
            int[] edgeIDs = new int[nodeCount - 1];
            int edgeIndex = -1;
            pS = firstPoint;
            int endNodeID = firstPoint.nodeID;
            nextEdge:
            while (pS.next != null) {
                searchResults.clear();
                edgeIndex++;
                pS1 = pS;
                int startNodeID = endNodeID;
                // Collects coordinates up to the next point that carries a node. This ends because
                // lastPoint was given a node just above.
                do {
                    searchResults.add(pS1.coord);
                    pS1 = pS1.next;
                } while (pS1.nodeID == 0);
                pS = pS1;
                searchResults.add(pS1.coord);
                endNodeID = pS1.nodeID;
                int[] startStar = getNodeStar(startNodeID);
                int[] endStar = getNodeStar(endNodeID);
                Point2DD[] edgePoints = new Point2DD[searchResults.size()];
                for (int k = 0; k < edgePoints.length; k++) {
                    edgePoints[k] = new Point2DD((Point2DD)searchResults.get(k));
                }
                for (int k = 0; k < startStar.length; k++) {
                    for (int m = 0; m < endStar.length; m++) {
                        // An existing edge that already joins the two nodes appears in the two
                        // stars with opposite signs. A positive entry is compared through the
                        // edge's first segment and a negative one through its reversed last
                        // segment. Only when that matches the first new segment is the id, sign
                        // included, reused instead of adding a second edge.
                        if (endStar[m] == -startStar[k]) {
                            Edge edge = getEdge(startStar[k]);
                            if (startStar[k] > 0 && CompGeom.areSegmentsParallel(edge.coords[0], edge.coords[1],
                                    edgePoints[0], edgePoints[1], true) || startStar[k] < 0
                                    && CompGeom.areSegmentsParallel(edge.coords[edge.coords.length - 1],
                                    edge.coords[edge.coords.length - 2], edgePoints[0], edgePoints[1], true)) {
                                edgeIDs[edgeIndex] = startStar[k];
                                continue nextEdge;
                            }
                        }
                    }
                }
                edgeIDs[edgeIndex] = addEdge(startNodeID, endNodeID, edgePoints, false);
            }
            if (geomType == JGeometry.GTYPE_POLYGON) {
                // a closed polygon does not need a node where it starts
                try {
                    // If this throws InvalidTopoOperationException, the edge ids are returned
                    // unchanged.
                    removeNode(getEdge(edgeIDs[0]).originNode);
                    int[] mergedEdgeIDs = new int[edgeIDs.length - 1];
                    // After removeNode, one of the first and last edge ids may no longer exist.
                    // With edges 5, 6, 7: if 7 is gone the result is 5, 6, otherwise 6, 7.
                    reuseInt.i = Math.abs(edgeIDs[edgeIDs.length - 1]);
                    if (!edgeHashMap.containsKey(reuseInt)) {
                        for (int k = 0; k < edgeIDs.length - 1; k++) {
                            mergedEdgeIDs[k] = edgeIDs[k];
                        }
                    } else {
                        for (int k = 1; k < edgeIDs.length; k++) {
                            mergedEdgeIDs[k - 1] = edgeIDs[k];
                        }
                    }
                    edgeIDs = mergedEdgeIDs;
                } catch (InvalidTopoOperationException e) {
                }
            }
            return edgeIDs;
        } catch(Exception e) {
            if (rollback != 0)
                rollbackDB();
            throw e;
        }
    }

    class AlongEdgeComparator implements Comparator
    {
        Edge e;
        AlongEdgeComparator(Edge _e)
        {
           e = _e;
        }
        public int compare(Object o1, Object o2)
        {
            EdgeSplit sp1 = (EdgeSplit)o1;
            EdgeSplit sp2 = (EdgeSplit)o2;
            // Splits are ordered by the vertex they follow, so every split after vertex 2 comes
            // before any split after vertex 3.
            if (sp1.vertex > sp2.vertex) return 1;
            if (sp1.vertex < sp2.vertex) return -1;
            // At the same vertex, a split lying exactly on the vertex sorts before one lying
            // inside the following segment. Ties after that are broken by distance from the
            // vertex.
            if (sp1.openSet && !sp2.openSet) return 1;
            if (sp2.openSet && !sp1.openSet) return -1;

            Point2DD p = e.coords[sp1.vertex];
            double d1 = (sp1.coord.x - p.x)*(sp1.coord.x - p.x) +(sp1.coord.y - p.y)*(sp1.coord.y - p.y);
            double d2 = (sp2.coord.x - p.x)*(sp2.coord.x - p.x) +(sp2.coord.y - p.y)*(sp2.coord.y - p.y);
            if(d1>d2) return 1;
            if (d1==d2) return 0;
            return -1;
        }
    }

    class PointStackEntry
    {
         SmartPoint sp;
         boolean fromTree;
         PointStackEntry() {}
         PointStackEntry(SmartPoint _sp, boolean _fromTree)
         {
             sp = _sp;
             fromTree = _fromTree;
         }
    }

    /**
     * Inserts a polygon geometry and its constitutive edges into the
     * topological data model representation.  Returns (as an <code>int[]</code>) 
     * the array of all new face IDs.
     * @param geom The polygon geometry being inserted
     * @return The array of all new face IDs.
     * @throws InvalidTopoOperationException if the parameter is geometrically invalid 
     * @throws SQLException if a SQL Error is encountered
     * @throws TopoEntityNotFoundException is an internal edge creation procedure is invoked with an invalid argument or another internal error occurs.
     * @throws Exception if another error is encountered
     */

    public int[] addPolygonGeometry(JGeometry geom) throws InvalidTopoOperationException, SQLException,
                                        TopoEntityNotFoundException, Exception
    {
        int geomType = geom.getType();
        // Only polygon (3) and multi-polygon (7) geometry types are accepted.
        if ((geomType!=JGeometry.GTYPE_POLYGON) && (geomType!=JGeometry.GTYPE_MULTIPOLYGON)) throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry that is not a polygon or multi-polygon");
        if (geom.getSRID()!=srid) throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry whose SRID does not match the topology");
        int elemInfoArray [] = geom.getElemInfo();
        double [] ordinatesArray = geom.getOrdinatesArray();
        // Each element takes three entries in the element info array: offset, element type and
        // interpretation.
        int rings = elemInfoArray.length / 3;

        // Arcs in polygons not currently handled
        for (int i=0; i < rings; i++)
        {
           int etype = elemInfoArray[i*3+1];
           if ((etype==5) || (etype==1005) || (etype==2005)) throw new InvalidTopoOperationException("addPolygonGeometry called with a geometry that contains circular arcs");
       }

       try
       {
           IntArrayList faceIDList = new IntArrayList(40);  
           IntArrayList holeFaceIDList = new IntArrayList(20);
           // Cycle through rings
           for (int i=rings-1; i >= 0; i--)
           {
               // prepare this ring's coordinates into ptArr
               int offset = elemInfoArray[i*3] - 1;
               // Ordinates for one ring run from its own offset to just before the next ring's.
               // Offsets in the element info are 1-based, so the next start minus 3 is the x index
               // of this ring's last point. For example, starts 1 and 11 give offset 0, endOffset
               // 8 and five points.
               int endOffset = (i==rings-1)? ordinatesArray.length-2 : elemInfoArray[(i+1)*3]-3;
               Point2DD ptArr [] = new Point2DD[(endOffset-offset)/2+1];

               // flip orientation if it is an inner boundary (= elem type 2003)
               if (elemInfoArray[i*3+1] == JGeometry.ETYPE_POLYGON_INTERIOR)
               {
                   int k=0;
                   for (int j=endOffset; j>=offset; j-=2,k++)
                   {
                       ptArr[k] = new Point2DD(ordinatesArray[j], ordinatesArray[j+1]);
                   }
                   // add the face
                   int [] fid = addPolygonGeometry(ptArr);
                   // mark this face as a hole by adding it to the holeFaceIDList
                   for (int j=0; j<fid.length; j++)
                       holeFaceIDList.add(fid[j]);
               } else
               {
                  // copy coordinates into ptArr as they are if it is a positive
                  // way outer ring (= elem type 1003)
                  int k=0;
                  for (int j=offset; j<=endOffset; j+=2,k++)
                  {
                      ptArr[k] = new Point2DD(ordinatesArray[j], ordinatesArray[j+1]);
                  }
                  // add the face
                  int [] faceIDArray = addPolygonGeometry(ptArr);

                  // add faces created by addPolygonGeometry(ptArr) to the faceIDList
                  for (int j=0; j<faceIDArray.length; j++)
                      faceIDList.add(faceIDArray[j]);
               }
           }
           // remove faces that are just holes from faceIDList
           for (int i=0; i<holeFaceIDList.size(); i++)
           {
               // Faces reported for inner rings are taken out, so the result holds only the faces
               // of outer rings.
               faceIDList.remove(faceIDList.indexOf(holeFaceIDList.get(i)));
           }

           // copy faceIDList into output array
           int [] outFaceIDArray = new int[faceIDList.size()];
           for (int i=0; i<outFaceIDArray.length; i++)
               outFaceIDArray[i] = faceIDList.getInt(i);
           return outFaceIDArray;
       } catch (Exception ex)
        {      rollbackDB();   throw ex;            }
    }

    /**
     * Inserts a polygon geometry and its constitutive edges into the
     * topological data model representation.  Returns (as an <code>int[]</code>) 
     * the array of all new face IDs.
     * @param ptArr The vertices of the polygon being inserted
     * @return The array of all new face IDs.
     * @throws InvalidTopoOperationException if the parameter is geometrically invalid 
     * @throws SQLException if a SQL Error is encountered
     * @throws TopoEntityNotFoundException is an internal edge creation procedure is invoked with an invalid argument or another internal error occurs.
     * @throws Exception if another error is encountered
     */
    public int[] addPolygonGeometry(Point2DD ptArr[]) throws InvalidTopoOperationException, SQLException,
                                        TopoEntityNotFoundException, Exception
    {

        if (!(ptArr[0].equals(ptArr[ptArr.length-1])))
        throw new InvalidTopoOperationException("First and last vertex of polygon input do not coincide");

        // Only counterclockwise rings are accepted, because the left-face logic below relies on
        // the interior lying to the left.
        if (CompGeom.isClockwise(ptArr))
        throw new InvalidTopoOperationException("Input polygon is clockwise");

        try
        {
            int [] addedEdgeAry = addLinearGeometry(ptArr,JGeometry.GTYPE_POLYGON);

            // make a list of all the faces on the left and on the right
            IntArrayList leftFaceList = new IntArrayList(20);
            IntArrayList rightFaceList = new IntArrayList(20);
            for (int i=0; i<addedEdgeAry.length; i++)
            {
                Edge e = getEdge(addedEdgeAry[i]);
                // A negative edge ID has the ring running against the edge's stored direction, so
                // its right face is the one on the ring's left. For a counterclockwise ring, the
                // left side is the interior.
                int face_id = (addedEdgeAry[i]>0)? e.boundedFaceL : e.boundedFaceR;
                if (!leftFaceList.contains(face_id))
                    leftFaceList.add(face_id);
                face_id = (addedEdgeAry[i]>0)? e.boundedFaceR : e.boundedFaceL;
                if (!rightFaceList.contains(face_id))
                    rightFaceList.add(face_id);
            }

            double [][]face_mbr_mat = new double[2][2];
            Point2DD []edge_mbr = new Point2DD[2];
            edge_mbr[0] = new Point2DD();
            edge_mbr[1] = new Point2DD();
            Point2DD midPoint = new Point2DD();
            ArrayList candidateFaceList = new ArrayList(40);
            // We are trying to find any faces inside this polygon

            CompGeom.computeMBR(ptArr,edge_mbr);
            // Rows are axes and columns are min then max, the layout the R-tree search takes.
            face_mbr_mat[0][0] = edge_mbr[0].x;
            face_mbr_mat[0][1] = edge_mbr[1].x;
            face_mbr_mat[1][0] = edge_mbr[0].y;
            face_mbr_mat[1][1] = edge_mbr[1].y;
            Face f;
            // find the MBRs inside this one
            faceRTree.search(face_mbr_mat, candidateFaceList);

            for (int i=0; i<(candidateFaceList.size()); i++)
            {
                f = (Face)candidateFaceList.get(i);
                if (!(leftFaceList.contains(f.id) || rightFaceList.contains(f.id)))
                {
                    // test the midpoint of the face's first boundary segment
                    Edge e = getEdge(f.boundaryEdge);
                    midPoint.x = (e.coords[0].x + e.coords[1].x)/2;
                    midPoint.y = (e.coords[0].y + e.coords[1].y)/2;
                    if (CompGeom.incPointInPolygon(midPoint,ptArr, false))
                    leftFaceList.add(f.id);
                }
            }
            // copy list to output array
            int [] outFaceArray = new int[(leftFaceList.size())];
            for (int i=0; i<leftFaceList.size(); i++)
                outFaceArray[i] = leftFaceList.getInt(i);
            return outFaceArray;
        } catch (Exception ex)
        {      rollbackDB();   throw ex;       }
    }

    /**
     * Deletes all nodes that are not coincident with non-trivial (not of nullnode topology type) 
     * point features
     * @return whether any node was removed
     * @throws TopoEntityNotFoundException 
     * @throws SQLException 
     */
    public boolean removeObsoleteNodes() throws TopoEntityNotFoundException,SQLException
    {
        boolean nodeRemovalMade = false;
        Iterator nodeIterator = getNodeIterator();
        // get nodes into array so that removal process may not mess up the iterator
        Node [] nodeAry = new Node[nodeHashMap.size()];
        for (int i=0; i<nodeAry.length; i++)
            nodeAry[i] = (Node)nodeIterator.next();

        for (int i=0; i<nodeAry.length; i++)
            if (nodeAry[i].containFace == 0)
                try
                {
                    removeNode(nodeAry[i].id);
                    nodeRemovalMade = true;
                } catch (InvalidTopoOperationException ex) { ; }

        return nodeRemovalMade;
    }

    /**
     * Inserts an isolated point geometry into the topological data model representation.
     * Returns the ID of node representing the point
     * @param geom The point geometry being inserted
     * @return The ID of the node representing the point.
     * @throws InvalidTopoOperationException if the parameter is geometrically invalid 
     * @throws SQLException if a SQL Error is encountered
     * @throws TopoEntityNotFoundException is an internal edge creation procedure is invoked with an invalid argument or another internal error occurs.
     * @throws Exception if another error is encountered
     */

    public int addPointGeometry(JGeometry geom) throws InvalidTopoOperationException, SQLException,
                                        TopoEntityNotFoundException, Exception
    {
      if (geom.getType()!=JGeometry.GTYPE_POINT) throw new InvalidTopoOperationException("addPointGeometry called with a geometry that is not a point");
      Point2D pt = geom.getJavaPoint();
      return addPointGeometry(new Point2DD(((Point2D.Double)pt).x, ((Point2D.Double)pt).y));
    }

    public int addPointGeometry(Point2DD intersectionPoint) throws InvalidTopoOperationException, SQLException,
                                         TopoEntityNotFoundException, Exception
    {
        if (!isWindowLoaded && !isWholeTopologyLoaded)
           throw new InvalidTopoOperationException("Attempted to invoke add point geometry with no data loaded");
        if (!isEditable)
           throw new InvalidTopoOperationException("Attempted to invoke add point geometry on read-only data");

        // The window test is inclusive, so a point on the window border is accepted. It is skipped
        // entirely once the whole topology is loaded.
        if ((!isWholeTopologyLoaded) && ((intersectionPoint.x < editWindow[0].x) || (intersectionPoint.x > editWindow[1].x) || (intersectionPoint.y < editWindow[0].y) || (intersectionPoint.y > editWindow[1].y)))
            throw new InvalidTopoOperationException("Attempted to add point geometry outside the update window");

        // Snapping comes before any lookup, so the exact equals tests below compare snapped
        // coordinates.
        if (snapGrid)
        snapToGrid(intersectionPoint);

        // Only failures from here on trigger rollbackDB. The checks above throw without rolling
        // back.
        try
        {
            int faceID = getContainingFace(intersectionPoint);
            // A nonzero face means the point lies inside a face and becomes an isolated node
            // there. Zero sends it to the edge and node search.
            if (faceID!=0)
                return addIsolatedNode(faceID, intersectionPoint);
            else
            if (areEdgesIndexed && areFacesIndexed)
            {
               // Search edge tree
               double [][]mbr = new double[2][2];
               ArrayList candidateList = null;
               // The search box collapses to the point itself.
               mbr[0][0] = mbr[0][1] = intersectionPoint.x;
               mbr[1][0] = mbr[1][1] = intersectionPoint.y;
               // search edge r tree to try and find the edge
               candidateList = new ArrayList(5);
               edgeRTree.search(mbr,candidateList);
               Edge e;
               for (int i=0; i<candidateList.size(); i++)
               {   
                  e = (Edge)candidateList.get(i);
                  // contains first node
                  if (intersectionPoint.equals(getNode(e.originNode).coord))
                  {
                       return e.originNode;   
                  } else
                  // contains end node
                  if (intersectionPoint.equals(getNode(e.endNode).coord))
                  {
                       return e.endNode;   
                  } else
                  // contains another vertex of the edge
                  {
                      // The loop stops one short of the end because segment k runs from vertex k
                      // to k+1. The last coordinate is the end node, which is already checked.
                      for (int k=0; k<e.coords.length-1; k++)
                      {
                          // The vertex test runs before onLine, so a point on a vertex is reported
                          // as that vertex (false) rather than as lying inside segment k (true).
                          if (intersectionPoint.equals(e.coords[k]))
                              return addNode(e.id, intersectionPoint, k, false, false);
                          else
                          if (CompGeom.onLine(intersectionPoint, e.coords[k], e.coords[k+1]))
                             return addNode(e.id, intersectionPoint, k, true, false);                   
                      }
                  }
               }
               candidateList.clear();
               faceRTree.search(mbr, candidateList);
               // the universal face is not in the face tree, so add it
               // to the candidates explicitly
               reuseInt.i = UNIVERSE_FACE;
               if (faceHashMap.containsKey(reuseInt)) candidateList.add(getFace(UNIVERSE_FACE)); 
               Face f;
               Node n;
               for (int i=0; i<candidateList.size(); i++)
               {
                   f = (Face) candidateList.get(i);
                   for (int k=0; k<f.islandNodes.length; k++)
                   {
                       // Island nodes that cannot be fetched are skipped rather than failing the
                       // whole call.
                       try { n = getNode(f.islandNodes[k]); }
                       catch (TopoEntityNotFoundException ex) { continue; }
                       if (intersectionPoint.equals(n.coord))
                           return n.id;
                   }
               }
               // A point that matches no face, edge or node yields 0, and no node is created.
               return 0;

            } else throw new InvalidTopoOperationException("Attempted to add a point geometry without edge and face indexes");
        } catch (Exception ex)
        {
           // Any failure in the try block rolls back, including the missing-index exception thrown
           // just above.
           rollbackDB();
           throw ex;
        }
    }

    /**
     * Adjusts the vertices of an EXISTING edge. The lists of derivative edges
     * and new faces are not returned to the caller.
     * @param edgeID The edge
     * @param newCoords The new coordinates of the edge
     * @throws InvalidTopoOperationException if the parameter is geometrically invalid or edge to linear geometry conversion fails
     * @throws SQLException if a SQL Error is encountered
     * @throws TopoEntityNotFoundException is an internal edge creation procedure is invoked with an invalid argument or another internal error occurs.
     */
    

    public void changeEdgeCoords(int edgeID, Point2DD [] newCoords) throws InvalidTopoOperationException, TopoEntityNotFoundException, SQLException
    {
        // The derivative-edge and new-face lists are created here and dropped after the call.
        changeEdgeCoords(edgeID, newCoords, new ArrayList(), new ArrayList(), true);
    }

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
			double oldArea, newArea;
			double edgeArea;

			// oldArea sums the ring with the old coordinates and newArea the same ring with the
			// new ones. Each starts from this edge's own contribution.
			oldArea = edge.subtendedArea();
			newArea = CompGeom.subtendedArea(coords);
			nextEdge = edge.nextEdgeL;
			// Walks the left-face ring from nextEdgeL until it returns to edgeId. A negative ID
			// means the edge is traversed reversed, so its subtended area is subtracted.
			do {
				Edge refEdge = getEdge(nextEdge);
				edgeArea = refEdge.subtendedArea();

				if (nextEdge < 0) {
					oldArea -= edgeArea;
					newArea -= edgeArea;
				} else {
					oldArea += edgeArea;
					newArea += edgeArea;
				}
			  
			nextEdge = (nextEdge > 0) ? refEdge.nextEdgeL : refEdge.nextEdgeR;
			} while (nextEdge != edgeId);
				
				if (oldArea*newArea < 0) {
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
			if (!collectAll && ((movedIsoNodes != null && !movedIsoNodes.isEmpty()) ||
					    (movedIsoEdges != null && !movedIsoEdges.isEmpty()))) {
				return;
			}
			
			/* Mark the universe face as changed when islands move
			 * into or out of it. */

			if ((movedFace.id == UNIVERSE_FACE || 
				notMovedFace.id == UNIVERSE_FACE) &&
				(!movedNodes.isEmpty() || 
				 !notMovedNodes.isEmpty() || 
				 !movedEdges.isEmpty() || 
				 !notMovedEdges.isEmpty())) {
				// Face -1 is the universe face. It is locked before being recorded as changed.
				lockUniverse();
				if (!faceChangedList.contains(getFace(UNIVERSE_FACE))) {
					listAdd(faceChangedList, getFace(UNIVERSE_FACE));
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
			&& edge.boundedFaceL != UNIVERSE_FACE) {
			listAdd(faceChangedList, movedFace);
		    }

		    if (!faceAddedList.contains(notMovedFace)
			&& edge.boundedFaceR != UNIVERSE_FACE) {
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
				if (scopeFaceId != UNIVERSE_FACE) {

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
       
       @param edgeID         The ID of the edge that is split.
       @param pt             The coordinate of the new node.
       @param vertexPosition The vertex that becomes the node, or after which pt is inserted.
       @param isNewVertex    Whether pt is inserted as a new vertex.
       @return The id of the node added.
    */
    public int addNode (int edgeID, Point2DD pt, int vertexPosition, boolean isNewVertex) 
    		throws TopoEntityNotFoundException, InvalidTopoOperationException, SQLException {
    	return addNode (edgeID, pt, vertexPosition, isNewVertex, true);
    }

  /*
   * Splits an edge by a new node. When isNewVertex is set, pt is inserted as a
   * new vertex after vertexPosition; otherwise the existing interior vertex at
   * vertexPosition becomes the node.
   */
  private int addNode(int edgeID, Point2DD pt, int vertexPosition, boolean isNewVertex, boolean simple) throws TopoEntityNotFoundException, InvalidTopoOperationException, SQLException {
    try {
      int faceID;
      Face containFace;
      Node newNode;
      Edge edge, newEdge;
      int i;
      int numVert;
      Point2DD newCoords1[], newCoords2[], oldCoords[];
      Point2DD tmpCoords[] = new Point2DD[2];
      double mbr[][] = new double[2][2];

      if ( !isWindowLoaded && !isWholeTopologyLoaded )
        throw new InvalidTopoOperationException("Attempted add node " +
                                                "operation when there is no " +
                                                "data loaded");
      if ( !isEditable )
        throw new InvalidTopoOperationException("Attempted add node " +
                                                "operation on read-only data");
      // A null pt means an existing vertex becomes the node, so the window check is skipped.
      if ( !isWholeTopologyLoaded && pt != null &&
           (pt.x < editWindow[0].x || pt.x > editWindow[1].x ||
            pt.y < editWindow[0].y || pt.y > editWindow[1].y) )
        throw new InvalidTopoOperationException("Attempted add node " +
                                                "operation outside the update " +
                                                "window");
      try {
        edge = getEdge(edgeID);
      }
      catch (TopoEntityNotFoundException xEdge) {
        throw new InvalidTopoOperationException("addNode called with an edge " +
                                                "ID that does not exist");
      }
      // Only an interior vertex, index 1 to length-2, may become a node. A new vertex may follow
      // any position.
      if ( !isNewVertex && (vertexPosition <= 0 ||
                            vertexPosition >= edge.coords.length - 1) )
        throw new InvalidTopoOperationException("Attempted to add a node at " +
                                                "an edge terminus or outside " +
                                                "the range of the vertex " +
                                                "array");

      // Visits each face beside the edge, and only once when both sides bound the same face.
      for (int i3 = 0; i3 < (edge.boundedFaceL == edge.boundedFaceR ? 1 : 2);
           i3++) {
        faceID = i3 == 0 ? edge.boundedFaceL : edge.boundedFaceR;

        containFace = getFace(faceID);
        for (i = 0; i < containFace.islandNodes.length; i++) {
          try {
            // Island nodes that are not loaded are skipped rather than failing the operation.
            newNode = getNode(containFace.islandNodes[i]);
          }
          catch (TopoEntityNotFoundException xNode) {
            continue;
          }
          if ( newNode.coord.equals(isNewVertex ? pt : edge.coords[vertexPosition]) )
            throw new InvalidTopoOperationException("addNode coordinate " +
                                                    "coincides with an " +
                                                    "existing isolated node");
        }
      }

      // Example: with 5 coords and vertexPosition 2, an existing vertex gives piece 1 = coords
      // 0..2 (3 points) and piece 2 = 5-2 = 3 points (coords 2..4). A new vertex gives piece 1 =
      // coords 0..2 plus pt (4 points), and piece 2 = pt, coords 3, coords 4.
      numVert = vertexPosition + 1 + (isNewVertex ? 1 : 0);
      oldCoords = edge.coords;
      newCoords1 = new Point2DD[numVert];
      for (i = 0; i <= vertexPosition; i++)
        newCoords1[i] = oldCoords[i];
      if (isNewVertex)
        newCoords1[vertexPosition + 1] = new Point2DD (pt.x, pt.y);
      else
        pt = new Point2DD (oldCoords[vertexPosition].x,
                           oldCoords[vertexPosition].y);

      numVert = oldCoords.length - vertexPosition;
      newCoords2 = new Point2DD[numVert];
      newCoords2[0] = new Point2DD (pt.x, pt.y);
      for (i = 1; i < numVert; i++)
        newCoords2[i] = oldCoords[vertexPosition + i];

      tmpCoords[0] = new Point2DD();
      tmpCoords[1] = new Point2DD();

      // Splitting at an existing vertex leaves the geometry unchanged. Only an inserted vertex can
      // create new crossings.
      if ( isNewVertex && simple ) {
        if ( CompGeom.lineStringSelfIntersects(newCoords1, false) )
          throw new InvalidTopoOperationException("Add node results in " +
                                                  "self-intersection of line " +
                                                  "string");
        if ( CompGeom.lineStringSelfIntersects(newCoords2, false) )
          throw new InvalidTopoOperationException("Add node results in " +
                                                  "self-intersection of line " +
                                                  "string");
        if ( CompGeom.lineStringsIntersect(newCoords1, newCoords2, true) )
          throw new InvalidTopoOperationException("Add node results in two " +
                                                  "pieces of split edge " +
                                                  "intersecting each other");

        if ( areEdgesIndexed ) {
          CompGeom.computeMBR(newCoords1, tmpCoords);
          mbr[0][0] = tmpCoords[0].x;
          mbr[0][1] = tmpCoords[1].x;
          mbr[1][0] = tmpCoords[0].y;
          mbr[1][1] = tmpCoords[1].y;
          ArrayList list = new ArrayList(6);
          if ( edgeRTree.search(mbr, list) )
            for (int i2 = 0; i2 < list.size(); i2++) {
              Edge edge0 = (Edge)list.get(i2);
              // The edge being split overlaps its own pieces, so it is excluded.
              if ( edge0 != edge && edge0.intersects(newCoords1, true) )
                throw new InvalidTopoOperationException("add node results in " +
                                                        "an intersection with " +
                                                        "another edge");
            }

          CompGeom.computeMBR(newCoords2, tmpCoords);
          mbr[0][0] = tmpCoords[0].x;
          mbr[0][1] = tmpCoords[1].x;
          mbr[1][0] = tmpCoords[0].y;
          mbr[1][1] = tmpCoords[1].y;
          if ( edgeRTree.search(mbr, list) )
            for (int i2 = 0; i2 < list.size(); i2++) {
              Edge edge0 = (Edge)list.get(i2);
              if ( edge0 != edge && edge0.intersects(newCoords2, true) )
                throw new InvalidTopoOperationException("add node results in " +
                                                        "an intersection with " +
                                                        "another edge");
            }
        }
      }

      // The hook runs after all checks and before any mutation, so a veto leaves the cache
      // untouched.
      if ( tp != null &&
           !tp.addNodePre(edgeID, pt, vertexPosition, isNewVertex, this) )
        throw new InvalidTopoOperationException("Add node operation failed " +
                                                "preprocessing");

      // The R-tree entry is found by the MBR of the old coordinates, so it must be removed before
      // edge.coords is replaced. The shortened edge is re-added below.
      if ( areEdgesIndexed ) {
        edge.computeMBR(tmpCoords);
        mbr[0][0] = tmpCoords[0].x;
        mbr[0][1] = tmpCoords[1].x;
        mbr[1][0] = tmpCoords[0].y;
        mbr[1][1] = tmpCoords[1].y;
        // Everything below mutates cached entities. Validation failures are all thrown above this
        // point, and only SQL and lookup failures trigger a rollback.
        edgeRTree.removeEntry(mbr, edge);
      }
      edge.coords = newCoords1;

      int newNodeID = newNodeID();
      newNode = getNode(newNodeID);
      int newEdgeID = newEdgeID();
      newEdge = getEdge(newEdgeID);
      newEdge.coords = newCoords2;

      int endNodeID;

      endNodeID = edge.endNode;
      Node endNode = getNode(endNodeID);
      // The old end node now terminates the new edge, which is recorded by the negated ID.
      endNode.startEdge = -newEdgeID;
      if ( !nodeAddedList.contains(endNode) )
        listAdd(nodeChangedList, endNode);

      edge.endNode = newNodeID;

      // The old neighbour links are saved before being redirected to the new edge, because the new
      // edge inherits them.
      int oldNextEdgeL = edge.nextEdgeL;
      edge.nextEdgeL = newEdgeID;
      int oldPrevEdgeR = edge.prevEdgeR;
      edge.prevEdgeR = -newEdgeID;

      if ( areEdgesIndexed ) {
        edge.computeMBR(tmpCoords);
        mbr[0][0] = tmpCoords[0].x;
        mbr[0][1] = tmpCoords[1].x;
        mbr[1][0] = tmpCoords[0].y;
        mbr[1][1] = tmpCoords[1].y;
        edgeRTree.addEntry(mbr, edge);
      }

      newEdge.originNode = newNodeID;
      newEdge.endNode = endNodeID;
      newEdge.boundedFaceL = edge.boundedFaceL;
      newEdge.boundedFaceR = edge.boundedFaceR;
      newEdge.prevEdgeL = edgeID;
      newEdge.nextEdgeR = -edgeID;
      // The old edge's next-left was itself reversed, so its end node had no other edge. The new
      // edge takes over that dangling end and wraps onto itself.
      if (oldNextEdgeL == -edge.id) {
        newEdge.nextEdgeL = -newEdgeID;
        newEdge.prevEdgeR = newEdgeID;
      }
      else {
        newEdge.nextEdgeL = oldNextEdgeL;
        newEdge.prevEdgeR = oldPrevEdgeR;
        Edge edge2;
        try {
          // Neighbours outside the loaded data are fetched from the database.
          edge2 = getEdge(oldNextEdgeL);
        }
        catch (TopoEntityNotFoundException xEdge) {
          edge2 = loadEdge(oldNextEdgeL);
        }
        // When next-left and previous-right are the same edge with opposite sign, both updates
        // must land on one object, so edge2 is reused.
        Edge edge3 = oldNextEdgeL == -oldPrevEdgeR ? edge2 : null;
        if ( edge3 == null ) {
          try {
            edge3 = getEdge(oldPrevEdgeR);
          }
          catch (TopoEntityNotFoundException xEdge) {
            edge3 = loadEdge(oldPrevEdgeR);
          }
        }

        // The sign of the saved link tells which side of the neighbour pointed back at the split
        // edge.
        if (oldNextEdgeL > 0)
          edge2.prevEdgeL = newEdgeID;
        else
          edge2.prevEdgeR = newEdgeID;

        if (oldPrevEdgeR > 0)
          edge3.nextEdgeL = -newEdgeID;
        else
          edge3.nextEdgeR = -newEdgeID;

        if ( !edgeAddedList.contains(edge2) )
          listAdd(edgeChangedList, edge2);
        // When edge2 and edge3 are the same edge, it is listed only once.
        if ( edge3.id != edge2.id && !edgeAddedList.contains(edge3) )
          listAdd(edgeChangedList, edge3);
      }

      if ( areEdgesIndexed ) {
        newEdge.computeMBR(tmpCoords);
        mbr[0][0] = tmpCoords[0].x;
        mbr[0][1] = tmpCoords[1].x;
        mbr[1][0] = tmpCoords[0].y;
        mbr[1][1] = tmpCoords[1].y;
        edgeRTree.addEntry(mbr, newEdge);
      }

      newNode.startEdge = newEdgeID;
      newNode.coord = new Point2DD (pt.x, pt.y);
      listAdd(edgeAddedList, newEdge);
      if ( !edgeAddedList.contains(edge) )
        listAdd(edgeChangedList, edge);
      listAdd(nodeAddedList, newNode);
      // Records the new edge against the edge it was split from.
      if (haveRelationTable) {
        if (pstmt[PSTMT_TRANSACT_INSERT1] == null)
          pstmt[PSTMT_TRANSACT_INSERT1] = conn.
                                          prepareStatement(sqlTransactPrepString);
        pstmt[PSTMT_TRANSACT_INSERT1].setInt(1, newEdgeID);
        pstmt[PSTMT_TRANSACT_INSERT1].setInt(2, 2);
        pstmt[PSTMT_TRANSACT_INSERT1].setString(3, insertString);
        pstmt[PSTMT_TRANSACT_INSERT1].setInt(4, edgeID);
        pstmt[PSTMT_TRANSACT_INSERT1].executeUpdate();
      }
      return newNodeID;
    }
    catch (SQLException x) {
      rollbackDB();
      throw x;
    }
    catch (TopoEntityNotFoundException xTE) {
      rollbackDB();
      throw xTE;
    }
  }

  public int addIsolatedNode(Point2DD pt) throws TopoEntityNotFoundException,
      InvalidTopoOperationException, SQLException, Exception {
    int containFace;

    if ( !isWindowLoaded && !isWholeTopologyLoaded )
      throw new InvalidTopoOperationException("Attempted add iso node " +
                                              "operation when there is no data "+
                                              "loaded");
    if ( !isEditable )
      throw new InvalidTopoOperationException("Attempted add iso node " +
                                              "operation on read-only data");
    if ( !isWholeTopologyLoaded &&
         (pt.x < editWindow[0].x || pt.x > editWindow[1].x ||
          pt.y < editWindow[0].y || pt.y > editWindow[1].y) )
      throw new InvalidTopoOperationException("Attempted add iso node " +
                                              "operation outside the update " +
                                              "window");

    // A containing face of 0 means the point touches an existing edge or node.
    containFace = getContainingFace(pt);
    if (containFace == 0)
      throw new InvalidTopoOperationException("Attempted to add an iso node " +
                                              "that lies on an existing edge " +
                                              "or node");
    // The overload repeats the load, edit and window checks.
    return addIsolatedNode(containFace, pt);
  }

  public int addIsolatedNode(int faceID, Point2DD pt) throws
      TopoEntityNotFoundException, InvalidTopoOperationException, SQLException {
    try {
      Face fc;
      Node nd;

      if ( !isWindowLoaded && !isWholeTopologyLoaded )
        throw new InvalidTopoOperationException("Attempted add iso node " +
                                                "operation when there is no " +
                                                "data loaded");
      if ( !isEditable )
        throw new InvalidTopoOperationException("Attempted add iso node " +
                                                "operation on read-only data");
      if ( !isWholeTopologyLoaded &&
           (pt.x < editWindow[0].x || pt.x > editWindow[1].x ||
            pt.y < editWindow[0].y || pt.y > editWindow[1].y) )
        throw new InvalidTopoOperationException("Attempted add iso node " +
                                                "operation outside the update "+
                                                "window");

      try {
        fc = getFace(faceID);
      }
      catch (TopoEntityNotFoundException xFace) {
        throw new InvalidTopoOperationException("addIsolatedNode called with " +
                                                "a face ID that does not exist");
      }

      // Island nodes that are not loaded are skipped.
      for (int i2 = 0; i2 < fc.islandNodes.length; i2++) {
        try {
          nd = getNode(fc.islandNodes[i2]);
        }
        catch (TopoEntityNotFoundException xNode) {
          continue;
        }
        if ( pt.equals(nd.coord) )
          throw new InvalidTopoOperationException("Attempted to add an iso " +
                                                  "node on top of an existing " +
                                                  "one");
      }

      if ( tp != null && !tp.addIsolatedNodePre(pt, this) )
        throw new InvalidTopoOperationException("Add isolated node operation " +
                                                "failed preprocessing");

      // The face is recorded as changed only once. Face -1 is locked via lockUniverse on its first
      // change if it is not already locked.
      if ( !faceChangedList.contains(fc) && !faceAddedList.contains(fc) ) {
        if (faceID == UNIVERSE_FACE && !isUniverseLocked)
          lockUniverse();
        listAdd(faceChangedList, fc);
      }

      int newNodeID = newNodeID();
      nd = getNode(newNodeID);
      // The new node's ID is appended to the face's island list before the node's own fields are
      // set.
      fc.extendIslandNodes(newNodeID);
      nd.containFace = faceID;
      nd.coord = new Point2DD (pt.x, pt.y);
      listAdd(nodeAddedList, nd);
      return newNodeID;
    }
    catch (SQLException x) {
      rollbackDB();
      throw x;
    }
    catch (TopoEntityNotFoundException xTE) {
      rollbackDB();
      throw xTE;
    }
  }

  /**
   * Removes a node and, if two edges meet there, merges them into the one in node.startEdge,
   * deleting the other (the neighbor). An isolated node is just dropped from its face. A node with
   * a feature, a node ending only one edge, a loop node, a node on three or more edges, or one
   * whose two edges carry different lineal features is refused.
   */
  public void removeNode(int nodeId) throws InvalidTopoOperationException, SQLException,
                                            TopoEntityNotFoundException {

      if (!isWindowLoaded && !isWholeTopologyLoaded) throw new InvalidTopoOperationException("Attempted remove node operation when there is no data loaded");
      if (!isEditable) throw new InvalidTopoOperationException("Attempted remove node operation on read-only data");

      Node node;
      try {
        node = getNode(nodeId);
      }
      catch (TopoEntityNotFoundException e) {
        throw new InvalidTopoOperationException("removeNode called with a node ID that does not exist");
      }
      if (!isWholeTopologyLoaded && (node.coord.x < editWindow[0].x || node.coord.x > editWindow[1].x ||
                          node.coord.y < editWindow[0].y || node.coord.y > editWindow[1].y))
          throw new InvalidTopoOperationException("Attempted remove node operation outside the update window");

      ResultSet rs = null; //Used for relation queries
      ResultSet rs2 = null;
      try {
        //Make sure that the node we're removing doesn't have an assigned feature
        if (haveRelationTable) {
          // Statements are prepared on first use and kept in their slot.
          if (pstmt[27] == null) pstmt[27] = conn.prepareStatement(sqlGetNodeRelationPrepString);
          pstmt[27].setInt(1, nodeId);

          rs = pstmt[27].executeQuery();
          if (rs.next()) throw new InvalidTopoOperationException("Node ID " + nodeId +
                       " has assigned feature(s) and cannot be removed");
          if (rs != null)
            rs.close();
        }
        // A startEdge of 0 marks an isolated node, listed among its containing face's island
        // nodes.
        if (node.startEdge == 0) {  //Isolated node in the middle of a face
          Face face = getFace(node.containFace);

          // The universe is locked only the first time face -1 is tracked. Later calls find it
          // already in a list.
          if (!faceChangedList.contains(face) && !faceAddedList.contains(face)) {
            if (node.containFace == UNIVERSE_FACE && !isUniverseLocked) lockUniverse();
            listAdd(faceChangedList, face);
          }
          face.trimIslandNodes(nodeId);
        }
        else { //Bounds edges
          Edge neighbor;
          Edge edge = getEdge(node.startEdge);
          // A positive startEdge means this node is the edge's origin. The next edge around the
          // node is read from the side matching that direction.
          int neighborId = (node.startEdge>0) ? edge.nextEdgeR : edge.nextEdgeL;
          if (neighborId == node.startEdge)
            throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeId + " which bounds a single edge");
          else if (neighborId == -node.startEdge)
            throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeId + " which is in a loop");
          else {
            neighbor = getEdge(neighborId);
            // The walk around the node must come back to startEdge after one step, so exactly two
            // edges meet here.
            if (((neighborId>0) ? neighbor.nextEdgeR : neighbor.nextEdgeL) != node.startEdge)
              throw new InvalidTopoOperationException("Attempt to remove node ID " + nodeId +
                        " which bounds 3 or more edges");
          }

          //Check that each side's lineal relations are equivalent down to the
          //internal order
          if (haveRelationTable) {
            if (pstmt[25] == null) pstmt[25] = conn.prepareStatement(sqlGetEdgeRelationPrepString);
            // Two statements with the same SQL, because both result sets must stay open together,
            // and re-running one statement would close its earlier result set.
            if (pstmt[26] == null) pstmt[26] = conn.prepareStatement(sqlGetEdgeRelationPrepString);

            try {
              pstmt[25].setInt(1, edge.id);
              pstmt[25].setInt(2, -edge.id);
              rs = pstmt[25].executeQuery();

              pstmt[26].setInt(1, neighbor.id);
              pstmt[26].setInt(2, -neighbor.id);
              rs2 = pstmt[26].executeQuery();

              boolean rsError = false;

              //Error in the unlikely case that what one edge set returns is not
              //matched exactly by the other edge
              while (rs.next()) {
                if (!rs2.next()) {
                  rsError = true;
                  break;
                }
                if (rs.getLong(1) !=  rs2.getLong(1) || rs.getLong(2) != rs2.getLong(2)) {
                  rsError = true;
                  break;
                }
              }
              if (rsError || rs2.next()) {
                throw new InvalidTopoOperationException("Node ID " + nodeId +
                       " has mismatched lineal features on each side and can't be removed");
              }
            }
            finally {
              if (rs != null)
                rs.close();
              if (rs2 != null)
                rs2.close();
            }
          }

          //If the removed edge is an island edge of the universe polygon, lock the universe
          int containId;
          // Both faces of the neighbor are checked for the universe face (-1). Setting i to 2 ends
          // the outer loop once locked.
          if (!isUniverseLocked) {
            containId = neighbor.boundedFaceR;
            for (int i = 0; i < 2; i++) {
              Face face = getFace(containId);
              if (face.id == UNIVERSE_FACE) {
                for (int j=0; j < face.islandEdges.length; j++) {
                  if (Math.abs(face.islandEdges[j]) == Math.abs(neighborId)) {
                    lockUniverse();
                    i = 2;
                    break;
                  }
                }
              }
              containId = neighbor.boundedFaceL ;
            }
          }

          Face neighborFace = getFace(neighbor.boundedFaceL);

          //If the neighbor edge is an island edge of the face, replace it with +-EDGE ID
          if (Math.abs(neighborFace.boundaryEdge) != Math.abs(neighborId)) {
            for (int i = 0; i < neighborFace.islandEdges.length; i++) {
              if (Math.abs(neighborFace.islandEdges[i]) == Math.abs(neighborId)) {
                if (!faceAddedList.contains(neighborFace)) listAdd(faceChangedList, neighborFace);
                neighborFace.islandEdges[i] = (neighborId > 0) ? (-node.startEdge) : node.startEdge;
                break;
              }
            }
          }
          //Else the neighbor edge is the face's boundary edge
          else {
            if (!faceAddedList.contains(neighborFace)) listAdd(faceChangedList, neighborFace);
            neighborFace.boundaryEdge = (neighborId > 0) ? (-node.startEdge) : node.startEdge;
          }

          // When both sides are the same face it was already updated above, and this second pass
          // is skipped.
          if (neighbor.boundedFaceR != neighbor.boundedFaceL) {
            neighborFace = getFace(neighbor.boundedFaceR);
            //If the neighbor edge is an island edge of the face, replace it with +-EDGE ID
            if (Math.abs(neighborFace.boundaryEdge) != Math.abs(neighborId)) {
              for (int i = 0; i < neighborFace.islandEdges.length; i++) {
                if (Math.abs(neighborFace.islandEdges[i]) == Math.abs(neighborId)) {
                  if (!faceAddedList.contains(neighborFace)) listAdd(faceChangedList, neighborFace);
                  neighborFace.islandEdges[i] = (neighborId > 0) ? node.startEdge : (-node.startEdge);
                  break;
                }
              }
            }
            //Else the neighbor edge is the face's boundary edge
            else {
              if (!faceAddedList.contains(neighborFace)) listAdd(faceChangedList, neighborFace);
              neighborFace.boundaryEdge = (neighborId > 0) ? node.startEdge : (-node.startEdge);
            }
          }

          Point2DD[] tempMBR = new Point2DD[2];
          tempMBR[0] = new Point2DD();
          tempMBR[1] = new Point2DD();

          double[][] origMBR = new double[2][2];
          // The old MBRs are removed before the coordinates are merged below, since computeMBR
          // works from the current coords.
          if (areEdgesIndexed) {
            //remove the original MBRs of both edges from the R-tree
            edge.computeMBR(tempMBR);
            origMBR[0][0] = tempMBR[0].x;
            origMBR[0][1] = tempMBR[1].x;
            origMBR[1][0] = tempMBR[0].y;
            origMBR[1][1] = tempMBR[1].y;

            edgeRTree.removeEntry(origMBR, edge);

            neighbor.computeMBR(tempMBR);
            origMBR[0][0] = tempMBR[0].x;
            origMBR[0][1] = tempMBR[1].x;
            origMBR[1][0] = tempMBR[0].y;
            origMBR[1][1] = tempMBR[1].y;

            edgeRTree.removeEntry(origMBR, neighbor);
          }

          //Modify the surviving edge with new references to the surviving node

          Node other=null;
          Edge thisIncident = null;
          Edge oppositeIncident = null;
          boolean isDanglingFromNeighbor = true;
          // Four cases, by whether this node is the surviving edge's origin or end and by the
          // neighbor's direction. The surviving edge takes the neighbor's far node as its new end
          // there.
          if (node.startEdge > 0) {
            if (neighborId > 0) {
              edge.originNode= neighbor.endNode;
              other = getNode(neighbor.endNode);
              other.startEdge = node.startEdge;
              // If the neighbor's next edge at the far node is itself reversed, the far node has
              // no other edge. The surviving edge then links back to itself there, and there are
              // no incident edges to relink.
              if (neighbor.nextEdgeL == -neighborId) {
                 //the neighbor edge is an edge dangling from the node to be removed
                edge.prevEdgeL = -node.startEdge;
                edge.nextEdgeR = node.startEdge;
                isDanglingFromNeighbor = false;
              }
              else {
                edge.nextEdgeR = neighbor.nextEdgeL;
                thisIncident = getEdge(neighbor.nextEdgeL);
                if (neighbor.nextEdgeL > 0)
                  thisIncident.prevEdgeL = -node.startEdge;
                else
                  thisIncident.prevEdgeR = -node.startEdge;
                edge.prevEdgeL = neighbor.prevEdgeR;
                oppositeIncident = getEdge(neighbor.prevEdgeR);
                if (neighbor.prevEdgeR > 0)
                  oppositeIncident.nextEdgeL = node.startEdge;
                else
                  oppositeIncident.nextEdgeR = node.startEdge;
              }
            }
            else {
              edge.originNode= neighbor.originNode;
              other = getNode(neighbor.originNode);
              other.startEdge = node.startEdge;
              if (neighbor.nextEdgeR == -neighborId) {
                 //the neighbor edge is an edge dangling from the node to be removed
                edge.prevEdgeL = -node.startEdge;
                edge.nextEdgeR = node.startEdge;
                isDanglingFromNeighbor = false;
              }
              else {
                edge.nextEdgeR = neighbor.nextEdgeR;
                thisIncident = getEdge(neighbor.nextEdgeR);
                if (neighbor.nextEdgeR > 0)
                  thisIncident.prevEdgeL = -node.startEdge;
                else
                  thisIncident.prevEdgeR = -node.startEdge;
                edge.prevEdgeL = neighbor.prevEdgeL;
                oppositeIncident = getEdge(neighbor.prevEdgeL);
                if (neighbor.prevEdgeL > 0)
                  oppositeIncident.nextEdgeL = node.startEdge;
                else
                  oppositeIncident.nextEdgeR = node.startEdge;
              }
            }
          }
          else {
            if (neighborId > 0) {
              edge.endNode = neighbor.endNode;
              other = getNode(neighbor.endNode);
              other.startEdge = node.startEdge;

              if (neighbor.nextEdgeL == -neighborId) {
                 //the neighbor edge is an edge dangling from the node to be removed
                edge.nextEdgeL = node.startEdge;
                edge.prevEdgeR = -node.startEdge;
                isDanglingFromNeighbor = false;
              }
              else {
                edge.nextEdgeL = neighbor.nextEdgeL;
                thisIncident = getEdge(neighbor.nextEdgeL);
                if (neighbor.nextEdgeL > 0)
                  thisIncident.prevEdgeL = -node.startEdge;
                else
                  thisIncident.prevEdgeR = -node.startEdge;
                edge.prevEdgeR = neighbor.prevEdgeR;
                oppositeIncident = getEdge(neighbor.prevEdgeR);
                if (neighbor.prevEdgeR > 0)
                  oppositeIncident.nextEdgeL = node.startEdge;
                else
                  oppositeIncident.nextEdgeR = node.startEdge;
              }
            }
            else {
              edge.endNode = neighbor.originNode;
              other = getNode(neighbor.originNode);
              other.startEdge = node.startEdge;
              if (neighbor.nextEdgeR == -neighborId) {
                 //the neighbor edge is an edge dangling from the node to be removed
                edge.nextEdgeL = node.startEdge;
                edge.prevEdgeR = -node.startEdge;
                isDanglingFromNeighbor = false;
              }
              else {
                edge.nextEdgeL = neighbor.nextEdgeR;
                thisIncident = getEdge(neighbor.nextEdgeR);
                if (neighbor.nextEdgeR > 0)
                  thisIncident.prevEdgeL = -node.startEdge;
                else
                  thisIncident.prevEdgeR = -node.startEdge;
                edge.prevEdgeR = neighbor.prevEdgeL;
                oppositeIncident = getEdge(neighbor.prevEdgeL);
                if (neighbor.prevEdgeL > 0)
                  oppositeIncident.nextEdgeL = node.startEdge;
                else
                  oppositeIncident.nextEdgeR = node.startEdge;
              }
            }
          }

          // The far node changed its startEdge. Items in an added set stay there and are not also
          // marked changed.
          if (!nodeAddedList.contains(other))
            listAdd(nodeChangedList, other);

          // thisIncident and oppositeIncident are null in the dangling case, so they are only
          // tracked here.
          if (isDanglingFromNeighbor) {
            if (!edgeAddedList.contains(thisIncident))
              listAdd(edgeChangedList, thisIncident);
            if (!edgeAddedList.contains(oppositeIncident))
              listAdd(edgeChangedList, oppositeIncident);
          }

          Point2DD[] oldCoords = edge.coords;

          // The shared point at the removed node is kept once. For example, 3 edge points plus 4
          // neighbor points give 6.
          edge.coords = new Point2DD[oldCoords.length+neighbor.coords.length-1];

          // Here the removed node is the edge's first point, so the neighbor's points go first,
          // ordered to end at that node, and the edge's points after index 0 follow.
          if (node.startEdge>0) {
            for (int i=1, j=neighbor.coords.length; i<oldCoords.length;i++, j++)
              edge.coords[j] = oldCoords[i];

            if (neighborId>0)
              for (int i=neighbor.coords.length-1, j=0; i>=0; i--, j++)
                edge.coords[j] = neighbor.coords[i];
            else
              for (int i=0, j=0; i<neighbor.coords.length; i++, j++)
                edge.coords[j] = neighbor.coords[i];
          }
          else {
            // Here the removed node is the edge's last point. The edge's points except the last go
            // first, then the neighbor's points, starting from that node.
            for (int i=0, j=0; i<oldCoords.length-1;i++, j++)
              edge.coords[j] = oldCoords[i];
            if (neighborId > 0)
              for (int i=0, j=oldCoords.length-1; i<neighbor.coords.length; i++, j++)
                edge.coords[j] = neighbor.coords[i];
            else
              for (int i=neighbor.coords.length-1, j=oldCoords.length-1; i>=0; i--, j++)
                edge.coords[j] = neighbor.coords[i];
          }

          if (areEdgesIndexed) {
             //create modified MBR to add to R-tree for modified line
                edge.computeMBR(tempMBR);
                origMBR[0][0] = tempMBR[0].x;
                origMBR[0][1] = tempMBR[1].x;
                origMBR[1][0] = tempMBR[0].y;
                origMBR[1][1] = tempMBR[1].y;

               edgeRTree.addEntry(origMBR, edge);
          }

          if (!edgeAddedList.contains(edge))
            listAdd(edgeChangedList, edge);


          // A neighbor added in this session is simply dropped. Otherwise it moves from changed to
          // deleted, so it is written as a deletion.
          if (!edgeAddedList.remove(neighbor)) {
            edgeChangedList.remove(neighbor);
            listAdd(edgeDeletedList , neighbor);
          }

          // reuseInt is reused as the lookup key, holding the absolute edge ID.
          reuseInt.i = Math.abs(neighborId);
          edgeHashMap.remove(reuseInt);

          //Change the edge ids for any lineal features that used to be on the other end
          //of the edge that was deleted, replacing the deleted edge ID with the new one
          if (haveRelationTable) {
            if (pstmt[PSTMT_TRANSACT_INSERT1] == null) pstmt[PSTMT_TRANSACT_INSERT1] = conn.prepareStatement(sqlTransactPrepString);
            pstmt[PSTMT_TRANSACT_INSERT1].setInt(1, neighbor.id);
            pstmt[PSTMT_TRANSACT_INSERT1].setInt(2, 2 );
            pstmt[PSTMT_TRANSACT_INSERT1].setString(3, deleteString);
            pstmt[PSTMT_TRANSACT_INSERT1].setInt(4, edge.id);
            pstmt[PSTMT_TRANSACT_INSERT1].executeUpdate();
          }
        }

        // The node follows the same rule: a node added in this session is just forgotten, and any
        // other is recorded as deleted.
        if (nodeAddedList.contains(node)) {
          nodeAddedList.remove(node);
        }
        else  {
          nodeChangedList.remove(node);
          listAdd(nodeDeletedList , node);
        }
        reuseInt.i = nodeId;
        nodeHashMap.remove(reuseInt);
    }
    catch (SQLException e) {
      rollbackDB();
      throw e;
    }
    catch (TopoEntityNotFoundException e) {
      rollbackDB();
      throw e;
    }
    finally {
      if (rs != null)
        rs.close();

      if (rs2 != null)
        rs2.close();

    }
}

  /**
   * Removes an edge from the cache. If the edge separates two faces they are
   * merged into one, otherwise the islands of the containing face are updated.
   */
  public void removeEdge(int edgeId) throws SQLException,
                                            TopoEntityNotFoundException,
                                            InvalidTopoOperationException {
    boolean isRingEdge, isReversedRing, bL, bR;
    boolean isOnLeftBoundary, isSubdivided;
    Edge edge, oEdge, nEdge, pEdge, onEdge, opEdge;
    Face face, removedFace;
    Node oNode, eNode;
    int eid, outerNextId, outerPrevId, innerNextId, innerPrevId;
    int edgeId1, edgeId2;
    int i, j, removedFaceId;
    int boundedFaceAfterMerge;
    double f1[][] = new double[2][2];
    Point2DD mbr[] = new Point2DD[2];
    mbr[0] = new Point2DD();
    mbr[1] = new Point2DD();

    // The sign of the argument is ignored; both orientations name the same edge.
    eid = Math.abs(edgeId);
    // Preconditions: data must be loaded, writable, and the edge must be cached.
    if (!isWindowLoaded && !isWholeTopologyLoaded) {
      throw new InvalidTopoOperationException(
         "Attempted remove edge operation when there is no data loaded");
    }
    if (!isEditable) {
      throw new InvalidTopoOperationException(
        "Attempted remove edge operation on read-only data");
    }
    try {
      edge = getEdge(eid);
    } catch (TopoEntityNotFoundException tinfe) {
      throw new InvalidTopoOperationException(
        "removeEdge called with an edge ID that does not exist in cache");
    }
    // With only a window loaded, every vertex must lie inside editWindow, [0] being the minimum
    // corner and [1] the maximum; the bounds are inclusive.
    if (!isWholeTopologyLoaded) {
      for (i=0; i<edge.coords.length; i++) {
        if (edge.coords[i].x < editWindow[0].x ||
            edge.coords[i].x > editWindow[1].x ||
            edge.coords[i].y < editWindow[0].y ||
            edge.coords[i].y > editWindow[1].y) {
          throw new InvalidTopoOperationException(
            "Attempted remove edge operation outside the update window");
        }
      }
    }

    ResultSet rs=null, rs1=null;
    Edge oldEdge = null, oEdgeA = null, oEdgeB = null, oEdgeC = null, oEdgeD = null;
    Node startNode, endNode;
    Face leftFace;

    try {
      conn.createStatement().close();
      if (haveRelationTable) {
        if (pstmt[25] == null)
          pstmt[25] = conn.prepareStatement(sqlGetEdgeRelationPrepString);
        try {
          pstmt[25].setInt(1, eid);
          pstmt[25].setInt(2, -eid);
          rs = pstmt[25].executeQuery();
          // Features may reference the edge in either orientation; any row rejects the removal
          // before the cache is touched.
          if (rs.next()) {
            throw new InvalidTopoOperationException(
              "Edge ID "+eid+" has assigned feature(s) and cannot be removed");
          }
        }
        finally {
          if (rs != null)
            rs.close();
        }
      }

      face       = getFace(edge.boundedFaceL);
      isRingEdge = (edge.originNode == edge.endNode);
      isReversedRing = bL = bR = false;
      if (isRingEdge) {
        // A clockwise ring counts as reversed. bL and bR are true when the ring's next edge on
        // that side is the ring itself, meaning no other edge meets the node on that side.
        isReversedRing = CompGeom.isClockwise(edge.coords);
        // check bL and bR here for later use
        if (isReversedRing) {
          bL = (edge.nextEdgeL == eid);
          bR = (edge.nextEdgeR == -eid);
        }
        else {
          bL = (edge.nextEdgeR == -eid);
          bR = (edge.nextEdgeL == eid);
        }
      }

      // check if the deleted edge is on the boundary of the left bounded face
      isOnLeftBoundary = false;

      if (isRingEdge && isReversedRing) {
        isOnLeftBoundary = true;
      } else {
        edgeId1 = face.boundaryEdge;
        if (edgeId1 != 0) { // the face has a boundary
          do {
            if (Math.abs(edgeId1) == eid) {
              isOnLeftBoundary = true;
              break;
            }
            oldEdge = getEdge(edgeId1);
            // Signed walk: a positive id is followed through nextEdgeL and a negative one through
            // nextEdgeR. The walk ends on returning to the starting id.
            if (edgeId1>0) edgeId1=oldEdge.nextEdgeL;
            else edgeId1=oldEdge.nextEdgeR;
          } while (edgeId1!=face.boundaryEdge);
        }
      }

      // check if left and right bounded faces differ before the delete
      isSubdivided = (edge.boundedFaceL != edge.boundedFaceR);

      if (!isUniverseLocked) {
        // Face id -1 is the universe face. It is locked when the edge lies wholly in it, is one of
        // its island edges, or borders a face that has islands.
        if (edge.boundedFaceL == UNIVERSE_FACE && edge.boundedFaceR == UNIVERSE_FACE) { // it's a universe edge
          lockUniverse();
        } else if (edge.boundedFaceL == UNIVERSE_FACE || edge.boundedFaceR == UNIVERSE_FACE) { // one side is the universe
          Face univ = getFace(UNIVERSE_FACE);

          for (i=0; i<univ.islandEdges.length; i++) {
            if (Math.abs(univ.islandEdges[i]) == eid) {
              lockUniverse();
              break;
            }
          }

          Face oFace;
          if (edge.boundedFaceL == UNIVERSE_FACE) oFace = getFace(edge.boundedFaceR);
          else oFace = getFace(edge.boundedFaceL);

          if (oFace.islandEdges.length != 0 || oFace.islandNodes.length != 0) {
            lockUniverse();
          }
        }
      }

      if (isSubdivided) {
        // the edge separates two faces: merge them into one face
        Face faceL, faceR;
        boolean bRafterFaceR = false;
        faceR = getFace(edge.boundedFaceR);

        if (haveRelationTable) {
          // both faces must have the same features assigned
          if (pstmt[28]==null)
            pstmt[28]=conn.prepareStatement(sqlGetFaceRelationPrepString);
          pstmt[28].setInt(1, edge.boundedFaceL);
          rs = pstmt[28].executeQuery();
          if (pstmt[33]==null)
            pstmt[33]=conn.prepareStatement(sqlGetFaceRelationPrepString);
          pstmt[33].setInt(1, edge.boundedFaceR);
          rs1 = pstmt[33].executeQuery();
          boolean haveDiff = false;
          // Rows are compared position by position, so both result sets must arrive in the same
          // order. Missing or extra rows on either side also count as a mismatch.
          while (rs.next()) {
            if (rs1.next()) {
              if (!(rs.getLong(1)==rs1.getLong(1) &&
                    rs.getLong(2)==rs1.getLong(2))) {
                haveDiff = true;
                break;
              }
            }
            else {
              haveDiff = true;
              break;
            }
          }
          if (haveDiff || rs1.next()) {
            throw new InvalidTopoOperationException(
              "Edge ID "+eid+" has mismatched areal features on each side and can't be removed");
          }
          if (rs != null) {
            rs.close();
          }
          if (rs1 != null) {
            rs1.close();
          }
        }
        if (isRingEdge) {
          if (isReversedRing) {
            faceL= face;
          } else {
            faceL= faceR;
            faceR= face;
          }
        } else {
          edgeId2 = faceR.boundaryEdge;
          if (edgeId2 != 0) { // the face has a boundary
            do {
              if (Math.abs(edgeId2) == eid) {
                bRafterFaceR = true;
                break;
              }
              oEdge = getEdge(edgeId2);
              if (edgeId2>0) edgeId2=oEdge.nextEdgeL;
              else edgeId2=oEdge.nextEdgeR;
            } while (edgeId2!=faceR.boundaryEdge);
          }

          if (isOnLeftBoundary && bRafterFaceR){
            // edge is on the boundary of both faces
            faceL= face;
            // Moved off the deleted edge, which otherwise would stay the kept face's boundary
            // start.
            faceL.boundaryEdge = edge.nextEdgeL;
            if (!faceAddedList.contains(faceL)) {
              this.listAdd(faceChangedList, faceL);
            }
          } else {
            // keep the face whose boundary does not hold the edge
            if (isOnLeftBoundary) {
              faceL= faceR;
              faceR= face;
            } else {
              faceL= face;
            }
            // Island lists may store either orientation, so both signs are tried.
            if (faceL.trimIslandEdges(eid) || faceL.trimIslandEdges(-eid)) {
              // replace the deleted island edge with its neighbour
              faceL.extendIslandEdges(edge.boundedFaceL == faceL.id ?
                                      edge.nextEdgeL : edge.nextEdgeR);
              if (!faceAddedList.contains(faceL)) {
                this.listAdd(faceChangedList, faceL);
              }
            }
          }
        }

        // faceL is kept, faceR is removed
        removedFace = faceR;
        removedFaceId = faceR.id;
        // fix edges which have faceR as bounded face
        edgeId1 = faceR.boundaryEdge;
        // Runs while the deleted edge is still linked, so the walk returns to faceR.boundaryEdge
        // even when that is the removed edge. The walk requires faceR to have a boundary ring.
        do {
          oEdge = getEdge(edgeId1);
          if (edgeId1>0) {
            oEdge.boundedFaceL = faceL.id;
          } 
          else {
            oEdge.boundedFaceR = faceL.id;
          }
          if (!edgeAddedList.contains(oEdge)) {
            this.listAdd(edgeChangedList, oEdge);
          }
          if (edgeId1>0) edgeId1=oEdge.nextEdgeL;
          else edgeId1=oEdge.nextEdgeR;
        } while (edgeId1!=faceR.boundaryEdge);

        // island edges of the removed face now bound the kept face
        for (i=0; i<removedFace.islandEdges.length; i++) {
          edgeId1 = removedFace.islandEdges[i];
          do {
            oEdge = getEdge(edgeId1);
            if (edgeId1>0) {
              oEdge.boundedFaceL = faceL.id;
            } 
            else {
              oEdge.boundedFaceR = faceL.id;
            }
            if (!edgeAddedList.contains(oEdge)) {
              this.listAdd(edgeChangedList, oEdge);
            }
            if (edgeId1>0) edgeId1=oEdge.nextEdgeL;
            else edgeId1=oEdge.nextEdgeR;
          } while (edgeId1!=removedFace.islandEdges[i]);
        }

        // move island nodes from faceR to faceL
        for (i=0; i<removedFace.islandNodes.length; i++) {
          eNode = getNode(removedFace.islandNodes[i]);
          eNode.containFace = faceL.id;
          if (!nodeAddedList.contains(eNode)) {
            this.listAdd(nodeChangedList, eNode);
          }
        }

        // faceL takes over the island edges of faceR
        int newIslandEdges[] = new int[0];
        if (removedFace.islandEdges.length!=0) {
          faceL.adjustIslandEdges(newIslandEdges, removedFace.islandEdges);
          if (!faceAddedList.contains(faceL)) {
            this.listAdd(faceChangedList, faceL);
          }
        }

        // faceL takes over the island nodes of faceR
        int newIslandNodes[] = new int[0];
        if (removedFace.islandNodes.length!=0) {
          faceL.adjustIslandNodes(newIslandNodes, removedFace.islandNodes);
          if (!faceAddedList.contains(faceL)) {
            this.listAdd(faceChangedList, faceL);
          }
        }

        // Recorded for the transaction row written below.
        boundedFaceAfterMerge = faceL.id;

        if (isRingEdge) {
          // relink the edges that meet the ring at its node
          outerNextId = outerPrevId = innerNextId = innerPrevId = 0;
          onEdge = opEdge = null;
          // Outer neighbours exist only when bR is false and inner ones only when bL is false.
          // Previous ids are stored negated, hence the minus signs.
          if (!bR) {
            outerNextId = isReversedRing ? edge.nextEdgeR : edge.nextEdgeL;
            onEdge = getEdge(outerNextId);
            outerPrevId = isReversedRing ? -edge.prevEdgeR : -edge.prevEdgeL;
            opEdge = getEdge(outerPrevId);
          }
          if (!bL) {
            innerNextId = isReversedRing ? edge.nextEdgeL : edge.nextEdgeR;
            nEdge = getEdge(innerNextId);
            innerPrevId = isReversedRing ? -edge.prevEdgeL : -edge.prevEdgeR;
            pEdge = getEdge(innerPrevId);
            // Each pointer goes on the L or R side according to the sign of the neighbour's id.
            // When one side is missing, the other side's neighbours link to each other.
            if (innerPrevId > 0) pEdge.nextEdgeR = bR ? innerNextId : outerNextId;
            else pEdge.nextEdgeL = bR ? innerNextId : outerNextId;
            if (innerNextId > 0) nEdge.prevEdgeL = bR ? -innerPrevId : -outerPrevId;
            else nEdge.prevEdgeR = bR ? -innerPrevId : -outerPrevId;
            if (!edgeAddedList.contains(nEdge)) {
              this.listAdd(edgeChangedList, nEdge);
            }
            if (!edgeAddedList.contains(pEdge)) {
              this.listAdd(edgeChangedList, pEdge);
            }
          }
          if (!bR) {
            if (outerNextId > 0) onEdge.prevEdgeL = bL ? -outerPrevId : -innerPrevId;
            else onEdge.prevEdgeR = bL ? -outerPrevId : -innerPrevId;
            if (outerPrevId > 0) opEdge.nextEdgeR = bL ? outerNextId : innerNextId;
            else opEdge.nextEdgeL = bL ? outerNextId : innerNextId;
          }

          oNode = getNode(edge.originNode);
          // The ring was the node's only edge: the node becomes an island node with no start edge.
          if (bR && bL) {
            // the node is left without edges and becomes an island node
            oNode.containFace = faceL.id;
            oNode.startEdge = 0;
            faceL.extendIslandNodes(oNode.id);
            if (!faceAddedList.contains(faceL)) {
              this.listAdd(faceChangedList, faceL);
            }
          } else if (!bR) {
            oNode.startEdge = outerNextId;
          } else {
            oNode.startEdge = innerNextId;
          }
          if (!nodeAddedList.contains(oNode)) {
            this.listAdd(nodeChangedList, oNode);
          }

          // index -1 stands for the boundary edge of faceL
          for (j=-1; j<faceL.islandEdges.length; j++) {
            if (Math.abs(j < 0 ? faceL.boundaryEdge : faceL.islandEdges[j]) == edge.id) {
              if (j < 0) {
                faceL.boundaryEdge = innerNextId;
              } else {
                faceL.trimIslandEdges(faceL.islandEdges[j]);
                if (!bR) {
                  faceL.extendIslandEdges(outerNextId);
                } else if (!bL) {
                  faceL.extendIslandEdges(innerNextId);
                }
              }
              if (!faceAddedList.contains(faceL)) {
                this.listAdd(faceChangedList, faceL);
              }
            }
          }
        } else {
          startNode = getNode(edge.originNode);
          // A start edge pointing at the removed edge moves to the next edge around the same node:
          // nextEdgeR at the origin, nextEdgeL at the end.
          if (startNode.startEdge == eid) {
            startNode.startEdge = edge.nextEdgeR;
            if (!nodeAddedList.contains(startNode)) {
              this.listAdd(nodeChangedList, startNode);
            }
          }
          endNode   = getNode(edge.endNode);
          if (endNode.startEdge == -eid) {
            endNode.startEdge = edge.nextEdgeL;
            if (!nodeAddedList.contains(endNode)) {
              this.listAdd(nodeChangedList, endNode);
            }
          }

          // link the neighbours of the deleted edge to each other
          oEdgeA = getEdge(edge.nextEdgeL);
          oEdgeB = getEdge(edge.nextEdgeR);
          oEdgeC = getEdge(edge.prevEdgeL);
          oEdgeD = getEdge(edge.prevEdgeR);
          // Splices the four neighbours around the gap, so the two face rings become one.
          if (edge.nextEdgeL > 0) oEdgeA.prevEdgeL = edge.prevEdgeR;
          else oEdgeA.prevEdgeR = edge.prevEdgeR;
          if (!edgeAddedList.contains(oEdgeA)) {
            this.listAdd(edgeChangedList, oEdgeA);
          }
          if (edge.nextEdgeR > 0) oEdgeB.prevEdgeL = edge.prevEdgeL;
          else oEdgeB.prevEdgeR = edge.prevEdgeL;
          if (!edgeAddedList.contains(oEdgeB)) {
            this.listAdd(edgeChangedList, oEdgeB);
          }
          if (edge.prevEdgeL > 0) oEdgeC.nextEdgeL = edge.nextEdgeR;
          else oEdgeC.nextEdgeR = edge.nextEdgeR;
          if (!edgeAddedList.contains(oEdgeC)) {
            this.listAdd(edgeChangedList, oEdgeC);
          }
          if (edge.prevEdgeR > 0) oEdgeD.nextEdgeL = edge.nextEdgeL;
          else oEdgeD.nextEdgeR = edge.nextEdgeL;
          if (!edgeAddedList.contains(oEdgeD)) {
            this.listAdd(edgeChangedList, oEdgeD);
          }
        }

        if (areFacesIndexed) {
          // The index box is [axis][min,max]. An MBR from (1,2) to (5,7) gives {{1,5},{2,7}}.
          f1[0][0] = removedFace.mbr[0].x;
          f1[0][1] = removedFace.mbr[1].x;
          f1[1][0] = removedFace.mbr[0].y;
          f1[1][1] = removedFace.mbr[1].y;
          faceRTree.removeEntry(f1, removedFace);
        }
        // The kept face's entry is removed under its old box and re-added after growing, because
        // the index finds entries by extent.
        if (isOnLeftBoundary && bRafterFaceR && !isRingEdge) {
          // the kept face grows by the removed face
          if (areFacesIndexed) {
            f1[0][0] = faceL.mbr[0].x;
            f1[0][1] = faceL.mbr[1].x;
            f1[1][0] = faceL.mbr[0].y;
            f1[1][1] = faceL.mbr[1].y;
            faceRTree.removeEntry(f1, faceL);
          }
          CompGeom.augmentMBR(removedFace.mbr, faceL.mbr);
          if (!faceAddedList.contains(faceL)) {
            this.listAdd(faceChangedList, faceL);
          }
          if (areFacesIndexed) {
            f1[0][0] = faceL.mbr[0].x;
            f1[0][1] = faceL.mbr[1].x;
            f1[1][0] = faceL.mbr[0].y;
            f1[1][1] = faceL.mbr[1].y;
            faceRTree.addEntry(f1, faceL);
          }
        }
        // A face created in this session is simply dropped from the added set. Otherwise it moves
        // from changed to deleted.
        if (!faceAddedList.remove(removedFace)) {
          faceChangedList.remove(removedFace);
          this.listAdd(faceDeletedList, removedFace);
        }
        reuseInt.i = removedFace.id;
        faceHashMap.remove(reuseInt);

        if (haveRelationTable) {
          if (pstmt[PSTMT_TRANSACT_INSERT1]==null)
            pstmt[PSTMT_TRANSACT_INSERT1]=conn.prepareStatement(sqlTransactPrepString);
          pstmt[PSTMT_TRANSACT_INSERT1].setInt(1,removedFaceId);
          // Row: removed face, operation code 3, "D", and the face it merged into.
          pstmt[PSTMT_TRANSACT_INSERT1].setInt(2, 3/*DELETE_FACE*/);
          pstmt[PSTMT_TRANSACT_INSERT1].setString(3,deleteString);
          pstmt[PSTMT_TRANSACT_INSERT1].setInt(4, boundedFaceAfterMerge);
          pstmt[PSTMT_TRANSACT_INSERT1].executeUpdate();
        }
      }
      else { 
        // the edge has the same face on both sides
        leftFace = getFace(edge.boundedFaceL);
        int j2 = 0;

        // Only when the edge is not on the outer boundary: j2 ends as the index of the island ring
        // that holds it.
        if (!isOnLeftBoundary) {
          // find the island that holds the edge
          boolean bFound = false;
          for (i=0; i<leftFace.islandEdges.length; i++) {
            edgeId2 = leftFace.islandEdges[i];
            do {
              try {
                oEdge = getEdge(edgeId2);
              } catch (TopoEntityNotFoundException tinfe) {
                // On a cache miss the edge is loaded rather than failing.
                oEdge = loadEdge(edgeId2);
              }
              if (Math.abs(edgeId2) == eid) {
                bFound = true;
                j2=i; 
                break;
              }
              if (edgeId2>0) edgeId2=oEdge.nextEdgeL;
              else edgeId2=oEdge.nextEdgeR;
            } while (edgeId2!=leftFace.islandEdges[i]);
            if (bFound) break;
          }
        }

        boolean bStartNodeIsolated=false;
        boolean bEndNodeIsolated=false; 

        oNode = getNode(edge.originNode);
        eNode = getNode(edge.endNode);
        // The left-side successor is this edge reversed, so no other edge meets the end node.
        if (edge.nextEdgeL == -eid) {
          // the end node has no other edges
          bEndNodeIsolated = true;
          leftFace.extendIslandNodes(edge.endNode);
          eNode.startEdge=0;
          eNode.containFace = edge.boundedFaceL; // same as edge.boundedFaceR
          if (!nodeAddedList.contains(eNode)) {
            this.listAdd(nodeChangedList, eNode);
          }
        } 
        if (edge.prevEdgeL == -eid) {
          // the start node has no other edges
          bStartNodeIsolated = true;
          leftFace.extendIslandNodes(edge.originNode);
          oNode.startEdge=0;
          oNode.containFace = edge.boundedFaceL;// same as edge.boundedFaceR
          if (!nodeAddedList.contains(oNode)) {
            this.listAdd(nodeChangedList, oNode);
          }
        } 

        // Both ends dangle, so the edge was an island on its own and disappears from the list in
        // either sign.
        if (bStartNodeIsolated && bEndNodeIsolated) {
          // last edge of the island being removed
          leftFace.trimIslandEdges(eid);
          leftFace.trimIslandEdges(-eid);
        } else {
          if (!bEndNodeIsolated) {
            oEdgeD = getEdge(edge.nextEdgeL);
            oEdgeA = getEdge(edge.prevEdgeR);
            if (edge.nextEdgeL > 0)  oEdgeD.prevEdgeL = edge.prevEdgeR; 
            else oEdgeD.prevEdgeR = edge.prevEdgeR; 
            if (edge.prevEdgeR > 0)  oEdgeA.nextEdgeL = edge.nextEdgeL; 
            else oEdgeA.nextEdgeR = edge.nextEdgeL; 
  
            if (!edgeAddedList.contains(oEdgeD)) {
              this.listAdd(edgeChangedList, oEdgeD);
            }
            if (!edgeAddedList.contains(oEdgeA)) {
              this.listAdd(edgeChangedList, oEdgeA);
            }
  
            // fix the end node's start edge if necessary
            if (eNode.startEdge == -eid) {
              eNode.startEdge = edge.nextEdgeL;
              if (!nodeAddedList.contains(eNode)) {
                this.listAdd(nodeChangedList, eNode);
              }
            }
          }
          if (!bStartNodeIsolated) {
            oEdgeB = getEdge(edge.nextEdgeR);
            oEdgeC = getEdge(edge.prevEdgeL);
            if (edge.nextEdgeR > 0)  oEdgeB.prevEdgeL = edge.prevEdgeL; 
            else oEdgeB.prevEdgeR = edge.prevEdgeL;
            if (edge.prevEdgeL > 0)  oEdgeC.nextEdgeL = edge.nextEdgeR; 
            else oEdgeC.nextEdgeR = edge.nextEdgeR;
            if (!edgeAddedList.contains(oEdgeB)) {
               this.listAdd(edgeChangedList, oEdgeB);
            }
            if (!edgeAddedList.contains(oEdgeC)) {
              this.listAdd(edgeChangedList, oEdgeC);
            }
             
            // fix the start node's start edge if necessary
            if (oNode.startEdge == eid) {
              // Negated, since prevEdgeL is stored with the opposite sign to a start edge.
              oNode.startEdge = -edge.prevEdgeL;
              if (!nodeAddedList.contains(oNode)) {
                this.listAdd(nodeChangedList, oNode);
              }
            }
          }  

          if (isOnLeftBoundary) {
            if (bEndNodeIsolated && !bStartNodeIsolated) {
              leftFace.boundaryEdge = edge.prevEdgeL;
            } else {
              if (bStartNodeIsolated && !bEndNodeIsolated) {
                leftFace.boundaryEdge = edge.nextEdgeL;
              } else {
                // the boundary splits in two: the part that holds the start
                // node stays the boundary, the other becomes an island
                edgeId2 = edge.nextEdgeL;
                boolean bNodeInside = false;
                do {
                  oEdge = getEdge(edgeId2);
                  // The flag toggles edge by edge, so after the full ring it tells whether the
                  // origin node lies inside the ring that starts at nextEdgeL.
                  bNodeInside = CompGeom.incPointInPolygon(oNode.coord,
                                                        oEdge.coords, bNodeInside);
                  if (edgeId2>0) edgeId2=oEdge.nextEdgeL;
                  else edgeId2=oEdge.nextEdgeR;
                } while (edgeId2!=edge.nextEdgeL);

                if (bNodeInside) { 
                  leftFace.boundaryEdge = edge.nextEdgeL;
                  leftFace.extendIslandEdges(edge.prevEdgeL);
                } else {
                  leftFace.boundaryEdge = edge.prevEdgeL;
                  leftFace.extendIslandEdges(edge.nextEdgeL);
                }
              }
            }
          } else {
            if (bEndNodeIsolated && !bStartNodeIsolated) {
              // The island entry is replaced in place so the index found above stays valid.
              leftFace.islandEdges[j2] = edge.prevEdgeL;
            } else {
              if (bStartNodeIsolated && !bEndNodeIsolated) {
                leftFace.islandEdges[j2] = edge.nextEdgeL;
              } else {
                // the island splits in two
                leftFace.islandEdges[j2] = edge.prevEdgeL;
                leftFace.extendIslandEdges(edge.nextEdgeL);
              }
            }
          }
        }
        // The face is marked changed in every same-face case, even when only node or edge links
        // moved.
        if (!faceAddedList.contains(getFace(edge.boundedFaceL))) {
          this.listAdd(faceChangedList, getFace(edge.boundedFaceL));
        }
      }

      // An edge added in this session is dropped; otherwise it moves from changed to deleted.
      if (!edgeAddedList.remove(edge)) {
        edgeChangedList.remove(edge);
        this.listAdd(edgeDeletedList, edge);
      }
      if (areEdgesIndexed) {
        // remove the edge from the spatial index
        edge.computeMBR(mbr);
        f1[0][0] = mbr[0].x;
        f1[0][1] = mbr[1].x;
        f1[1][0] = mbr[0].y;
        f1[1][1] = mbr[1].y;
        edgeRTree.removeEntry(f1, edge);
      }
      reuseInt.i = eid;
      edgeHashMap.remove(reuseInt);

    } catch (SQLException sqle) {
      // There was an error, rollback to the database
      rollbackDB();
      throw sqle;
    } catch (TopoEntityNotFoundException tinfe) {
      rollbackDB();
      throw tinfe;
    } finally {
      if (rs != null) rs.close();
      if (rs1 != null) rs1.close();
    }
  }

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
		Point2DD starPts[], mbrPts[];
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
					face = getFace(UNIVERSE_FACE);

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
				if( (facef1 == UNIVERSE_FACE) && (! isWholeTopologyLoaded) )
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
					if( level != 0 && face.id != UNIVERSE_FACE && ! pointInFace(node.coord, face, false) ){
                        throw new TopoValidationException("Island node "+face.islandNodes[i]+" is not inside face "+facef1+" that supposedly contains it");
					}
				}

				// every edge bounding the face within its MBR must have been reached by the boundary traces
				if( face.id != UNIVERSE_FACE ) {

					// The query box is laid out as [dimension][min, max]: row 0 holds x, row 1
					// holds y.
					qry[0][0] = face.mbr[0].x;
					qry[0][1] = face.mbr[1].x;
					qry[1][0] = face.mbr[0].y;
					qry[1][1] = face.mbr[1].y;

					if ( ! areEdgesIndexed) {
						throw new TopoValidationException("Level 0 validation cannot be performed without edge RTree");
					}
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
			mbrPts = new Point2DD[2];
			mbrPts[0] = new Point2DD(); mbrPts[1] = new Point2DD();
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

				// mbrPts receives the lower-left and upper-right corners of the edge MBR.
				edge.computeMBR(mbrPts);
				qry[0][0] = mbrPts[0].x;
				qry[0][1] = mbrPts[1].x;
				qry[1][0] = mbrPts[0].y;
				qry[1][1] = mbrPts[1].y;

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
			reuseInt.i = UNIVERSE_FACE;
			// reuseInt serves only as a lookup key; it must never be inserted into a map, since
			// its value changes.
			if( faceHashMap.containsKey(reuseInt) ) {
				rTreeSearch.add( getFace(UNIVERSE_FACE) );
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
			if( face.id != UNIVERSE_FACE ) {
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

    private boolean loadAllEdges(boolean isLocked) throws SQLException { 
        ResultSet rs = null;
	boolean any = false;
        try {
	    rs = stmt.executeQuery(isLocked ? sqlLoadAllEdgesLockString : sqlLoadAllEdgesString);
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

    private boolean loadAllNodes(boolean isLocked) throws SQLException { 
        ResultSet rs = null;
	boolean any = false;
        try {
	    rs = stmt.executeQuery(isLocked ? sqlLoadAllNodesLockString : sqlLoadAllNodesString);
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
	    if (id != UNIVERSE_FACE && f.mbr == null) throw new TopoEntityNotFoundException("Non-universe face id "+id+" being loaded has a null MBR");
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
	if (id != UNIVERSE_FACE) {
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

    private boolean loadAllFaces(boolean isLocked) throws SQLException { 
        ResultSet rs = null;
	boolean any = false;
        try {
	    rs = stmt.executeQuery(isLocked ? sqlLoadAllFacesLockString : sqlLoadAllFacesString);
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
            rs = stmt.executeQuery(sqlLoadFacePartString + UNIVERSE_FACE + " for update" + NOWAIT);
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
        if (f.id == UNIVERSE_FACE) {
            if (onBoundary) return true;
	    // A point lies in face -1 only when no other face contains it.
	    if (getContainingFace(p) == UNIVERSE_FACE) pin = true;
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

    /**
     * Reader for the test driver: the end of the input throws the EOFException that ends main.
     */
    static class EOFReader extends BufferedReader {
        EOFReader(InputStreamReader in) { super(in); }
        public String readLine() throws java.io.IOException {
            String line = super.readLine();
            if (line == null) throw new EOFException();
            return line;
        }
    }

    /**
     * Test driver
     */
     
    public static void main(String[] args) {
    	
        // password for TopoMap main only
        String accessPassword = "oratopo";
        // Kept outside the menu loops so the plot option reuses one window, repainting it after it
        // is first created.
        TopoFrame topoFrame = null;
        try {
            BufferedReader reader = new EOFReader(new InputStreamReader(System.in));
            System.out.println("Input password for use of TopoMap.main");

            String password = reader.readLine();
            StringTokenizer st = new StringTokenizer(password);
            String enteredPassword = st.nextToken();
			if(!(enteredPassword.equals(accessPassword))) {
                System.out.println("Sorry; wrong password");
                System.exit(0);
            }
            System.out.println("Input hostName, SID, Port"); 
            String dbString = reader.readLine();
            st = new StringTokenizer(dbString);
            String hostName = st.nextToken();
            String SID = st.nextToken();
            int port = Integer.parseInt(st.nextToken());

            System.out.println("Input thick (k) or thin (n) JDBC client to be used");
            String thick = reader.readLine();
            st = new StringTokenizer(thick);
            thick = st.nextToken();
            
            System.out.println("Input username, password, topologyName");
   
            String usrString = reader.readLine();
            st = new StringTokenizer(usrString);
            String username = st.nextToken();
            String userpassword = st.nextToken();
            String topologyName = st.nextToken();
            
            if(thick.equals("k")) {
                thick = "oci";
            } else {
                thick = "thin";
            }
            
            // "k" selects the OCI driver; any other answer selects the thin driver. The URL takes
            // the form jdbc:oracle:<driver>:@host:port:SID.
            Connection aCon = getConnection("jdbc:oracle:" + thick + ":@" + 
                  hostName + ":" + port + ":" + SID, username, userpassword);
            
            TopoMap aTopoMap = new TopoMap(aCon, topologyName, 80000, 40000, 40000);
            
            System.out.println("Input script rel./abs. path or c for console");
            String scriptString = reader.readLine();
            st = new StringTokenizer(scriptString);
            String scriptToken = st.nextToken();
            // Any token other than "c" is read as a script path, and from then on every menu
            // answer is read from that file instead of the console.
            if(!scriptToken.equals("c")) {
          	    reader = new EOFReader(new InputStreamReader(new FileInputStream(scriptToken)));
            }
            // This outer loop restarts the top-level menu after any exception caught below.
            // aTopoMap and its cache are kept across restarts.
            while(true) {
                try {
                	main_switch_loop:
                	while (true) {
                        System.out.print("Input control code [0-Exit; 1-Discovery; 2-Plot; 3-DB access; 4-Edit] ");
                        // Input that is not a number throws here; the exception is printed and the
                        // menu starts again.
                        int menuItem = Integer.parseInt(reader.readLine());
                        switch (menuItem) {
                	    case 0 :
                	        if(topoFrame != null) {
                	            topoFrame.dispose();
                	        }
                		// Exit leaves the menu loop and reaches System.exit(0) below. The plot
                		// window is disposed first.
                		break main_switch_loop;
                	    case 1 :
                	    discovery:
                	        while (true) {
                        	    System.out.print
                                ("[0-Back; 1-Cache bounds; 2-Entity count; 3-Validate; 4-Nearest edge; 5-Nearest node; 6-Examine] ");
                                int discoveryMenuItem = Integer.parseInt(reader.readLine());
                        	    switch (discoveryMenuItem) {
                        	    // Leaves the discovery loop and goes back to the top-level menu.
                        	    case 0: continue main_switch_loop;
                        	    case 1: 
                        	        Point2DD[] cacheMBR = aTopoMap.getCacheBounds();
                        	        System.out.println("Min x,y " + cacheMBR[0] + "  Max x,y " + cacheMBR[1]);
                                    break;
                                case 2:
                                    System.out.println("Number of edges " + aTopoMap.getCacheEdgeCount() +
                                    	               " Number of nodes " + aTopoMap.getCacheNodeCount() +
                                    	               " Number of faces " + aTopoMap.getCacheFaceCount());
                                    break;    
                                case 3:
                                    try {
	                            	    System.out.print("Level 0 or 1 : ");
	                            	    int topoValidLevelInt = Integer.parseInt(reader.readLine());
                	                    aTopoMap.validateCache(topoValidLevelInt);
                                        System.out.println("No topological errors encountered");
                	                } catch ( TopoValidationException e) {
                	                	System.out.println(e);
                	                }
                                    break;
                                case 4: 
                                    System.out.println("Input a pair of x,y coordinates");      
                                    String xyValues2 = reader.readLine();
                                    st = new StringTokenizer(xyValues2);
                                    double x = Double.parseDouble(st.nextToken());
                                    double y = Double.parseDouble(st.nextToken());
                                    int nearestEdgeID = aTopoMap.getNearestEdge(new Point2DD(x, y));
                                    Edge nearestEdge = aTopoMap.getEdge(nearestEdgeID);
                                    System.out.println("Edge ID: " + nearestEdge.id + " Coords: ");
                                    for(int i = 0; i < nearestEdge.coords.length; i++) {
                                    	System.out.println(nearestEdge.coords[i].x + " " + nearestEdge.coords[i].y); 
                                    }
                                    break;
                                case 5:
                                    System.out.println("Input a pair of x,y coordinates");      
                                    xyValues2 = reader.readLine();
                                    st = new StringTokenizer(xyValues2);
                                    x = Double.parseDouble(st.nextToken());
                                    y = Double.parseDouble(st.nextToken());
                                    int nearestNodeID = aTopoMap.getNearestNode(new Point2DD(x, y));
                                    Node nearestNode = aTopoMap.getNode(nearestNodeID);
                                    System.out.println("Node ID: " + nearestNode.id + " Node coord: " + nearestNode.coord.x +
                                                                 " " + nearestNode.coord.y); 
                                    break;
                                case 6:
                                        while(true) {
                                            System.out.print("Input topo entity type (n, e, or f) and ID : ");    
                                            String selectorCode = reader.readLine();
                                            st = new StringTokenizer(selectorCode);
                                            char objectClass = st.nextToken().charAt(0);
                                            // A line with only a type letter and no ID returns to
                                            // the discovery menu.
                                            if(!st.hasMoreTokens()) continue discovery;
                                            int targetID = Integer.parseInt(st.nextToken());
                                            switch (objectClass) {
                                                case 'n':
                                                case 'N':
                                                    Node aTopoNode = aTopoMap.getNode(targetID);
                                    	            System.out.println(aTopoNode);
                                    	            System.out.print("Node star(CW): ");
                                    	            int[] star = aTopoMap.getNodeStar(targetID);
                                    	            for(int i = 0; i < star.length; i++) {
                                    	            	System.out.print(star[i] + " ");
                                    	            	} 
                                    	            System.out.println();
                                    	            break;
                                                case 'e':
                                                case 'E':
                                    	            Edge aTopoEdge = aTopoMap.getEdge(targetID);
                                    	            System.out.println("originNode: " + aTopoEdge.originNode + " endNode " +
                                    	            		           aTopoEdge.endNode + " boundedFaceL: " +
                                    	            		           aTopoEdge.boundedFaceL + " boundedFaceR: " +
                                    	            		           aTopoEdge.boundedFaceR);
                                    	            System.out.println("nextEdgeL: " + aTopoEdge.nextEdgeL + " prevEdgeL: " +
                                    	            		           aTopoEdge.prevEdgeL + " nextEdgeR: " +
                                    	            		           aTopoEdge.nextEdgeR + " prevEdgeR: " +
                                    	            		           aTopoEdge.prevEdgeR);
                                    	            System.out.println("coords:");
                                    	            for(int i = 0; i < aTopoEdge.coords.length; i++) {
                                    	                System.out.println(aTopoEdge.coords[i].x + " " + aTopoEdge.coords[i].y);
                                    	                
                                    	            } 
                                    	            break;    
                                                case 'f':
                                                case 'F':
                                                    Face aTopoFace = aTopoMap.getFace(targetID);
                                    	            System.out.println("boundaryEdge: " + aTopoFace.boundaryEdge);
                                    	            if(aTopoFace.islandEdges != null) {
                                    	                System.out.print("islandEdges: ");
	                                    	            for(int i = 0; i < aTopoFace.islandEdges.length; i++) {
	                                    	            	System.out.print(aTopoFace.islandEdges[i] + " ");
	                                    	            	} 
	                                    	            System.out.println();
                                    	            }    
                                    	            if(aTopoFace.islandNodes != null) {
                                    	            	System.out.print("islandNodes: ");
	                                    	            for(int i = 0; i < aTopoFace.islandNodes.length; i++) {
	                                    	            	System.out.print(aTopoFace.islandNodes[i] + " ");
	                                    	            	} 
	                                    	            System.out.println();
                                    	            }    
                                    	            // The MBR line is skipped for face -1.
                                    	            if(targetID != UNIVERSE_FACE) {
                                    	                System.out.println("MBR:  Min x,y " + aTopoFace.mbr[0] + " Max x,y " + aTopoFace.mbr[1]);
                                    	            }
                                    	            break;
                                    	        default:
                                    	            continue discovery;
                                            }
                                        }
                        	    }
                	        }
                	    case 2 :
                	        System.out.print("[1-Topo Plot; 2-Edge RTree; 3-Face RTree]");
                	        menuItem = Integer.parseInt(reader.readLine());
                	        switch (menuItem) {
                	        case 1:
                	            if(topoFrame == null) {
                	                topoFrame = new TopoFrame(aTopoMap);
                	            } else {
                	                topoFrame.repaint();
                	            }
    	                        break;
                	        case 2:
                	            // The RTrees are plotted straight from the fields; they show the
                	            // indexes as they stand in the cache.
                	            aTopoMap.edgeRTree.showRTreePlot("Edge RTree");
                	            break;
                	        case 3:
                	            aTopoMap.faceRTree.showRTreePlot("Face RTree");
                	            break;
                	        }
                	        break;
                	    case 3 :      		    
                           	while (true) {
                                        // Reset on every pass, so a false set by options 1 or 3
                                        // affects only that one load.
                                        boolean allFlag = true;
                                        System.out.print("[0-Back; 1-Load all; 2-Update all; 3-Load window; 4-Update window; 5-Update DB; 6-Clear cache; 7-CommitDB]");
                                        int menuNum = Integer.parseInt(reader.readLine());
                                        switch (menuNum) {
                                        case 0: continue main_switch_loop;
                                        // Option 1 sets allFlag false and falls through, so both
                                        // options make the same loadTopology call. Option 1 passes
                                        // false and option 2 passes the true value reset at the
                                        // top of each pass.
                                        case 1: allFlag = false; 
                                        case 2: if(aTopoMap.loadTopology(allFlag)) {
                                                    System.out.println("Got some entities");
                                                }  
                                                break;
                                        case 3: allFlag = false; // drop to case 4
                                        case 4: System.out.println("Input window xMin, yMin, xMax, yMax");    
                                                String window = reader.readLine();
                                                st = new StringTokenizer(window);
                                                if(aTopoMap.loadWindow(Double.parseDouble(st.nextToken()),
                                                	                   Double.parseDouble(st.nextToken()),
                                                                       Double.parseDouble(st.nextToken()),
                                                                       Double.parseDouble(st.nextToken()),
                                                                       allFlag)) {
                                                    System.out.println("Got some entities");
                                                }
                                                break;
                                        case 5: aTopoMap.updateTopology();
                                                break;
                                        case 6: aTopoMap.clearCache();
                                                break;
                                        case 7: aTopoMap.commitDB();
                                                break;
                                        }
                        	    }
                	    case 4 :      		    
                	        while (true) {
                                System.out.println("[0-Back;1-Add edge;2-Add loop;3-Add iso node;4-Add node;5-Change edge coords;");                       
                                System.out.println("6-Remove node; 7-Move node; 8-Move edge; 9-Remove edge; 10-Add line feature;");
                                System.out.println("11-Add polygon feature; 12-Add point feature; 13-Add JGeometry polygon; 14-Add query geom(s);");
                                System.out.print("15-Remove obsolete nodes ] ");
                        	    int editMenuItem = Integer.parseInt(reader.readLine());
                                switch (editMenuItem) {
                                case 0:
                                    continue main_switch_loop;
                                case 1:
                                    System.out.println("Input node1 ID, node2 ID, coord count(not inc. nodes), coords");
                                    String coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    int node1ID = Integer.parseInt(st.nextToken());
                                    int node2ID = Integer.parseInt(st.nextToken());
                                    int numCoords = Integer.parseInt(st.nextToken());
                                    // Two slots are added for the end points, which come from the
                                    // nodes rather than from the input. For example, a count of 3
                                    // gives 5 points, with the nodes at index 0 and index 4.
                                    Point2DD[] newEdgeCoords = new Point2DD[numCoords + 2];
                                    Node node1Instance = aTopoMap.getNode(node1ID);
                                    Node node2Instance = aTopoMap.getNode(node2ID);
                                    newEdgeCoords[0] = new Point2DD(node1Instance.coord);
                                    newEdgeCoords[numCoords + 1] = new Point2DD(node2Instance.coord);
                                    for(int i = 0; i < numCoords; i++) {
                                        newEdgeCoords[i + 1] = new Point2DD(Double.parseDouble(st.nextToken()),
                                                 	                        Double.parseDouble(st.nextToken()));
                                    }
                                    int newEdgeID = aTopoMap.addEdge(node1ID, node2ID, newEdgeCoords);
                                    System.out.print("Edge ID " + newEdgeID + " added ");
                                    Edge newEdgeInstance = aTopoMap.getEdge(newEdgeID);
                                    // Different faces on the two sides of the new edge mean the
                                    // edge divided a face.
                                    if(newEdgeInstance.boundedFaceL != newEdgeInstance.boundedFaceR) {
                                        System.out.println("and face split");
                                    } else {
                                        System.out.println();
                                    }
                                    break;
                                case 2:
                                    System.out.println("Input node ID, coord count(not inc. nodes), coords");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    node1ID = Integer.parseInt(st.nextToken());
                                    node1Instance = aTopoMap.getNode(node1ID);
                                    numCoords = Integer.parseInt(st.nextToken());
                                    newEdgeCoords = new Point2DD[numCoords + 2];
                                    newEdgeCoords[0] = new Point2DD(node1Instance.coord);
                                    // The loop starts and ends at the same node coordinate, so
                                    // both end slots get that position.
                                    newEdgeCoords[numCoords + 1] = new Point2DD(node1Instance.coord);
                                    for(int i = 0; i < numCoords; i++) {
                                        newEdgeCoords[i + 1] = new Point2DD(Double.parseDouble(st.nextToken()),
                                                 	                        Double.parseDouble(st.nextToken()));
                                    }
                                    newEdgeID = aTopoMap.addLoop(node1ID, newEdgeCoords);
                                    System.out.println("Edge ID " + newEdgeID + " inserted");
                                    newEdgeInstance = aTopoMap.getEdge(newEdgeID);
                                    // Which side holds the new face depends on orientation: the
                                    // right face for a clockwise ring, the left face otherwise.
                                    int faceID = CompGeom.isClockwise(newEdgeCoords) ? 
                                                                    newEdgeInstance.boundedFaceR :
                                                                    newEdgeInstance.boundedFaceL;
                                    System.out.println("Face ID " + faceID + " inserted");
                                    break;
                                case 3:
                                    System.out.println("Input coordinate pair");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    double x = Double.parseDouble(st.nextToken());
                                    double y = Double.parseDouble(st.nextToken());
                                    int newNodeID = aTopoMap.addIsolatedNode(new Point2DD(x,y));
                                    System.out.println("Node ID " + newNodeID + " inserted");
                                    break;
                                case 4:
                                    System.out.println("Input edge ID, coordinate pair, coordIndex, openCode");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    int edgeID = Integer.parseInt(st.nextToken());
                                    x = Double.parseDouble(st.nextToken());
                                    y = Double.parseDouble(st.nextToken());
                                    int coordIndex = Integer.parseInt(st.nextToken());
                                    // An openCode of 1 gives true; any other value gives false.
                                    boolean openCode = Integer.parseInt(st.nextToken()) == 1;
                                    newNodeID = aTopoMap.addNode(edgeID, new Point2DD(x,y), coordIndex, openCode);
                                    System.out.println("Node ID " + newNodeID + " inserted");
                                    break;   
                                case 5:
                                    System.out.println("Input edge ID, coord count(not inc. nodes), coords");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    edgeID = Integer.parseInt(st.nextToken());
                                    Edge editEdge = aTopoMap.getEdge(edgeID);
                                    numCoords = Integer.parseInt(st.nextToken());
                                    newEdgeCoords = new Point2DD[numCoords + 2];
                                    node1Instance = aTopoMap.getNode(editEdge.originNode);
                                    node2Instance = aTopoMap.getNode(editEdge.endNode);
                                    // The edge's existing end coordinates are kept, so only the
                                    // interior vertices are replaced and the edge stays attached
                                    // to its nodes.
                                    newEdgeCoords[0] = new Point2DD(editEdge.coords[0]);
                                    newEdgeCoords[numCoords + 1] = new Point2DD(editEdge.coords[editEdge.coords.length - 1]);
                                    for(int i = 0; i < numCoords; i++) {
                                        newEdgeCoords[i + 1] = new Point2DD(Double.parseDouble(st.nextToken()),
                                                 	                        Double.parseDouble(st.nextToken()));
                                    }
                                    aTopoMap.changeEdgeCoords(edgeID, newEdgeCoords);
                                    break;
                                case 6:
                                    System.out.println("Input node ID");
                                    String nodeID = reader.readLine();
                                    st = new StringTokenizer(nodeID);
                                    aTopoMap.removeNode(Integer.parseInt(st.nextToken()));
                                    break;
                                case 7:
                                    System.out.println("Input node ID and new position x,y");
                                    nodeID = reader.readLine();
                                    st = new StringTokenizer(nodeID);
                                    node1ID = Integer.parseInt(st.nextToken());
                                    Point2DD newPos = new Point2DD(Double.parseDouble(st.nextToken()),
                                                                   Double.parseDouble(st.nextToken()));
                                    // The star is read before the move so each incident edge can
                                    // be rebuilt with its node end at the new position.
                                    int[] rotStar = aTopoMap.getNodeStar(node1ID);
                                    // newStar must line up with rotStar: row edgeNum holds the
                                    // full new shape of the edge at the same star position.
                                    Point2DD[][] newStar = new Point2DD[rotStar.length][];
                                    for(int edgeNum = 0; edgeNum < rotStar.length; edgeNum++) {
                                        Edge tempEdge = aTopoMap.getEdge(rotStar[edgeNum]);
                                        newStar[edgeNum] = new Point2DD[tempEdge.coords.length];
                                        for(int i = 0; i < tempEdge.coords.length; i++) {
                            			    newStar[edgeNum][i] = new Point2DD(tempEdge.coords[i]);
                        		        }
                        		        // A positive star entry means the edge starts at this
                        		        // node, so its first coordinate moves. A negative entry
                        		        // means it ends here, so its last coordinate moves. For a
                        		        // loop edge, whose origin and end node are the same, both
                        		        // ends move so the edge stays closed.
                        		        if(rotStar[edgeNum] > 0) {
                        		            newStar[edgeNum][0] = newPos;
                        				    if(tempEdge.originNode == tempEdge.endNode)
                        		                newStar[edgeNum][tempEdge.coords.length - 1] = newPos;
                        				} else {
                        				    newStar[edgeNum][tempEdge.coords.length - 1] = newPos;
                        				    if(tempEdge.originNode == tempEdge.endNode)
                        		                newStar[edgeNum][0] = newPos;
                        				}
                        			}
                        			ArrayList<Integer> movedNodes = new ArrayList<Integer>();
                        			ArrayList<Integer> movedEdges = new ArrayList<Integer>();
                                    // The two lists are filled with the isolated nodes and edges
                                    // that moved along with the node.
                                    aTopoMap.moveNode(node1ID, newStar, movedNodes, movedEdges, true);
                                    System.out.print("Moved iso nodes: ");
                                    for(int i = 0; i < movedNodes.size(); i++) {
                                        System.out.print(movedNodes.get(i) + " ");
                                    }
                                    System.out.println();
                                    System.out.print("Moved iso edges: ");
                                    for(int i = 0; i < movedEdges.size(); i++) {
                                        System.out.print(movedEdges.get(i) + " ");
                                    }
                                    System.out.println();
                                    break;
                                case 8:
                                    System.out.println("Input edge ID, lift and reattach node IDs");
                                    String edgeDetails = reader.readLine();
                                    st = new StringTokenizer(edgeDetails);
                                    edgeID = Integer.parseInt(st.nextToken());
                                    editEdge = aTopoMap.getEdge(edgeID);
                                    node1ID = Integer.parseInt(st.nextToken());
                                    node2ID = Integer.parseInt(st.nextToken());
                                    Node reattachPointNode = aTopoMap.getNode(node2ID);
                                    Point2DD[] newShape = new Point2DD[editEdge.coords.length];
                                    for(coordIndex = 0; coordIndex < editEdge.coords.length; coordIndex++) {
                                        newShape[coordIndex] = new Point2DD(editEdge.coords[coordIndex]);
                                    }
                                    // If the lifted node is the origin, the first coordinate is
                                    // replaced by the reattach node's position; otherwise the last
                                    // one is. All other vertices keep the current shape.
                                    if(editEdge.originNode == node1ID) {
                                        newShape[0] = new Point2DD(reattachPointNode.coord);
                                    } else {
                                        newShape[newShape.length - 1] = new Point2DD(reattachPointNode.coord);
                                    }
                                    movedNodes = new ArrayList<Integer>();
                        			movedEdges = new ArrayList<Integer>();
                                    // Like moveNode, this fills the lists with the isolated nodes
                                    // and edges that moved with the edge.
                                    aTopoMap.moveEdge(edgeID, node1ID, node2ID, newShape, movedNodes, movedEdges, true);
                                    System.out.print("Moved iso nodes: ");
                                    for(int i = 0; i < movedNodes.size(); i++) {
                                        System.out.print(movedNodes.get(i) + " ");
                                    }
                                    System.out.println();
                                    System.out.print("Moved iso edges: ");
                                    for(int i = 0; i < movedEdges.size(); i++) {
                                        System.out.print(movedEdges.get(i) + " ");
                                    }
                                    System.out.println();
                                    break;
                                case 9:
                                    System.out.println("Input edge ID");
                                    String EIDStr = reader.readLine();
                                    st = new StringTokenizer(EIDStr);
                                    aTopoMap.removeEdge(Integer.parseInt(st.nextToken()));
                                    break;  
                                case 10:
                                    System.out.println("Input coord count, coords");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    numCoords = Integer.parseInt(st.nextToken());
                                    newEdgeCoords = new Point2DD[numCoords];
                                    for(int i = 0; i < numCoords; i++) {
                                        newEdgeCoords[i] = new Point2DD(Double.parseDouble(st.nextToken()),
                                                 	                        Double.parseDouble(st.nextToken()));
                                    }
                                    // The returned edge IDs follow the sequence of the input line.
                                    int edgeIDs[] = aTopoMap.addLinearGeometry(newEdgeCoords);
                                    System.out.println("Inserted edges in sequence");
                                    for(int i = 0; i < edgeIDs.length; i++) {
                                        System.out.print(edgeIDs[i] + " ");
                                    }
                                    System.out.println();
                                    break;
                                case 11:
                                    System.out.println("Input coord count, coords");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    numCoords = Integer.parseInt(st.nextToken());
                                    Point2DD[] coords2DD = new Point2DD[numCoords];
                                    for(int i = 0; i < numCoords; i++) {
                                    	coords2DD[i] = new Point2DD(Double.parseDouble(st.nextToken()),
                                    		                        Double.parseDouble(st.nextToken()));
                                    }
                                    int[] faceIDs = aTopoMap.addPolygonGeometry(coords2DD);
                                    System.out.println("Covering faces");
                                    for(int i = 0; i < faceIDs.length; i++) {
                                    	System.out.print(faceIDs[i] + " ");
                                    }
                                    System.out.println();
                                    break;
                                case 12:
                                    System.out.println("Input coord");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    newNodeID = aTopoMap.addPointGeometry(new Point2DD(Double.parseDouble(st.nextToken()),
                                    		                                           Double.parseDouble(st.nextToken())));
                                    System.out.println("Inserted or reused node ID: " + newNodeID);
                                    break;
                                case 13:
                                    System.out.println("Input number of rings and coord count for each ring");
                                    coords = reader.readLine();
                                    st = new StringTokenizer(coords);
                                    int numRings = Integer.parseInt(st.nextToken());
                                    int allCoordCount = 0;
                                    int[] numRingCoords = new int[numRings];
                               
                                    for(int i = 0; i < numRings; i++) {
                                    	numRingCoords[i] = Integer.parseInt(st.nextToken());
                                    	allCoordCount += numRingCoords[i];
                                    }
                              
                                    // Each coordinate takes two doubles, so rings of 5 and 4
                                    // coordinates need 18 slots.
                                    double[] rawCoords = new double[allCoordCount << 1];
                                    int rawCoordsIndex = 0;
                                    
                                    for(int i = 0; i < numRings; i++) {
                                    	System.out.println("Input " + numRingCoords[i] + " coord pairs for ring " + (i + 1));
                                    	coords = reader.readLine();
                                    	st = new StringTokenizer(coords);
                                    	for(int j = 0; j < numRingCoords[i]; j++) {
                                    		rawCoords[rawCoordsIndex++] = Double.parseDouble(st.nextToken());
                                    		rawCoords[rawCoordsIndex++] = Double.parseDouble(st.nextToken());
                                    	}
                                    }
                                    
                                    int[] elemInfo = new int[3 * numRings];
                                    rawCoordsIndex = 0;
                                    // Each ring adds a triplet of ordinate offset, element type
                                    // and interpretation. The offset is 1-based into rawCoords and
                                    // moves by two doubles per coordinate. For example, rings of 5
                                    // and 4 coordinates get offsets 1 and 11.
                                    for(int i = 0; i < numRings; i++) {
                                    	elemInfo[3 * i] = rawCoordsIndex + 1;
                                        // Only the first ring is the exterior; every later ring is
                                        // treated as an interior ring.
                                        elemInfo[3 * i + 1] = i == 0 ? JGeometry.ETYPE_POLYGON_EXTERIOR : JGeometry.ETYPE_POLYGON_INTERIOR;
                                        // Interpretation 1 means the ring's vertices are joined by
                                        // straight line segments.
                                        elemInfo[3 * i + 2] = 1;
                                        rawCoordsIndex += numRingCoords[i] << 1;
                                    }
                                    // The geometry is built with SRID 0 and then given the
                                    // topology's SRID, so its coordinates are taken to be in the
                                    // topology's SRS.
                                    JGeometry aGeom = new JGeometry(JGeometry.GTYPE_POLYGON, 0, elemInfo, rawCoords);
                                    aGeom.setSRID(aTopoMap.srid);
                                    // The result is the list of faces that cover the polygon.
                                    int[] topoIDs = aTopoMap.addPolygonGeometry(aGeom);
                                    System.out.println("Covering faces");
                                    for(int i = 0; i < topoIDs.length; i++) {
                                    	System.out.print(topoIDs[i] + " ");
                                    }
                                    System.out.println();
                                    break;
                                case 14:
                                    System.out.println("Input SQL query returning 1 or more sdo_geoms from the DB - end with ;");
                                    coords = new String();
                                    String queryLine;
                                    // Lines are appended with a leading space until one ends with
                                    // ';'. The trailing ';' is cut off before the query runs.
                                    do {
                                        queryLine = reader.readLine();
                                        coords = coords + " " + queryLine;
                                    } while(queryLine.charAt(queryLine.length() - 1) != ';');
                                    Statement stmt = aCon.createStatement();
                                    ResultSet rset = stmt.executeQuery(coords.substring(0, coords.length() - 1));
                                    boolean queryIsEmpty = true;
                                    int newGeomCount = 0, batch = 0;
                                    Date startDate = new Date();
                                    while(rset.next ()) {
                                        queryIsEmpty = false;
                                        // rebuild the indexes every 1000 rows of larger result sets
                                        newGeomCount++;
                                        batch++;
                                        // The counter counts every row read, whether or not its
                                        // geometry is null.
                                        if(batch == 1000) {
                                            aTopoMap.createEdgeIndex();
                                            aTopoMap.createFaceIndex();
                                            // Resetting the counter means the indexes are rebuilt
                                            // after rows 1000, 2000 and so on.
                                            batch = 0;
                                        }
                                        
                                        STRUCT thisSTRUCT = (STRUCT)rset.getObject(1);
                                        
                                        // Null geometry rows are skipped, but they have already
                                        // been counted in newGeomCount and batch.
                                        if(thisSTRUCT == null) continue;

                                        JGeometry aGtypeInstance = JGeometry.load(thisSTRUCT);
                                        
                                        // Only point, line and polygon gtypes, single or multi,
                                        // are added; any other gtype is reported and skipped.
                                        switch(aGtypeInstance.getType()) {
                                        case JGeometry.GTYPE_POINT:
                                            // The node ID comes from addPointGeometry, which may
                                            // insert a new node or reuse an existing one.
                                            newNodeID = aTopoMap.addPointGeometry(aGtypeInstance);
                                            System.out.println("Point geom with composing node ID: " + newNodeID);
                                            break;
                                        case JGeometry.GTYPE_CURVE:
                                        case JGeometry.GTYPE_MULTICURVE:
                                            edgeIDs = aTopoMap.addLinearGeometry(aGtypeInstance);
                                            System.out.print("Line geom with composing edge IDs:");
                                            for(int i = 0; i < edgeIDs.length; i++) {
                                    	        System.out.print(" " + edgeIDs[i]);
                                            }
                                            System.out.println();
                                            break;
                                        case JGeometry.GTYPE_POLYGON:
                                        case JGeometry.GTYPE_MULTIPOLYGON:
                                            System.out.print(newGeomCount + " Polygon geom with composing face IDs:");
                                            faceIDs = aTopoMap.addPolygonGeometry(aGtypeInstance);
                                            for(int i = 0; i < faceIDs.length; i++) {
                                    	        System.out.print(" " + faceIDs[i]);
                                            }
                                            System.out.println();
                                            break;
                                        default:
                                            System.out.println("Query result geometry is not a gtype supported for this test");
                                        }
                                    }
                                    // Start and finish times are printed only when the query
                                    // returned at least one row.
                                    if(queryIsEmpty) {
                                        System.out.println("Query return was empty");
                                    } else {
                                        System.out.println("Time started : " + startDate);
                                        System.out.println("Time finished: " + new Date());
                                    }
                                    rset.close();
                                    stmt.close();
                                    break;
                               case 15:
                                   if(aTopoMap.removeObsoleteNodes()) {
                                       System.out.println("One or more nodes were removed");
                                   }
                               default:
                            }
                	        }
                	    default:
                	}             	
                }          
                } catch (EOFException exp) {System.exit(0);
                } catch (Exception e) { e.printStackTrace(); continue; }
                System.exit(0);
            }
        } catch (Exception e) {
            // Failures before the menu starts, such as a bad connection or a failing constructor,
            // end the program with status 1.
            e.printStackTrace(System.out);
            System.exit(1);
        }    
    }

    // Read only Accessor methods 

    public int getSrid() {
        return srid;
    }     

    /**
     * Returns the value held in topoTxID, which starts at 0.
     */
    public int getTopoTransactionID() {
        return topoTxID;
    }     

    public String getTopoName() {
        return topologyName;
    }    

    public boolean getIsEditable() {
        return isEditable;
    }

    /**
     * Closes every statement this map prepared. Unlike dispose, it leaves the connection's
     * autocommit setting as it is and passes any SQLException to the caller.
     */
    public void closeStmt() throws SQLException {	    	
        if(stmt != null) stmt.close();
        // Null slots are skipped, so slots that were never prepared are allowed.
        for(int i = 0; i < pstmt.length; i++) {
            if(pstmt[i] != null) pstmt[i].close();
        }
        if(pstmt_newEdgeID != null) pstmt_newEdgeID.close();
        if(pstmt_newNodeID != null) pstmt_newNodeID.close();
        if(pstmt_newFaceID != null) pstmt_newFaceID.close();
    }

    /**
     * Does the same cleanup as dispose when the object is collected. The first SQLException ends
     * the cleanup, so the remaining statements and the autocommit reset are skipped.
     */
    protected void finalize() {
        try {           
            if(stmt != null) stmt.close();
            for(int i = 0; i < pstmt.length; i++) {
            if(pstmt[i] != null) pstmt[i].close();
            }
            if(pstmt_newEdgeID != null) pstmt_newEdgeID.close();
            if(pstmt_newNodeID != null) pstmt_newNodeID.close();
            if(pstmt_newFaceID != null) pstmt_newFaceID.close();
            conn.setAutoCommit(oldAutoCommit);  // reset the original setting
        } catch (SQLException exp) {}
    }

	/**
	 * Closes all prepared statements and restores the connection's autocommit state as it was
	 * recorded in oldAutoCommit. The connection itself stays open. The first SQLException ends the
	 * cleanup silently, and the remaining steps are skipped.
	 */
	public void dispose() {
        try {           
            if(stmt != null) stmt.close();
            for(int i = 0; i < pstmt.length; i++) {
                if(pstmt[i] != null) pstmt[i].close();
            }
            if(pstmt_newEdgeID != null) pstmt_newEdgeID.close();
            if(pstmt_newNodeID != null) pstmt_newNodeID.close();
            if(pstmt_newFaceID != null) pstmt_newFaceID.close();
            // This runs last, after all the statements are closed.
            conn.setAutoCommit(oldAutoCommit);  // reset the original setting
		} catch (SQLException e) {}
	}

}
