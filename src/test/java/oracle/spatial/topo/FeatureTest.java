/*
 * Tests adding features and geometries in two ways. One is the program's feature menu, driven by
 * EditTest.edit, with geometries read by SQL from a table of sdo_geometry rows. The other is
 * TopoMap's add methods for lines, polygons and points, which check SRID and geometry kind and
 * snap coordinates. It also checks that a TopoPreprocess hook is asked before each add and can
 * veto it, and that a feature on an edge follows both halves when addNode splits that edge.
 */
package oracle.spatial.topo;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import oracle.spatial.geometry.JGeometry;
import org.junit.jupiter.api.Test;

class FeatureTest
{
  @Test
  void featureMenuAddsLinesPolygonsPointsAndQueryGeometries() throws Exception
  {
    String name = TopoDb.newTopology();
    TopoDb.sql(name, "create table T$_geoms (id int, geom mdsys.sdo_geometry)");
    // The table holds a point at (15,5), a line on x = 7 from y = -2 to 12, and a square polygon
    // from (40,0) to (50,10); T$ becomes the topology name.
    TopoDb.sql(name, "insert into T$_geoms values "
        + "(1, mdsys.sdo_geometry(2001, null, mdsys.sdo_point_type(15, 5, null), null, null)), "
        + "(2, mdsys.sdo_geometry(2002, null, null, '{1,2,1}', '{7,-2,7,12}')), "
        + "(3, mdsys.sdo_geometry(2003, null, null, '{1,1003,1}', '{40,0,50,0,50,10,40,10,40,0}'))");
    String out = EditTest.edit(name, "10\n3 0 0 10 0 10 10\n11\n5 0 0 10 0 10 10 0 10 0 0\n12\n5 5\n12\n5 5\n"
        + "13\n2 5 5\n20 0 30 0 30 10 20 10 20 0\n22 2 22 4 24 4 24 2 22 2\n"
        + "14\nselect geom from " + name + "_geoms\norder by id;\n14\nselect geom from " + name + "_geoms where id < 0;\n");
    assertTrue(out.contains("Inserted edges in sequence\n1 \n"), out);
    assertTrue(out.contains("Covering faces\n1 \n"), out);
    // The split gives three parts only if the message appears exactly twice, so adding (5,5) a
    // second time is expected to reuse node 3.
    assertEquals(3, out.split("Inserted or reused node ID: 3\n").length, out);
    assertTrue(out.contains("Covering faces\n3 \n"), out);
    assertTrue(out.contains("Point geom with composing node ID: 6"), out);
    assertTrue(out.contains("Line geom with composing edge IDs: 7 8 9"), out);
    assertTrue(out.contains("3 Polygon geom with composing face IDs: 5"), out);
    assertTrue(out.contains("Query return was empty"), out);
    assertFalse(out.contains("Exception"), out);

    TopoMap map = EditTest.reload(name);
    assertEquals(6, map.getTopologyFaceCount());
    assertEquals(new Point2DD(15, 5), map.getNode(6).coord);
    assertArrayEquals(new int[] { 3 }, map.getFace(map.getNode(3).containFace).islandNodes);
    map.conn.close();
  }

  @Test
  void geometriesAreCheckedAndSnappedToTheGrid() throws Exception
  {
    TopoMap map = TopoDb.open(TopoDb.newTopology());
    map.loadTopology(true);
    JGeometry line = new JGeometry(2002, 0, new int[] { 1, 2, 1 }, new double[] { 0, 0, 5, 5 });
    JGeometry arc = new JGeometry(2002, 0, new int[] { 1, 2, 2 }, new double[] { 0, 0, 5, 5, 10, 0 });
    JGeometry otherSrid = new JGeometry(2002, 8307, new int[] { 1, 2, 1 }, new double[] { 0, 0, 5, 5 });
    // The topology has SRID 0, so a geometry in 8307 is refused. Element type 2 with
    // interpretation 2 marks circular arcs, which are refused too.
    assertTrue(EditTest.refusal(() -> map.addLinearGeometry(otherSrid)).contains("SRID"));
    assertTrue(EditTest.refusal(() -> map.addLinearGeometry(arc)).contains("arc"));
    assertThrows(InvalidTopoOperationException.class, () -> map.addPolygonGeometry(line));
    assertTrue(EditTest.refusal(() -> map.addPointGeometry(line)).contains("not a point"));
    assertEquals(1, map.addLinearGeometry(line).length);
    // Ordinates 4e-7 off the grid snap to it: 3.0000004 becomes 3 and -1.4999996 becomes -1.5.
    int snapped = map.addLinearGeometry(TopoDb.pts(-2, -2, 3.0000004, -1.4999996))[0];
    assertArrayEquals(TopoDb.pts(-2, -2, 3, -1.5), map.getEdge(snapped).coords);
    // Both last vertices snap to (24,0), and the repeated vertex is dropped, leaving a two-point
    // edge.
    snapped = map.addLinearGeometry(TopoDb.pts(20, 0, 24.0000004, 0, 23.9999996, 0))[0];
    assertArrayEquals(TopoDb.pts(20, 0, 24, 0), map.getEdge(snapped).coords);
    map.conn.close();
  }

  @Test
  void preprocessIsAskedBeforeEachAdd() throws Exception
  {
    List<String> asked = new ArrayList<>();
    boolean[] allow = { false };
    TopoPreprocess tp = new TopoPreprocess()
    {
      // Each hook records its name and returns allow[0]; false vetoes the add.
      public boolean addEdgePre(int s, int e, Point2DD[] c, TopoMap m) { asked.add("edge"); return allow[0]; }
      public boolean addIsolatedNodePre(Point2DD c, TopoMap m) { asked.add("iso"); return allow[0]; }
      public boolean addNodePre(int f, Point2DD c, int p, boolean o, TopoMap m) { asked.add("node"); return allow[0]; }
      public boolean addLoopPre(int n, Point2DD[] c, TopoMap m) { asked.add("loop"); return allow[0]; }
    };
    TopoMap map = new TopoMap(TopoDb.connect(), TopoDb.square(), 100, 100, 100, tp);
    map.loadTopology(true);
    assertThrows(InvalidTopoOperationException.class, () -> map.addIsolatedNode(new Point2DD(1, 8)));
    assertThrows(InvalidTopoOperationException.class, () -> map.addEdge(2, 4, TopoDb.pts(10, 0, 12, -2, -2, -2, -2, 10, 0, 10)));
    assertThrows(InvalidTopoOperationException.class, () -> map.addLoop(2, TopoDb.pts(10, 0, 13, -1, 13, 1, 10, 0)));
    assertThrows(InvalidTopoOperationException.class, () -> map.addNode(1, new Point2DD(5, 0), 0, true));
    // Each refused add called its hook first, in the order the adds were made.
    assertEquals(List.of("iso", "edge", "loop", "node"), asked);
    allow[0] = true;
    map.setPreprocess(tp);
    map.addNode(1, new Point2DD(5, 0), 0, true);
    map.clearPreprocess();
    allow[0] = false;
    // After clearPreprocess no hook is asked, so this node is added even though allow[0] is false.
    // The list grows by one only, from the addNode.
    map.addIsolatedNode(new Point2DD(1, 8));
    assertEquals(5, asked.size());
    map.conn.close();
  }

  @Test
  void splitEdgeKeepsItsFeatureAfterUpdate() throws Exception
  {
    String name = TopoDb.square();
    // The row puts feature 7 on edge 1; after the split it is expected on edge 1 and on the new
    // half.
    TopoDb.sql(name, "insert into T$_relation$ values (1, 7, 1, 2, null)");
    TopoMap map = TopoDb.open(name);
    map.loadTopology(true);
    map.addNode(1, new Point2DD(5, 0), 0, true);
    int half = (Integer)map.getEdgeAdditions().get(0);
    map.updateTopology();
    map.commitDB();
    List<Integer> carriers = new ArrayList<>();
    try (Connection c = TopoDb.connect();
         ResultSet rs = c.createStatement().executeQuery("select topo_id from " + name + "_relation$ where tg_id = 7 order by topo_id"))
    {
      while (rs.next())
        carriers.add(rs.getInt(1));
    }
    assertEquals(List.of(1, half), carriers);
    map.conn.close();
  }
}
