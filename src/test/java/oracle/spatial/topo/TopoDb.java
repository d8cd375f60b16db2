package oracle.spatial.topo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/** Test helper: connections to the database that stubs/topodb.sh starts, and fresh topologies. */
class TopoDb
{
  static final String URL = "jdbc:oracle:thin:@127.0.0.1:55432:topodb";
  private static int count = 0;

  static Connection connect() throws Exception
  {
    return TopoMap.getConnection(URL, "topo", "topo");
  }

  /** Creates a topology under a new name with the server's create-topology tool. */
  static String newTopology() throws Exception
  {
    // The time modulo 1e8 and the counter keep names distinct across runs and across calls within
    // one run.
    String name = "T" + System.currentTimeMillis() % 100000000 + "_" + (count++);
    try (Connection c = connect(); PreparedStatement ps = c.prepareStatement("select create_topology(?, 6, 0)"))
    {
      ps.setString(1, name);
      ps.executeQuery().close();
    }
    return name;
  }

  static TopoMap open(String name) throws Exception
  {
    return new TopoMap(connect(), name, 100, 100, 100);
  }

  static void sql(String name, String sql) throws SQLException, Exception
  {
    try (Connection c = connect(); Statement s = c.createStatement())
    {
      // Every T$ becomes the topology name, so T$_relation$ turns into name_relation$.
      s.executeUpdate(sql.replace("T$", name));
    }
  }

  static Point2DD[] pts(double... xy)
  {
    return CompGeomTest.pts(xy);
  }

  /**
   * The square (0,0) (10,0) (10,10) (0,10) of nodes 1-4 and edges 1-4, the diagonal edge 5 from
   * node 1 to node 3, and the isolated node 5 at (7,3), saved and committed.
   */
  static String square() throws Exception
  {
    String name = newTopology();
    TopoMap map = open(name);
    map.loadTopology(true);
    for (Point2DD p : pts(0, 0, 10, 0, 10, 10, 0, 10))
      map.addIsolatedNode(p);
    // Edges 1-4 go round the square and edge 5 is the diagonal; ids follow the order of adding.
    int[][] ends = { { 1, 2 }, { 2, 3 }, { 3, 4 }, { 4, 1 }, { 1, 3 } };
    for (int[] e : ends)
      map.addEdge(e[0], e[1], new Point2DD[] { map.getNode(e[0]).coord, map.getNode(e[1]).coord });
    map.addIsolatedNode(new Point2DD(7, 3));
    map.updateTopology();
    map.commitDB();
    map.dispose();
    return name;
  }
}
