package oracle.spatial.topo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import oracle.spatial.util.RTree;

/**
 A collection of basic computational geometry routines.
 */
public class CompGeom{
  static final double PRECISION_BASE_LOSS = 1.0;
  static final double PRECISION_STOP_LOSS = 1.e10;
  /**
   * Machine epsilon for IEEE double (2^-52); areSegmentsParallel multiplies it by a clamped scale
   * to get a relative tolerance.
   */
  static final double DOUBLE_EPSILON = 2.22044605e-16; // 1.0+DOUBLE_EPSILON==! 1.0

  public static double dotProduct( Point2DD p1, Point2DD p2){
    return p1.x*p2.x+p1.y*p2.y;
  }

  public static double crossProduct( Point2DD p1, Point2DD p2){
    return p1.x*p2.y-p2.x*p1.y;
  }

  public static double dotProduct(double x1, double y1, double x2, double y2){
    return x1*x2+y1*y2;
  }

  public static double crossProduct(double x1, double y1, double x2, double y2){
    return x1*y2-x2*y1;
  }  

  /**
   Computes p1 x p2, the cross product of vectors p1 and p2.
   @param p1 3-vector 1
   @param p2 3-vector 2
   @param result 3-vector to contain result
  */
  public static void crossProduct(double[] p1, double[] p2, double[] result){
    // The array allocated here is local only, so a null result discards the product; callers must
    // pass a 3-element array.
    if(result==null)
      result=new double[3];
    result[0]=p1[1]*p2[2]-p1[2]*p2[1];
    result[1]=p1[2]*p2[0]-p1[0]*p2[2];
    result[2]=p1[0]*p2[1]-p1[1]*p2[0];
  }

  /**
   Returns <code>true</code> if point <code>p</code> is within the sector
   defined by points <code>pts[0]</code>, <code>pts[1]</code>
   and <code>pts[2]</code>.
   @param p the input point.
   @param pts a three point sized-array defining three distinct points.    
  */
  public static boolean inSector( Point2DD p, Point2DD[] pts ){
    double cx = pts[1].x;
    double cy = pts[1].y;
    double ax = pts[0].x - cx;
    double ay = pts[0].y - cy;
    double bx = pts[2].x - cx;
    double by = pts[2].y - cy;
    double px = p.x - cx;
    double py = p.y - cy;
    // Sign of the cross product of (a-c) and (b-c) picks the branch: positive means the sector is
    // the convex wedge, so p must be on the inner side of both rays; otherwise the sector is
    // reflex and either side suffices.
    if( bx*ay-ax*by > 0.0 ){
      if( bx*py-px*by > 0.0 && ax*py-px*ay < 0.0 )
	  return true;
      return false;
    }else if( bx*py-px*by > 0.0 || ax*py-px*ay < 0.0 )
	return true;
    return false;
  }

  public static boolean inSector( double px, double py, double ax, double ay, double cx, double cy, double bx, double by ){
    // Translates all points so the apex c is the origin; the parameters are reused as locals, so
    // argument order is p, a, apex c, b.
    ax -= cx;
    ay -= cy;
    bx -= cx;
    by -= cy;
    px -= cx;
    py -= cy;
    if( bx*ay-ax*by > 0.0 ){
      if( bx*py-px*by > 0.0 && ax*py-px*ay < 0.0 )
	  return true;
      return false;
    }else if( bx*py-px*by > 0.0 || ax*py-px*ay < 0.0 )
	return true;
    return false;
  }
  
  /**
   Computes the distance from a point to a straight line.
   @param p the input point.
   @param a the first point for the line segment.
   @param b the second point for the line segment.
   @return The shortest distance from <code>p</code> to the line segment
   defined by <code>a</code> and <code>b</code>.
  */
  static double distToLine(Point2DD p, Point2DD a, Point2DD b){
    // Projection of p onto ab falls at or before a, so a is nearest; the second test does the same
    // for b.
    if( (p.x-a.x)*(b.x-a.x)+(p.y-a.y)*(b.y-a.y)<=0.0 )
      // a is the closest point
      return Math.sqrt((p.x-a.x)*(p.x-a.x)+(p.y-a.y)*(p.y-a.y));
    else if((p.x-b.x)*(a.x-b.x)+(p.y-b.y)*(a.y-b.y)<=0.0 )
      // b is the closest point
      return Math.sqrt((p.x-b.x)*(p.x-b.x)+(p.y-b.y)*(p.y-b.y));
    double denom = Math.sqrt((b.x-a.x)*(b.x-a.x)+(b.y-a.y)*(b.y-a.y));
    if(denom==0.0)
      // line segment is degenerate
      return Math.sqrt((p.x-a.x)*(p.x-a.x)+(p.y-a.y)*(p.y-a.y));
    else
      // the closest point (d) is between a and b, compute | p d |
      return Math.abs( (p.x-a.x)*(b.y-a.y)-(p.y-a.y)*(b.x-a.x) )/denom;
  }

  /**
   Given a line segment defined by points <code>segment[0]</code> and
   <code>segment[1]</code>, extend the MBR <code>mbr</code> such that the
   new <code>mbr</code> will contain <code>segment</code>.
   @param segment a 2 element line segment
   @param mbr a 2 element MBR.
  */
  public static void augmentMBR(Point2DD[] segment, Point2DD[] mbr){
    // An MBR whose first corner is null is treated as empty and seeded with copies of the segment
    // ends, so segment[0] must be the min corner and segment[1] the max corner.
    if( mbr[0] == null ){
      mbr[0] = new Point2DD( segment[0] );
      mbr[1] = new Point2DD( segment[1] );
    }else{
      if( segment[0].x < mbr[0].x )
        mbr[0].x = segment[0].x;
      if( segment[1].x > mbr[1].x )
        mbr[1].x = segment[1].x;
      if( segment[0].y < mbr[0].y )
        mbr[0].y = segment[0].y;
      if( segment[1].y > mbr[1].y )
        mbr[1].y = segment[1].y;
    }
  }

  public static boolean pointInMBR(Point2DD p, Point2DD[] mbr)
  throws Exception{
    // A null array throws, but a short array or unset corners count as "not inside" rather than an
    // error.
    if( mbr == null )
      throw new Exception("Point in mbr with null mbr");
    else if( mbr.length < 2 || mbr[0] == null || mbr[1] == null )
      return false;
    if( p.x < mbr[0].x || p.y < mbr[0].y || p.x > mbr[1].x || p.y > mbr[1].y )
      return false;
    return true;
  }

  public static boolean pointInMBR(double x, double y, double[][] mbr){
    // This form takes mbr[axis][0=min,1=max], the layout RTree.search receives elsewhere here.
    if( x < mbr[0][0] || y < mbr[1][0] || x > mbr[0][1] || y > mbr[1][1] )
      return false;
    return true;
  }
  
  /**
   Incrementally computes the point in polygon interior containment.
   @param p the input point.
   @param poly a polygon defined by an array of points.
   @return <code>true</code> iff the point <code>p</code> lies in the interior
   (or exterior, depending on the state of <code>inside</code>) of the
   polygon <code>poly</code>.
  */
  public static boolean incPointInPolygon(Point2DD p,
                                          Point2DD[] poly, 
                                          boolean inside){
    if(poly.length>1){
      Point2DD A = poly[0];
      Point2DD B;
      int i;
      boolean flag_a,flag_b;
      // Ray-casting toward +y: each edge straddling the vertical line through p and crossing at or
      // above p flips the state, so calls can be chained over several rings. The ring must repeat
      // its first point last, since edge n-1 to 0 is not added.
      for(i=0; i<poly.length-1; i++){
        B = A;
        A = poly[i+1];
        flag_a = (A.x<p.x);
        flag_b = (B.x<p.x);
        if( flag_a != flag_b ){
          // the endpoints are on either side of vertical line
          // through p
          if( A.y>=p.y && B.y>=p.y )
            // the endpoints are above the point
            inside = !inside;
          else if( A.y>=p.y || B.y>=p.y ){
            // the endpoints are on either side of point
            // there might be an intersection
            if(B.y + (p.x-B.x)*(A.y-B.y)/(A.x-B.x) >=p.y){
              // find out which side of the point the intersection
              // point lies
              // test y = mx + b
              inside = !inside;
            }
          }
        } 
      }
    }
    return inside;
  }

  /**
   Returns <code>true</code> if <code>poly</code> is clockwise.
   @param poly an array of points, assumed to be in counter clockwise order.
   @return <code>true</code> if the points, <code>poly</code> are in
   clockwise order
  */
  static boolean isClockwise(Point2DD[] poly){
    double area = 0.0;
    // Shoelace sum over consecutive pairs; the ring must be closed (last point equals first) for
    // the result to be the full area.
    for(int i=0; i<poly.length-1; i++)
      area += poly[i].x*poly[i+1].y-poly[i+1].x*poly[i].y;
    if(area<0.0)
      return true;
    else
      return false;
  }

  /**
   Computes the signed area defined by <code>poly</code>.
   @param poly an array of input points
   @return The signed area formed by these points
  */
  static double subtendedArea(Point2DD[] poly){
    double area = 0.0;
    for(int i=0; i<poly.length-1; i++)
      area += poly[i].x*poly[i+1].y-poly[i+1].x*poly[i].y;
    // Positive for counter-clockwise rings; e.g. unit square (0,0),(1,0),(1,1),(0,1),(0,0) gives
    // 1.0.
    return area/2.0;
  }

  /**
   Computes the intersection point of two straight lines.  One line segment is
   defined by <code>p1</code> and <code>p2</code>, the second by
   <code>q1</code> and <code>q2</code>.
   @param p1 point 1 on line segment 1.
   @param p2 point 2 on line segment 1.
   @param q1 point 1 on line segment 2.
   @param q2 point 2 on line segment 2.
   @param close_point the intersection point.  Will be filled with the
   intersection only if <code>true</code> is returned.
   @return <code>true</code> iff the two line segments defined by points (p1,p2) and
   (q1,q2) <i>intersect specially</i>.  For example, if the two lines are parallel,
   <code>false</code> is returned.  If any of the endpoints are in common between
   both line segments, <code>false</code> is returned.
  */
  public static boolean lineLineIntersect(Point2DD p1, Point2DD p2,
                                          Point2DD q1, Point2DD q2,
                                          Point2DD close_point){
    double denom = (p2.y-p1.y)*(q2.x-q1.x)-(q2.y-q1.y)*(p2.x-p1.x);
    // Any shared endpoint or touching vertex returns false, so only proper crossings interior to
    // both segments count; touching cases are left to onLine and equality checks by callers.
    if(denom==0.0)
      // the two lines are parallel or degenerate
      return false;
    else if(p1.equals(q1) || p1.equals(q2) || p2.equals(q1) || p2.equals(q2))
      // the two lines intersect at endpoints
      return false;
    else if(onLine(p1,q1,q2)||onLine(p2,q1,q2)||
            onLine(q1,p1,p2)||onLine(q2,p1,p2))
      // point(s) of one line are contained in other line
      return false;
    // t and ub are the parameters along p1p2 and q1q2; both strictly in (0,1) means a crossing
    // away from all endpoints.
    double t =  (p1.x*(q2.y-q1.y)+q1.x*(p1.y-q2.y)+q2.x*(q1.y-p1.y))/denom;
    double ub = -(p1.x*(q1.y-p2.y)+p2.x*(p1.y-q1.y)+q1.x*(p2.y-p1.y))/denom;
    if(t>0.0 && t<1.0 && ub>0.0 && ub<1.0){
      if(close_point != null){
        close_point.x = p1.x+t*(p2.x-p1.x);
        close_point.y = p1.y+t*(p2.y-p1.y);
      }
      return true; // two line segments intersect
    }
    return false; // not within bounds
  }

  /**
   Returns <code>true</code> if the two sequences of points intersect.
   @param seq1 an array of points defining line string 1.
   @param seq2 an array of points defining line string 2.
   @param isClosed set to <code>true</code> if the two arrays of points are
   polygons.
   @return <code>true</code> iff line strings <code>seq1</code> and <code>seq2</code>
   intersect anywhere along their extents.  The two line strings intersect if any of the line
   segments comprising <code>seq1</code> are on <code>seq2</code>,
   or if any of the line segments comprising <code>seq2</code> are on
   <code>seq1</code>.
  */
  static boolean lineStringsIntersect(Point2DD[] seq1, Point2DD[] seq2, boolean isClosed){
    // Two single-segment strings with the same two endpoints in either order are identical and
    // count as intersecting.
    if(seq1.length==2 && seq2.length==2 && (seq1[0].equals(seq2[0]) || seq1[0].equals(seq2[1])) && (seq1[1].equals(seq2[0]) || seq1[1].equals(seq2[1])))
      return true;
    for(int i=0; i<seq1.length; i++){
      for(int j=0; j<seq2.length; j++){
        // For closed rings, a shared point counts unless it is the ring's start/end vertex on both
        // sequences, where adjacent rings are allowed to meet.
        if(seq1[i].equals(seq2[j]) && (!isClosed || (i!=0 && i!=seq1.length-1) || (j!=0 && j!=seq2.length-1)))
          // the two sequences of points share a common point
          return true;
        if((j<seq2.length-1 && onLine(seq1[i],seq2[j],seq2[j+1]))|| (i<seq1.length-1 && onLine(seq2[j],seq1[i],seq1[i+1]))|| (i<seq1.length-1 && j<seq2.length-1 && lineLineIntersect(seq1[i],seq1[i+1],seq2[j],seq2[j+1],null)))
          return true;
      }
    }
    return false;
  }

  /**
   Returns <code>true</code> if the two sequences of points intersect.
   @param seq1 an array of points defining line string 1.
   @param seq2 an array of points defining line string 2.
   @param isClosed set to <code>true</code> if the two arrays of points are
   polygons.
   @return <code>true</code> iff line strings <code>seq1</code> and <code>seq2</code>
   intersect anywhere along their extents.  The two line strings intersect if any of the line
   segments comprising <code>seq1</code> are on <code>seq2</code>,
   or if any of the line segments comprising <code>seq2</code> are on
   <code>seq1</code>.
  */
  static boolean lineStringsIntersect(Point2DD[] seq1, Point2DD[] seq2,
                                      boolean isClosed, RTree tree){
    int i,k,cand;
    double[][] mbr = new double[2][2];
    // The tree must index segments of seq1 by start index, so cand+1 is always a valid point; the
    // list is never cleared between searches, so earlier candidates are rechecked.
    ArrayList cand_list = new ArrayList(3);
    int lastSeq2Index = seq2.length-1;
    int lastSeq1Index = seq1.length-1;
    for(i=0; i<lastSeq2Index; i++){
      mbr[0][0] = Math.min(seq2[i].x,seq2[i+1].x);
      mbr[0][1] = Math.max(seq2[i].x,seq2[i+1].x);
      mbr[1][0] = Math.min(seq2[i].y,seq2[i+1].y);
      mbr[1][1] = Math.max(seq2[i].y,seq2[i+1].y);
      if(tree.search(mbr,cand_list)){
        for(k=0; k<cand_list.size(); k++){
          // check for specific intersection
          cand = ((Integer)cand_list.get(k)).intValue();
          // Closed rings may share only their first/last vertex; every other coincidence of
          // endpoints is an intersection.
          if(seq1[cand].equals(seq2[i]) && (!isClosed || cand!=0 || i!=0))
            return true;
          if(seq1[cand].equals(seq2[i+1]) && (!isClosed || cand!=0 || i+1!=lastSeq2Index))
            return true;
          if(seq1[cand+1].equals(seq2[i]) && (!isClosed || cand+1!=lastSeq1Index || i!=0))
            return true;
          if(seq1[cand+1].equals(seq2[i+1]) && (!isClosed || cand+1!=lastSeq1Index || i+1!=lastSeq2Index))
            return true;
          if(onLine(seq1[cand],seq2[i],seq2[i+1])||
                  onLine(seq2[i],seq1[cand],seq1[cand+1])||
                  lineLineIntersect(seq1[cand],seq1[cand+1], seq2[i],seq2[i+1],null))
            return true;
       }
      }
    }
    return false;
  }

  /**
   Returns <code>true</code> iff <code>seq</code> is self intersecting.
   @param seq an array of points comprising a line string.
   @param isClosed set to <code>true</code> for polygons.
  */
  static boolean lineStringSelfIntersects(Point2DD[] seq, boolean isClosed){
    for(int i=0; i<seq.length-1; i++)
      for(int j=i+1; j<seq.length; j++){
        if(!(i==0 && j==seq.length-1 && isClosed) && seq[i].equals(seq[j]))
          // two points seem to intersect
          return true;
        if((j<seq.length-1 && onLine(seq[i],seq[j],seq[j+1])) || onLine(seq[j],seq[i],seq[i+1]) || (j<seq.length-1 && lineLineIntersect(seq[i],seq[i+1],seq[j],seq[j+1],null)))
          // two lines / and point(s) seem to intersect
          return true;
      }
    return false;
  }

  /**
   Returns <code>true</code> iff <code>seq</code> is self intersecting.
   @param seq an array of points comprising a line string.
   @param isClosed set to <code>true</code> for polygons.
  */
  static boolean lineStringSelfIntersects(Point2DD[] seq, boolean isClosed, RTree tree){
    int i,j,cand;
    double[][] mbr = new double[2][2];
    ArrayList cand_list = new ArrayList(5);
    for(i=0; i<seq.length-1; i++){
      mbr[0][0] = Math.min(seq[i].x,seq[i+1].x);
      mbr[0][1] = Math.max(seq[i].x,seq[i+1].x);
      mbr[1][0] = Math.min(seq[i].y,seq[i+1].y);
      mbr[1][1] = Math.max(seq[i].y,seq[i+1].y);
      if(tree.search(mbr,cand_list)){
        for(j=0; j<cand_list.size(); j++){
          cand = ((Integer)cand_list.get(j)).intValue();
          // A segment and its neighbours always share a vertex, so those are skipped to avoid
          // reporting normal joins.
          if(cand==i || cand==i-1 || cand==i+1)
            continue;
          if(!(i==0 && cand==seq.length-1 && isClosed) && seq[i].equals(seq[cand]))
            // two points seem to intersect
            return true;
          // onLine with seq[cand+1] relies on cand indexing a segment start, so cand is below
          // seq.length-1 here.
          if(onLine(seq[i],seq[cand],seq[cand+1]) || onLine(seq[cand],seq[i],seq[i+1]) || (cand<seq.length-1 && lineLineIntersect(seq[i],seq[i+1],seq[cand],seq[cand+1],null)))
            // two lines / and point(s) seem to intersect
            return true;
        }
      }
      // Cleared per query so candidates from the previous segment are not reprocessed.
      cand_list.clear();
    }
    return false;
  }

  /**
   Returns <code>true</code> iff two line segments are parallel.
   @param p1 point 1 on line segment 1.
   @param p2 point 2 on line segment 1.
   @param q1 point 1 on line segment 2.
   @param q2 point 2 on line segment 2.
   @param sameDir <code>true</code> iff the directions of two line
   segments must be equal.
   @return <code>true</code> iff two line segments are parallel and having the
   same direction, if <code>sameDir</code> is <code>true</code>.
  */
  static boolean areSegmentsParallel(Point2DD p1, Point2DD p2,
                                     Point2DD q1, Point2DD q2,
                                     boolean sameDir){
    double x1 = p1.x-p2.x;
    double y1 = p1.y-p2.y;
    double x2 = q1.x-q2.x;
    double y2 = q1.y-q2.y;
    // Scale is the magnitude of the coordinates relative to the shorter segment, clamped to [1,
    // 1e10], so long-coordinate short segments get a looser cross-product tolerance.
    double relative = Math.sqrt(Math.min(x1*x1+y1*y1,x2*x2+y2*y2));
    double scale=1.0;
    if(relative == 0.0)
      scale = 1.0;
    else
      scale = Math.max(Math.abs(p1.x),Math.abs(p1.y))/relative;
    if(scale<PRECISION_BASE_LOSS)
      scale = PRECISION_BASE_LOSS;
    else if(scale > PRECISION_STOP_LOSS)
      scale = PRECISION_STOP_LOSS;
    double tol = DOUBLE_EPSILON*scale*Math.abs(x1*x2+y1*y2);
    // Cross product near zero means parallel; with sameDir, a positive dot product additionally
    // requires same direction, since both vectors are formed as first-minus-second.
    if(Math.abs(x1*y2-x2*y1)<tol && (!sameDir||(x1*x2+y1*y2)>0.0))
      // slopes are parallel or one is a vertical line slope
      return true;
    return false;
  }

  /**
   * Interactive test loop reading two segments per round from standard input; it runs until input
   * ends, where readLine returns null and the tokenizer throws.
   */
  public static void main(String[] args)
  throws IOException{
    BufferedReader br = new BufferedReader( new InputStreamReader(System.in));
    String in_string;
    StringTokenizer st;
    Point2DD p1;
    Point2DD p2;
    Point2DD q1;
    Point2DD q2;
    Point2DD result = new Point2DD();
    while(true){
      System.out.println("Input two points for first line segment; x,y,x,y");
      in_string=br.readLine();
      st = new StringTokenizer(in_string);
      p1=new Point2DD(Double.parseDouble(st.nextToken()),
                  Double.parseDouble(st.nextToken()));
      p2=new Point2DD(Double.parseDouble(st.nextToken()),
                  Double.parseDouble(st.nextToken()));
      System.out.println("Input two points for second line segment; x,y,x,y");
      in_string=br.readLine();
      st = new StringTokenizer(in_string);
      q1=new Point2DD(Double.parseDouble(st.nextToken()),
                  Double.parseDouble(st.nextToken()));
      q2=new Point2DD(Double.parseDouble(st.nextToken()),
                  Double.parseDouble(st.nextToken()));
      if(lineLineIntersect(p1,p2,q1,q2,result))
        System.out.println("intersection "+result);
      else
        System.out.println("no intersection");
      if(onLine(p1,q1,q2))
        System.out.println("first point on seg a on seg b");
      if(onLine(q1,p1,p2))
        System.out.println("first point on seg b on seg a");
    }
  }

  /**
   * Older slope-based variant with an absolute tolerance of 1e-14 times segment length; the
   * endpoints themselves are never "on" the line.
   */
  static boolean onLine0( Point2DD p, Point2DD a, Point2DD b){
    if(p.equals(a) || p.equals(b))
      return false;
    double x,y;
    double tol = 1.e-14*Math.sqrt((b.x-a.x)*(b.x-a.x)+(b.y-a.y)*(b.y-a.y));
    if(Math.abs(b.x-a.x)<tol){
      if(Math.abs(p.x-a.x)>tol)
        return false;
      y = p.y;
    }else{
      x = p.x;
      y = a.y+(x-a.x)*(b.y-a.y)/(b.x-a.x);
      if(Math.abs(y-p.y)>tol)
        return false;
      else if(Math.abs(b.y-a.y)<tol)
	if( (p.x>a.x && p.x<b.x) || (p.x>b.x && p.x<a.x)  )
          return true;
        else
          return false;
    }
    if( (y>a.y && y<b.y) || (y>b.y && y<a.y)  )
      return true;
    else
      return false;
  }

  static boolean onLine( Point2DD p, Point2DD a, Point2DD b ){
    if(p.equals(a) || p.equals(b))
      return false;
    double d_ba_x = b.x-a.x;
    double d_ba_y = b.y-a.y;
    // Both dot products must be positive, so p projects strictly between a and b.
    if( (p.x-a.x)*d_ba_x+(p.y-a.y)*d_ba_y<=0.0 ||
	-(p.x-b.x)*d_ba_x-(p.y-b.y)*d_ba_y<=0.0 )
      return false;
    // Tolerance is relative to |p.x|, with a fixed 1e-13 when p.x is zero; it ignores p.y, so it
    // is scaled only by the x coordinate.
    double tol = p.x==0.0 ? 1.0e-13 : 1.0e-14 * Math.abs(p.x);
    double distance = Math.abs( (p.x-a.x)*d_ba_y-(p.y-a.y)*d_ba_x )/
      Math.sqrt(d_ba_x*d_ba_x+d_ba_y*d_ba_y);
    if( distance < tol )
	return true;
    else
	return false;
  }

  static void computeMBR(Point2DD[] p, Point2DD[] mbr){
    // Both corners start at the first point, so p must be non-empty and mbr must hold two existing
    // points that are overwritten in place.
    mbr[0].x = mbr[1].x = p[0].x;
    mbr[0].y = mbr[1].y = p[0].y;
    for( int i = 1; i < p.length; i++ ){
      // else-if is enough because a value cannot be both below the min and above the max once both
      // start equal.
      if( p[i].x < mbr[0].x )
        mbr[0].x = p[i].x;
      else if( p[i].x > mbr[1].x )
        mbr[1].x = p[i].x;
      if( p[i].y < mbr[0].y )
        mbr[0].y = p[i].y;
      else if( p[i].y > mbr[1].y )
        mbr[1].y = p[i].y;
    }
  }
}
