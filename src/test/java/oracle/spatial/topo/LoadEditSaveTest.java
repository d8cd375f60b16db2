/*
 * Round-trip tests: topologies built by TopoDb or by hand are loaded whole or by window, edited in
 * the cache, saved with updateTopology and commitDB, and read back through a new TopoMap. The test
 * then compares links, faces, islands and boxes. assertEdge checks all eight links of an edge in
 * one array, naming the edge on failure.
 */
package oracle.spatial.topo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LoadEditSaveTest
{
  static void assertEdge(TopoMap map, int id, int... links) throws Exception
  {
    Edge e = map.getEdge(id);
    // Links are listed in the order origin, end, next and previous left, next and previous right,
    // left face and right face.
    assertArrayEquals(links, new int[] { e.originNode, e.endNode, e.nextEdgeL, e.prevEdgeL, e.nextEdgeR,
                                         e.prevEdgeR, e.boundedFaceL, e.boundedFaceR }, "edge " + id);
  }

  @Test
  void squareComesBackFromTheDatabaseWholeAndByWindow() throws Exception
  {
    String name = TopoDb.square();
    TopoMap map = TopoDb.open(name);
    assertTrue(map.loadTopology(false));
    assertEquals(5, map.getCacheEdgeCount());
    assertEquals(5, map.getCacheNodeCount());
    assertEquals(3, map.getCacheFaceCount());
    assertEdge(map, 1, 1, 2, 2, -5, -4, -2, 1, -1);
    assertEdge(map, 5, 1, 3, 3, 4, 1, 2, 2, 1);
    Face below = map.getFace(1);
    assertEquals(-5, below.boundaryEdge);
    assertArrayEquals(new int[] { 5 }, below.islandNodes);
    assertArrayEquals(TopoDb.pts(0, 0, 10, 10), below.mbr);
    assertEquals(1, map.getNode(5).containFace);
    assertEquals(1, map.getFace(TopoMap.UNIVERSE_FACE).islandEdges.length);
    map.conn.close();

    map = TopoDb.open(name);
    // The window (6,1)-(8,4) holds only node 5, yet edge 1 and face 1 come back with the same
    // links as a full load.
    assertTrue(map.loadWindow(6, 1, 8, 4, true));
    assertEquals(new Point2DD(7, 3), map.getNode(5).coord);
    assertEdge(map, 1, 1, 2, 2, -5, -4, -2, 1, -1);
    assertEquals(-5, map.getFace(1).boundaryEdge);
    map.conn.close();
  }

  @Test
  void addLoopMakesAFaceAndAddNodeSplitsAnEdgeAndBothAreSaved() throws Exception
  {
    String name = TopoDb.square();
    TopoMap map = TopoDb.open(name);
    map.loadTopology(true);
    // The loop leaves node 2 at (10,0) outward to x = 13, so its right side is the universe and
    // its left side is a new face.
    int loop = map.addLoop(2, TopoDb.pts(10, 0, 13, -1, 13, 1, 10, 0));
    Edge e = map.getEdge(loop);
    assertEquals(TopoMap.UNIVERSE_FACE, e.boundedFaceR);
    int face = e.boundedFaceL;
    assertEquals(loop, map.getFace(face).boundaryEdge);
    int node = map.addNode(3, new Point2DD(5, 10), 0, true);
    int iso = map.addIsolatedNode(2, new Point2DD(3, 7));
    map.updateTopology();
    map.commitDB();
    map.conn.close();

    map = TopoDb.open(name);
    map.loadTopology(false);
    // There are seven edges: the five of the square, the loop, and the second half of edge 3 split
    // at (5,10). There are four faces: the universe, the two triangles and the loop's face.
    assertEquals(7, map.getCacheEdgeCount());
    assertEquals(4, map.getCacheFaceCount());
    assertEquals(new Point2DD(5, 10), map.getNode(node).coord);
    assertEquals(node, map.getEdge(3).endNode);
    assertArrayEquals(new int[] { iso }, map.getFace(2).islandNodes);
    assertArrayEquals(TopoDb.pts(10, -1, 13, 1), map.getFace(face).mbr);
    map.conn.close();
  }

  @Test
  void windowEditCarriesAnIslandThatIsNotLoadedIntoTheNewFace() throws Exception
  {
    String name = TopoDb.newTopology();
    TopoMap map = TopoDb.open(name);
    map.loadTopology(true);
    map.addIsolatedNode(new Point2DD(0, 0));
    map.addIsolatedNode(new Point2DD(200, 0));
    int island = map.addIsolatedNode(new Point2DD(100, 100));
    // The U from (0,0) up, across and down to (200,0) is open, so (100,100) is enclosed only once
    // the bottom edge is added.
    map.addEdge(1, 2, TopoDb.pts(0, 0, 0, 200, 200, 200, 200, 0));
    map.commitDB();
    map.clearCache();
    // The window is a strip along y = 0 that leaves out node (100,100), which the save must still
    // move into the new face.
    map.loadWindow(-1, -1, 201, 1, true);
    int edge = map.addEdge(1, 2, TopoDb.pts(0, 0, 200, 0));
    int face = map.getEdge(edge).boundedFaceL;
    map.commitDB();
    map.conn.close();
    map = EditTest.reload(name);
    assertEquals(face, map.getNode(island).containFace);
    assertArrayEquals(new int[] { island }, map.getFace(face).islandNodes);
    map.conn.close();
  }

  @Test
  void refusalsAndRollback() throws Exception
  {
    String name = TopoDb.square();
    TopoMap map = TopoDb.open(name);
    InvalidTopoOperationException x = assertThrows(InvalidTopoOperationException.class,
        () -> map.addIsolatedNode(new Point2DD(1, 1)));
    assertTrue(x.getMessage().contains("no data loaded"));
    map.loadTopology(true);
    assertThrows(InvalidTopoOperationException.class, () -> map.loadWindow(0, 0, 1, 1, true));
    x = assertThrows(InvalidTopoOperationException.class,
        () -> map.addEdge(1, 99, new Point2DD[] { new Point2DD(0, 0), new Point2DD(5, 5) }));
    assertTrue(x.getMessage().contains("node ID that does not exist"));
    map.addIsolatedNode(new Point2DD(3, 7));
    map.updateTopology();
    // With edits written but not committed, clearing the cache is refused. The rollback brings the
    // node count back to the square's 5.
    assertThrows(InvalidTopoOperationException.class, () -> map.clearCache());
    map.rollbackDB();
    assertEquals(5, map.getTopologyNodeCount());
    map.conn.close();
  }
}
