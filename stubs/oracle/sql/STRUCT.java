/*
 * Stand-in for the database maker's structured-object value class. It carries a value of the
 * database's object type (here always the geometry type) as its SQL type name and its attributes:
 * for a geometry, gtype, srid, point (double[] or null), elem info (int[]) and ordinates (double[]).
 */
package oracle.sql;

public class STRUCT
{
  private final String typeName;
  private final Object[] attributes;

  public STRUCT(String typeName, Object[] attributes)
  {
    this.typeName = typeName;
    this.attributes = attributes;
  }

  public String getSQLTypeName() { return typeName; }

  public Object[] getAttributes() { return attributes; }
}
