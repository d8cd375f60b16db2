/*
 * Stand-in for the database maker's array type descriptor: it names the database's list type that
 * an ARRAY value is bound as.
 */
package oracle.sql;

import java.sql.Connection;

public class ArrayDescriptor
{
  private final String name;

  private ArrayDescriptor(String name) { this.name = name; }

  public static ArrayDescriptor createDescriptor(String name, Connection conn)
  {
    return new ArrayDescriptor(name);
  }

  public String getSQLTypeName() { return name; }
}
