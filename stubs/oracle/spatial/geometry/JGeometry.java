/*
 * Stand-in for the spatial geometry class of the database maker's Java library, which can't be had
 * here. It holds a geometry as the database stores it (gtype, srid, point, elem info, ordinates)
 * and carries the members the topology code calls, converting to and from the STRUCT that the
 * driver stand-in hands across.
 */
package oracle.spatial.geometry;

import java.awt.geom.Point2D;
import java.sql.Connection;
import oracle.sql.STRUCT;

public class JGeometry
{
  public static final int GTYPE_POINT = 1;
  public static final int GTYPE_CURVE = 2;
  public static final int GTYPE_POLYGON = 3;
  public static final int GTYPE_MULTICURVE = 6;
  public static final int GTYPE_MULTIPOLYGON = 7;
  public static final int ETYPE_POLYGON_EXTERIOR = 1003;
  public static final int ETYPE_POLYGON_INTERIOR = 2003;

  private int gtype;
  private int srid;
  private double[] point;
  private int[] elemInfo;
  private double[] ordinates;

  /** A line or polygon from its elem info and ordinates. */
  public JGeometry(int gtype, int srid, int[] elemInfo, double[] ordinates)
  {
    this.gtype = gtype;
    this.srid = srid;
    this.elemInfo = elemInfo;
    this.ordinates = ordinates;
  }

  /** A two-dimensional point. */
  public JGeometry(double x, double y, int srid)
  {
    this(2001, srid, null, null);
    this.point = new double[] { x, y };
  }

  /** An optimized rectangle from its lower-left and upper-right corners. */
  public JGeometry(double minX, double minY, double maxX, double maxY, int srid)
  {
    this(2003, srid, new int[] { 1, 1003, 3 }, new double[] { minX, minY, maxX, maxY });
  }

  public static JGeometry load(STRUCT st)
  {
    Object[] a = st.getAttributes();
    JGeometry g = new JGeometry(((Number)a[0]).intValue(), a[1] == null ? 0 : ((Number)a[1]).intValue(),
                                (int[])a[3], (double[])a[4]);
    g.point = (double[])a[2];
    return g;
  }

  /**
   * The connection is ignored here, while the library's store uses it to build the STRUCT.
   */
  public static STRUCT store(JGeometry g, Connection conn)
  {
    return new STRUCT(new Object[] {
        g.gtype, g.srid == 0 ? null : g.srid, g.point, g.elemInfo, g.ordinates });
  }

  /** The geometry type: the last digit of the gtype, so 2002 gives 2. */
  public int getType() { return gtype % 10; }

  public int getSRID() { return srid; }

  public void setSRID(int srid) { this.srid = srid; }

  public int[] getElemInfo() { return elemInfo; }

  public double[] getOrdinatesArray() { return ordinates; }

  public double[] getPoint() { return point; }

  public Point2D getJavaPoint()
  {
    if (point != null)
      return new Point2D.Double(point[0], point[1]);
    return new Point2D.Double(ordinates[0], ordinates[1]);
  }

  /** True when an element is built of arcs: interpretation 2 of a line or ring, or 4 (a circle). */
  public boolean hasCircularArcs()
  {
    if (elemInfo == null)
      return false;
    for (int i = 0; i + 2 < elemInfo.length; i += 3)
    {
      int etype = elemInfo[i + 1] % 1000, interp = elemInfo[i + 2];
      if ((etype == 2 || etype == 3) && (interp == 2 || interp == 4))
        return true;
    }
    return false;
  }
}
