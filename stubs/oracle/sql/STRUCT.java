/*
 * Stand-in for the database maker's structured-object value class. It carries a value of the
 * database's geometry type as its attributes: gtype, srid, point (double[] or null), elem info
 * (int[]) and ordinates (double[]).
 */
package oracle.sql;

public class STRUCT
{
  private final Object[] attributes;

  /**
   * Takes no descriptor or connection, unlike the library's STRUCT.
   */
  public STRUCT(Object[] attributes)
  {
    this.attributes = attributes;
  }

  public Object[] getAttributes() { return attributes; }
}
