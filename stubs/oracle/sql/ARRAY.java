/*
 * Stand-in for the database maker's array value class: a list of ids of the database's list type,
 * bound with setArray / setObject and read back with getArray through the driver stand-in.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;

/**
 * Keeps elements as int[] and, unlike the driver's class, ignores the descriptor, fixing the base
 * type as integer.
 */
public class ARRAY implements java.sql.Array
{
  private final int[] values;

  public ARRAY(ArrayDescriptor descriptor, Connection conn, Object elements)
  {
    this.values = elements == null ? new int[0] : (int[])elements;
  }

  public int[] getIntArray() { return values.clone(); }

  public String getBaseTypeName() { return "integer"; }
  public int getBaseType() { return java.sql.Types.INTEGER; }
  public Object getArray()
  {
    Integer[] a = new Integer[values.length];
    for (int i = 0; i < a.length; i++)
      a[i] = values[i];
    return a;
  }
  public Object getArray(Map<String, Class<?>> map) { return getArray(); }
  /**
   * Ranged reads and result sets throw here, unlike the driver's class.
   */
  public Object getArray(long index, int count) throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
  public Object getArray(long index, int count, Map<String, Class<?>> map) throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
  public ResultSet getResultSet() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
  public ResultSet getResultSet(Map<String, Class<?>> map) throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
  public ResultSet getResultSet(long index, int count) throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
  public ResultSet getResultSet(long index, int count, Map<String, Class<?>> map) throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }
  public void free() {}
}
