package oracle.spatial.topo;

import java.io.Serializable;

/** Class Point2DD represents a point of a topology by its
 * two double coordinates.
 */
public class Point2DD implements Serializable
{
    /** The x coordinate of the point.
     */
    public double x;
    /** The y coordinate of the point.
     */
    public double y;

    /** Constructs a new Point2DD object at (0,0).
     */
    public Point2DD()
    {
    }

    /** Constructs a new Point2DD object at (x,y).
     */
    public Point2DD(double x, double y)
    {
        this.x = x;
        this.y = y;
    }

    /** Constructs a new Point2DD object with the coordinates of p.
     */
    public Point2DD(Point2DD p)
    {
        this(p.x, p.y);
    }

    /** Two points are equal when both coordinates are equal.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof Point2DD))
            return false;
        Point2DD p = (Point2DD)o;
        // Exact comparison: 0.0 and -0.0 count as equal here, and a point with a NaN coordinate
        // never equals anything, itself included.
        return x == p.x && y == p.y;
    }

    public int hashCode()
    {
        // Both coordinates are mixed in, so (1,2) and (2,1) get different hashes.
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    public String toString()
    {
        return "(" + x + "," + y + ")";
    }
}
