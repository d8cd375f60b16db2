/*
 * Holds one edge of a topology: its id, origin and end node ids, left and right face ids, and the
 * next and previous edge ids on each side, plus its vertex coordinates. The geometry work (area,
 * bounding box, intersection) is handed to CompGeom, with the stored coords as the first line
 * string.
 */
package oracle.spatial.topo;

import java.io.Serializable;

import oracle.spatial.util.RTree;

public class Edge implements Serializable{
  int id;
  int originNode = 0;
  int endNode = 0;
  int boundedFaceL = 0;
  int boundedFaceR = 0;
  int nextEdgeL = 0;
  int prevEdgeL = 0;
  int nextEdgeR = 0;
  int prevEdgeR = 0;
  /**
   * Starts empty rather than null, so getCoords returns an empty array and subtendedArea returns
   * 0.0 before fillCoords runs.
   */
  Point2DD[] coords = new Point2DD[0];

  Edge(int id_){
    id = id_;
  }
  /**
   * Builds a fresh array on each call, so replacing its elements leaves coords unchanged.
   */
  public Point2DD[] getCoords(){
    Point2DD[] c = new Point2DD[coords.length];
    for(int i=0; i<coords.length; i++)
      c[i] = new Point2DD( coords[i] );
    return c;
  }
  void fillCoords(Point2DD[] p){
    coords = new Point2DD[p.length];
    for(int i=0; i<p.length; i++)
      coords[i] = new Point2DD( p[i] );
  }
  /**
   * Signed result: for the closed ring (0,0),(1,0),(1,1),(0,1),(0,0) the cross terms sum to 2,
   * giving 1.0; the reverse order gives -1.0.
   */
  double subtendedArea(){ return CompGeom.subtendedArea( coords ); }
  /**
   * coords must be non-empty and mbr must hold two non-null points; the minimum corner goes into
   * mbr[0] and the maximum into mbr[1].
   */
  void computeMBR(Point2DD[] mbr){ CompGeom.computeMBR( coords, mbr ); }
  boolean intersects(Edge e, boolean isClosed)
    { return CompGeom.lineStringsIntersect( coords, e.coords, isClosed ); }
  /**
   * Each index the tree returns is used as the start of a segment of this edge's coords (cand and
   * cand+1), so the tree must index this edge's segments.
   */
  boolean intersects(Edge e, boolean isClosed, RTree tree)
    { return CompGeom.lineStringsIntersect( coords, e.coords, isClosed, tree ); }
  boolean intersects(Point2DD[] c, boolean isClosed)
    { return CompGeom.lineStringsIntersect( coords, c, isClosed ); }
  boolean intersects(Point2DD[] c, boolean isClosed, RTree tree)
    { return CompGeom.lineStringsIntersect( coords, c, isClosed, tree ); }
  public int getId(){ return id; }
  public int getOriginNode(){ return originNode; }
  public int getEndNode(){ return endNode; }
  public int getNextEdgeL(){ return nextEdgeL; }
  public int getPrevEdgeL(){ return prevEdgeL; }
  public int getNextEdgeR(){ return nextEdgeR; }
  public int getPrevEdgeR(){ return prevEdgeR; }
  public int getBoundedFaceL(){ return boundedFaceL; }
  public int getBoundedFaceR(){ return boundedFaceR; }
}
