/*
 * Tests TopoMap's edit operations two ways: as menu scripts run by the program in a child process,
 * and as direct calls. In each case the test saves, commits and reloads to check the result. Every
 * test starts from a fresh TopoDb square, so no test sees another's edits, and reload also asserts
 * that the saved data passes level 1 validation.
 */
package oracle.spatial.topo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;

class EditTest
{
  /** Runs the program on a script of edits to the topology, then saves and commits. */
  static String edit(String name, String edits) throws Exception
  {
    File script = File.createTempFile("edit", ".txt");
    Files.writeString(script.toPath(), "3\n2\n0\n4\n" + edits + "0\n3\n5\n7\n0\n0\n");
    // The child's standard input holds the connection answers and then the path of the script
    // file, which the menu reads from. The combined output is returned for the test to search.
    return StartTest.run("oratopo\n127.0.0.1 topodb 55432\nn\ntopo topo " + name + "\n" + script + "\n");
  }

  static TopoMap reload(String name) throws Exception
  {
    TopoMap map = TopoDb.open(name);
    map.loadTopology(false);
    assertTrue(map.validateCache(1));
    return map;
  }

  static String refusal(Executable edit)
  {
    return assertThrows(InvalidTopoOperationException.class, edit::run).getMessage();
  }

  interface Executable { void run() throws Exception; }

  @Test
  void moveNodeCarriesAnIsolatedNodeIntoTheOtherFace() throws Exception
  {
    String name = TopoDb.square();
    // Moving node 3 from (10,10) to (10,2) makes the diagonal edge 5 run to (10,2). At x = 7 that
    // edge is at y = 1.4, below node 5 at (7,3), so node 5 falls in the face above, face 2.
    String out = edit(name, "7\n1 4 -4\n4\n7\n3 10 2\n");
    assertTrue(out.contains("would overlap iso node ID 5"), out);
    assertTrue(out.contains("Moved iso nodes: 5 "), out);
    TopoMap map = reload(name);
    assertEquals(new Point2DD(10, 2), map.getNode(3).coord);
    assertEquals(2, map.getNode(5).containFace);
    assertArrayEquals(TopoDb.pts(0, 0, 10, 2), map.getEdge(5).coords);
    map.conn.close();
  }

  @Test
  void moveEdgeReattachesOneEnd() throws Exception
  {
    String name = TopoDb.square();
    String out = edit(name, "4\n3 5 10 0 1\n8\n5 3 6\n");
    assertTrue(out.contains("Moved iso nodes: \n"), out);
    TopoMap map = reload(name);
    assertEquals(6, map.getEdge(5).endNode);
    assertArrayEquals(TopoDb.pts(0, 0, 5, 10), map.getEdge(5).coords);
    map.conn.close();
  }

  @Test
  void changeEdgeCoordsAndMoveIsolatedNode() throws Exception
  {
    String name = TopoDb.square();
    TopoMap map = TopoDb.open(name);
    map.loadTopology(true);
    // (8,9) lies above the diagonal and (10,0) below it, so the new shape would cross edge 5.
    assertTrue(refusal(() -> map.changeEdgeCoords(1, TopoDb.pts(0, 0, 8, 9, 10, 0))).contains("intersect"));
    map.changeEdgeCoords(1, TopoDb.pts(0, 0, 5, -2, 10, 0));
    // (3,7) is above the diagonal, in face 2, while node 5 belongs to face 1; (8,2) stays in face
    // 1.
    assertTrue(refusal(() -> map.moveIsolatedNode(5, new Point2DD(3, 7))).contains("outside its face"));
    map.moveIsolatedNode(5, new Point2DD(8, 2));
    map.updateTopology();
    map.commitDB();
    map.conn.close();
    TopoMap saved = reload(name);
    assertArrayEquals(TopoDb.pts(0, 0, 5, -2, 10, 0), saved.getEdge(1).coords);
    assertEquals(new Point2DD(8, 2), saved.getNode(5).coord);
    assertArrayEquals(new int[] { 5 }, saved.getFace(1).islandNodes);
    saved.conn.close();
  }

  @Test
  void editsTakeNullListsAndPointWhenNoIslandMoves() throws Exception
  {
    String name = TopoDb.square();
    TopoMap map = TopoDb.open(name);
    map.loadTopology(true);
    map.changeEdgeCoords(2, TopoDb.pts(10, 0, 12, 5, 10, 10), null, null, false);
    // With a null point and the value 1, the node is expected at edge 2's vertex (12,5), leaving
    // edge 2 as (10,0)-(12,5) after the split.
    int node = map.addNode(2, null, 1, false);
    map.moveEdge(5, 3, node, TopoDb.pts(0, 0, 6, 6, 12, 5), null, null, false);
    map.updateTopology();
    map.commitDB();
    map.conn.close();
    TopoMap saved = reload(name);
    assertArrayEquals(TopoDb.pts(10, 0, 12, 5), saved.getEdge(2).coords);
    assertArrayEquals(TopoDb.pts(0, 0, 6, 6, 12, 5), saved.getEdge(5).coords);
    assertEquals(node, saved.getEdge(5).endNode);
    assertArrayEquals(new int[] { 5 }, saved.getFace(1).islandNodes);
    saved.conn.close();
  }

  @Test
  void removeEdgeMergesFacesAndRemoveNodeMergesEdges() throws Exception
  {
    String name = TopoDb.square();
    TopoMap map = TopoDb.open(name);
    map.loadTopology(true);
    int node = map.addNode(3, new Point2DD(5, 10), 0, true);
    assertTrue(refusal(() -> map.removeNode(1)).contains("3 or more edges"));
    assertTrue(refusal(() -> map.removeEdge(99)).contains("does not exist"));
    // Removing the diagonal merges faces 1 and 2. Removing the node added on edge 3 joins its two
    // halves again, giving 4 edges and 2 faces, counting the universe.
    map.removeEdge(5);
    map.removeNode(node);
    map.updateTopology();
    map.commitDB();
    map.conn.close();
    TopoMap saved = reload(name);
    assertEquals(4, saved.getCacheEdgeCount());
    assertEquals(2, saved.getCacheFaceCount());
    int face = saved.getEdge(1).boundedFaceL;
    assertArrayEquals(new int[] { 5 }, saved.getFace(face).islandNodes);
    assertEquals(face, saved.getNode(5).containFace);
    saved.conn.close();
  }

  @Test
  void removeObsoleteNodesKeepsNodesWithThreeEdges() throws Exception
  {
    String name = TopoDb.square();
    TopoMap map = TopoDb.open(name);
    map.loadTopology(true);
    map.addNode(1, new Point2DD(4, 0), 0, true);
    map.addNode(2, new Point2DD(10, 6), 0, true);
    // Nodes (4,0) and (10,6) and corners 2 and 4 each have two edges and go. That leaves nodes 1
    // and 3, with three edges each, plus island node 5, and three edges: two around the square and
    // the diagonal.
    assertTrue(map.removeObsoleteNodes());
    map.updateTopology();
    map.commitDB();
    map.conn.close();
    TopoMap saved = reload(name);
    assertEquals(3, saved.getCacheNodeCount());
    assertEquals(3, saved.getCacheEdgeCount());
    saved.conn.close();
  }

  @Test
  void featureRowsBlockRemovalAndWindowBoundsEdits() throws Exception
  {
    String name = TopoDb.square();
    TopoDb.sql(name, "insert into T$_relation$ values (1, 1, 5, 2, null), (1, 2, 5, 1, null)");
    TopoMap map = TopoDb.open(name);
    map.loadWindow(0, 0, 10, 10, true);
    assertTrue(refusal(() -> map.removeEdge(5)).contains("has assigned feature(s)"));
    assertTrue(refusal(() -> map.removeNode(5)).contains("has assigned feature(s)"));
    assertTrue(refusal(() -> map.changeEdgeCoords(1, TopoDb.pts(0, 0, 5, -2, 10, 0))).contains("outside the update window"));
    map.removeEdge(4);
    map.updateTopology();
    map.commitDB();
    // Removing edge 4 on the square's left side merges face 2 into the universe, leaving face 1
    // and the universe.
    assertEquals(2, map.getTopologyFaceCount());
    map.conn.close();
  }
}
