/*
 * Checks CompGeom's geometry helpers on small hand-made shapes: segment and line-string crossings,
 * with and without an RTree of segment boxes, self-crossing, point-in-ring tests chained over an
 * outer ring and its island, and ring direction, signed area, bounding box and cross product. pts
 * and segmentTree build the inputs, and TopoDb reuses pts.
 */
package oracle.spatial.topo;

import static org.junit.jupiter.api.Assertions.*;

import oracle.spatial.util.RTree;
import org.junit.jupiter.api.Test;

class CompGeomTest
{
  /**
   * Pairs a flat list x0,y0,x1,y1,... into points; a trailing odd value is dropped by the integer
   * division, so pts(1, 2, 3) gives just (1,2).
   */
  static Point2DD[] pts(double... xy)
  {
    Point2DD[] p = new Point2DD[xy.length / 2];
    for (int i = 0; i < p.length; i++)
      p[i] = new Point2DD(xy[2 * i], xy[2 * i + 1]);
    return p;
  }

  /**
   * Indexes each segment of the line string s by its box, stored under its Integer index k; a
   * one-point s gives empty arrays, and an empty s fails with a negative array size.
   */
  static RTree segmentTree(Point2DD[] s)
  {
    RTree t = new RTree(2, 4, 1);
    double[][][] boxes = new double[s.length - 1][2][2];
    Object[] ids = new Object[s.length - 1];
    for (int k = 0; k < s.length - 1; k++)
    {
      // The box is {{xmin,xmax},{ymin,ymax}}, so the segment (2,2)-(4,0) of zig gives
      // {{2,4},{0,2}}.
      boxes[k] = new double[][] { { Math.min(s[k].x, s[k + 1].x), Math.max(s[k].x, s[k + 1].x) },
                                  { Math.min(s[k].y, s[k + 1].y), Math.max(s[k].y, s[k + 1].y) } };
      ids[k] = k;
    }
    t.packTree(boxes, ids);
    return t;
  }

  @Test
  void segmentsIntersectOnlyWhenTheyCrossInside()
  {
    Point2DD at = new Point2DD();
    Point2DD[] p = pts(0, 0, 4, 4, 0, 4, 4, 0);
    assertTrue(CompGeom.lineLineIntersect(p[0], p[1], p[2], p[3], at));
    assertEquals(new Point2DD(2, 2), at);
    // Segments that meet only at an end are expected to give false: here at (4,4), and below where
    // the T's stem ends at (2,0). onLine is what finds the touching case.
    Point2DD[] shared = pts(0, 0, 4, 4, 4, 4, 8, 0);
    assertFalse(CompGeom.lineLineIntersect(shared[0], shared[1], shared[2], shared[3], null));
    Point2DD[] parallel = pts(0, 0, 4, 0, 0, 1, 4, 1);
    assertFalse(CompGeom.lineLineIntersect(parallel[0], parallel[1], parallel[2], parallel[3], null));
    Point2DD[] touching = pts(0, 0, 4, 0, 2, 0, 2, 3);
    assertFalse(CompGeom.lineLineIntersect(touching[0], touching[1], touching[2], touching[3], null));
    assertTrue(CompGeom.onLine(touching[2], touching[0], touching[1]));
    Point2DD[] apart = pts(0, 0, 1, 1, 3, 0, 2, 1);
    assertFalse(CompGeom.lineLineIntersect(apart[0], apart[1], apart[2], apart[3], null));
  }

  @Test
  void lineStringsIntersectWithAndWithoutSegmentTree()
  {
    Point2DD[] zig = pts(0, 0, 2, 2, 4, 0, 6, 2);
    Point2DD[] crossing = pts(5, 0, 5, 3);
    Point2DD[] clear = pts(0, 3, 6, 3);
    Point2DD[] sharingVertex = pts(2, 2, 2, 5);
    assertTrue(CompGeom.lineStringsIntersect(zig, crossing, false));
    assertFalse(CompGeom.lineStringsIntersect(zig, clear, false));
    // A line string that only starts on zig's vertex (2,2) is expected to intersect, unlike the
    // segment test above for shared ends.
    assertTrue(CompGeom.lineStringsIntersect(zig, sharingVertex, false));
    RTree tree = segmentTree(zig);
    assertTrue(CompGeom.lineStringsIntersect(zig, crossing, false, tree));
    assertFalse(CompGeom.lineStringsIntersect(zig, clear, false, segmentTree(zig)));

    assertTrue(CompGeom.lineStringSelfIntersects(pts(0, 0, 4, 4, 4, 0, 0, 4), false));
    assertFalse(CompGeom.lineStringSelfIntersects(pts(0, 0, 4, 0, 4, 4, 0, 4, 0, 0), true));
    Point2DD[] bowtie = pts(0, 0, 4, 4, 4, 0, 0, 4, 0, 0);
    assertTrue(CompGeom.lineStringSelfIntersects(bowtie, true, segmentTree(bowtie)));
  }

  @Test
  void pointInRingChainsOverIslandRings() throws Exception
  {
    Point2DD[] outer = pts(0, 0, 10, 0, 10, 10, 0, 10, 0, 0);
    Point2DD[] island = pts(4, 4, 6, 4, 6, 6, 4, 6, 4, 4);
    Point2DD inFace = new Point2DD(2, 3), inIsland = new Point2DD(5, 5), outside = new Point2DD(12, 5);
    // The outer ring's result is passed in for the island ring. (2,3) is inside the outer ring
    // only and stays true, while (5,5) lies in both rings and ends false.
    assertTrue(CompGeom.incPointInPolygon(inFace, island, CompGeom.incPointInPolygon(inFace, outer, false)));
    assertFalse(CompGeom.incPointInPolygon(inIsland, island, CompGeom.incPointInPolygon(inIsland, outer, false)));
    assertFalse(CompGeom.incPointInPolygon(outside, outer, false));
    assertTrue(CompGeom.pointInMBR(new Point2DD(5, 5), pts(0, 0, 10, 10)));
    assertFalse(CompGeom.pointInMBR(outside, pts(0, 0, 10, 10)));
  }

  @Test
  void orientationAndAreaFollowTheRingDirection()
  {
    Point2DD[] ccw = pts(0, 0, 4, 0, 4, 3, 0, 3, 0, 0);
    Point2DD[] cw = pts(0, 0, 0, 3, 4, 3, 4, 0, 0, 0);
    assertFalse(CompGeom.isClockwise(ccw));
    assertTrue(CompGeom.isClockwise(cw));
    assertEquals(12.0, CompGeom.subtendedArea(ccw), 1e-12);
    assertEquals(-12.0, CompGeom.subtendedArea(cw), 1e-12);
    Point2DD[] mbr = { new Point2DD(), new Point2DD() };
    // The box of (3,1), (-2,5) and (4,-1) is written into the two given points as (-2,-1) and
    // (4,5).
    CompGeom.computeMBR(pts(3, 1, -2, 5, 4, -1), mbr);
    assertArrayEquals(pts(-2, -1, 4, 5), mbr);
    double[] cross = new double[3];
    // (1,0,0) x (0,0,1) = (0*1-0*0, 0*0-1*1, 1*0-0*0) = (0,-1,0).
    CompGeom.crossProduct(new double[] { 1, 0, 0 }, new double[] { 0, 0, 1 }, cross);
    assertArrayEquals(new double[] { 0, -1, 0 }, cross, 1e-12);
  }
}
