/*
 * Exercises TopoMap's read-only queries, change lists and cache checks on one topology built once
 * before all tests: the TopoDb square plus a triangular loop added at a new node. Each test opens
 * its own map and closes its connection. The edit test rolls back and the validation test changes
 * only the cache, so the tests share unchanged data.
 */
package oracle.spatial.topo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DiscoveryTest
{
  /** The square of TopoDb.square with the hole: loop edge 6 at node 6 (2,6), face 3 inside it. */
  static String name;

  @BeforeAll
  static void map() throws Exception
  {
    name = TopoDb.square();
    TopoMap map = TopoDb.open(name);
    map.loadTopology(true);
    int node = map.addIsolatedNode(new Point2DD(2, 6));
    map.addLoop(node, TopoDb.pts(2, 6, 4, 6, 4, 8, 2, 6));
    map.updateTopology();
    map.commitDB();
    map.conn.close();
  }

  static Set<Integer> set(int... ids)
  {
    Set<Integer> s = new HashSet<>();
    for (int i : ids)
      s.add(i);
    return s;
  }

  static Set<Integer> ids(List<?> entities)
  {
    Set<Integer> s = new HashSet<>();
    for (Object o : entities)
      s.add(o instanceof Edge ? ((Edge)o).id : o instanceof Face ? ((Face)o).id : (Integer)o);
    return s;
  }

  @Test
  void readOnlyCallsAnswerForTheMap() throws Exception
  {
    TopoMap map = TopoDb.open(name);
    assertThrows(TopoDataException.class, () -> map.getFaceBoundary(-1, 1));
    assertEquals(6, map.loadEdge(6).id);
    assertEquals(new Point2DD(7, 3), map.loadNode(5).coord);
    assertEquals(6, map.loadFace(3).boundaryEdge);
    // Asking again for an edge already loaded is refused, so the cache is cleared before the full
    // load.
    assertThrows(InvalidTopoOperationException.class, () -> map.loadEdge(6));
    map.clearCache();
    map.loadTopology(false);

    assertArrayEquals(TopoDb.pts(0, 0, 10, 10), map.getTopologyBounds());
    assertArrayEquals(new int[] { 6, 6, 4 }, new int[] { map.getTopologyEdgeCount(),
                      map.getTopologyNodeCount(), map.getTopologyFaceCount() });
    // Edge 2 (x = 10) is 1 away from (9,5), while the diagonal edge 5 is |9 - 5| / sqrt 2, about
    // 2.83, away.
    assertEquals(2, map.getNearestEdge(new Point2DD(9, 5)));
    assertEquals(2, map.getNearestEdgeInCache(new Point2DD(9, 5)));
    assertEquals(6, map.getNearestNode(new Point2DD(2.5, 6.5)));
    assertEquals(6, map.getNearestNodeInCache(new Point2DD(2.5, 6.5)));

    // Signs give direction: edges 1 and 5 start at node 1 and edge 4 ends there, hence -4. Node 6
    // has a star of 2 because the loop both leaves it and returns to it.
    assertArrayEquals(new int[] { 1, -4, 5 }, map.getNodeStar(1));
    assertEquals(3, map.getNodeStarCount(1));
    assertEquals(2, map.getNodeStarCount(6));
    assertEquals(set(-1, 1, 2), set(map.getNodeFaceStar(1)));
    assertEquals(set(5, 3, 4), set(map.getFaceBoundary(2, 0)));
    assertEquals(set(5, 3, 4, 6), set(map.getFaceBoundary(2, 1)));
    assertEquals(set(1, 2, 3, 4), set(map.getFaceBoundary(-1, 2)));
    assertThrows(TopoDataException.class, () -> map.getFaceBoundary(-1, 0));

    assertEquals(1, map.getContainingFace(new Point2DD(7, 2)));
    assertEquals(2, map.getContainingFace(new Point2DD(1, 8)));
    // (3.5,6.5) lies inside the loop triangle (2,6) (4,6) (4,8), whose slanted side reaches y =
    // 7.5 at x = 3.5.
    assertEquals(3, map.getContainingFace(new Point2DD(3.5, 6.5)));
    assertEquals(-1, map.getContainingFace(new Point2DD(20, 5)));

    ArrayList found = new ArrayList();
    // The search goes by boxes: the diagonal edge 5 never comes near this window, but its box
    // covers the whole square.
    assertTrue(map.searchEdgeRTree(new double[][] { { 9.5, 10.5 }, { 4, 6 } }, found));
    assertEquals(set(2, 5), ids(found));
    found.clear();
    assertTrue(map.searchFaceRTree(new double[][] { { 11, 12 }, { 11, 12 } }, found) == false);
    // Face 1 is found even though the window lies above the diagonal, because its box is the whole
    // square.
    assertTrue(map.searchFaceRTree(new double[][] { { 3, 3.5 }, { 6.5, 7 } }, found));
    assertEquals(set(1, 2, 3), ids(found));
    map.conn.close();
  }

  @Test
  void changeListsFollowTheEdits() throws Exception
  {
    TopoMap map = TopoDb.open(name);
    map.loadTopology(true);
    int node = map.addNode(2, new Point2DD(10, 4), 0, true);
    assertEquals(set(node), ids(map.getNodeAdditions()));
    assertEquals(1, map.getEdgeAdditions().size());
    assertTrue(ids(map.getEdgeChanges()).contains(2));
    assertTrue(map.getEdgeDeletions().isEmpty());
    assertTrue(map.getFaceAdditions().isEmpty());
    map.rollbackDB();
    map.conn.close();
  }

  @Test
  void validationPassesTheMapAndReportsFaults() throws Exception
  {
    TopoMap map = TopoDb.open(name);
    map.loadTopology(false);
    assertTrue(map.validateCache(0));
    assertTrue(map.validateCache(1));
    map.getEdge(1).nextEdgeL = 3;
    assertThrows(TopoValidationException.class, () -> map.validateCache(0));
    map.getEdge(1).nextEdgeL = 2;
    // Moving node 5 to (1,8) puts it in face 2 while its record still names face 1. Level 0 is
    // expected to pass this, and levels 1 and 2 to catch it.
    map.getNode(5).coord = new Point2DD(1, 8);
    assertTrue(map.validateCache(0));
    assertThrows(TopoValidationException.class, () -> map.validateCache(1));
    assertThrows(TopoValidationException.class, () -> map.validateCache(2));
    map.clearCache();
    map.loadTopology(false, false);
    assertThrows(TopoValidationException.class, () -> map.validateCache(0));
    map.conn.close();
  }
}
