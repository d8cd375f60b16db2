/*
 * Stand-in for the database maker's array type descriptor. The driver stand-in binds every ARRAY
 * as the database's id list, so the descriptor carries nothing.
 */
package oracle.sql;

import java.sql.Connection;

public class ArrayDescriptor
{
  public static ArrayDescriptor createDescriptor(String name, Connection conn)
  {
    // Name and connection are ignored, with no type lookup.
    return new ArrayDescriptor();
  }
}
