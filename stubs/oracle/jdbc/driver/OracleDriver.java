/*
 * Stand-in for the database maker's JDBC driver, which can't be had here. Loading it registers it
 * with DriverManager; it takes the maker's URLs jdbc:oracle:thin:@host:port:SID and
 * jdbc:oracle:oci:@host:port:SID and hands on to the PostgreSQL JDBC driver at
 * jdbc:postgresql://host:port/SID (see stubs/topodb.sql for the database side). The connection and
 * what it makes are wrapped to rewrite the few SQL forms PostgreSQL lacks, to hand geometries
 * across as STRUCT and id lists as ARRAY, to batch updates, and to read NUMERIC call parameters.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

public class OracleDriver implements Driver
{
  /**
   * Only the host:port:SID form of thin and oci URLs matches. URLs that the real driver also
   * accepts, such as the //host:port/service form, make connect return null here.
   */
  private static final Pattern URL = Pattern.compile("jdbc:oracle:(thin|oci):@([^:]+):(\\d+):(\\w+)");
  private static final Pattern NEXTVAL = Pattern.compile("([\\w$]+(?:\\.[\\w$]+)?)\\.nextval", Pattern.CASE_INSENSITIVE);
  private static final Pattern SDO_NN = Pattern.compile("sdo_nn\\(", Pattern.CASE_INSENSITIVE);
  private static final Pattern NUM_RES = Pattern.compile("\\G,\\s*'SDO_NUM_RES=(\\d+)'\\s*\\)\\s*=\\s*'TRUE'", Pattern.CASE_INSENSITIVE);

  static
  {
    try
    {
      DriverManager.registerDriver(new OracleDriver());
    }
    catch (SQLException e)
    {
      throw new ExceptionInInitializerError(e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException
  {
    Matcher m = URL.matcher(url);
    if (!m.matches())
      return null;
    Properties p = new Properties();
    p.putAll(info);
    p.setProperty("autosave", "always");
    Connection real = new org.postgresql.Driver().connect(
        "jdbc:postgresql://" + m.group(2) + ":" + m.group(3) + "/" + m.group(4), p);
    if (real == null)
      throw new SQLException("No database at " + url);
    return (Connection)wrap(real, Connection.class);
  }

  public boolean acceptsURL(String url) { return URL.matcher(url).matches(); }
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
  /**
   * The version is fixed at 1.0 here, while the real driver reports its own release.
   */
  public int getMajorVersion() { return 1; }
  public int getMinorVersion() { return 0; }
  public boolean jdbcCompliant() { return false; }
  public Logger getParentLogger() throws SQLFeatureNotSupportedException { throw new SQLFeatureNotSupportedException(); }

  /** Rewrites the SQL forms that PostgreSQL lacks. */
  static String rewrite(String sql)
  {
    sql = sql.replaceAll("(?i)mdsys\\.sdo_topo_metadata\\.", "sdo_topo_metadata.");
    // The maker's server reads "?or" as a bind and a keyword; PostgreSQL needs them apart.
    sql = sql.replaceAll("\\?(?=[A-Za-z])", "? ");
    Matcher m = NEXTVAL.matcher(sql);
    sql = m.replaceAll("nextval('$1')");
    m = SDO_NN.matcher(sql);
    if (m.find())
    {
      // sdo_nn(g, q, 'SDO_NUM_RES=n')='TRUE' ends the query: order the rows by distance, keep n.
      int depth = 1, lastComma = -1, i = m.end();
      for (; depth > 0; i++)
      {
        char c = sql.charAt(i);
        depth += c == '(' ? 1 : c == ')' ? -1 : 0;
        if (c == ',' && depth == 1)
          lastComma = i;
      }
      Matcher n = NUM_RES.matcher(sql);
      if (n.find(lastComma))
        sql = sql.substring(0, m.start()) + "true order by sdo_nn_distance(" + sql.substring(m.end(), lastComma)
              + ") limit " + n.group(1) + sql.substring(n.end());
    }
    return sql;
  }

  static Object wrap(Object real, Class<?> type)
  {
    Class<?>[] types = type == PreparedStatement.class ? new Class<?>[] { OraclePreparedStatement.class }
                     : type == CallableStatement.class ? new Class<?>[] { CallableStatement.class, OraclePreparedStatement.class }
                     : new Class<?>[] { type };
    return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), types, new Handler(real));
  }

  /** Converts a value read from PostgreSQL into the type the code expects. */
  static Object fromDb(Object v) throws SQLException
  {
    if (v instanceof org.postgresql.util.PGobject && ((org.postgresql.util.PGobject)v).getType().contains("sdo_geometry"))
    {
      String text = ((org.postgresql.util.PGobject)v).getValue();
      if (text == null)
        return null;
      List<String> f = composite(text);
      List<String> pt = f.get(2) == null ? null : composite(f.get(2));
      // The attributes come as Integer, double[] and int[] values, and the point keeps only x and
      // y. The real driver's STRUCT holds numbers, a nested point STRUCT and ARRAY objects.
      return new STRUCT(new Object[] {
          Integer.valueOf(f.get(0)), f.get(1) == null ? null : Integer.valueOf(f.get(1)),
          pt == null ? null : new double[] { Double.parseDouble(pt.get(0)), Double.parseDouble(pt.get(1)) },
          f.get(3) == null ? null : ints(f.get(3)), f.get(4) == null ? null : doubles(f.get(4)) });
    }
    // Every SQL array read is parsed as integers, so an array of any other element type fails
    // here. The real driver's ARRAY keeps its element type.
    if (v instanceof Array)
      return new ARRAY(null, null, ints(v.toString()));
    return v;
  }

  /** The text a STRUCT or ARRAY is bound as; null when the value needs no conversion. */
  static String toDb(Object v)
  {
    if (v instanceof ARRAY)
      return list(((ARRAY)v).getIntArray());
    if (!(v instanceof STRUCT))
      return null;
    Object[] a = ((STRUCT)v).getAttributes();
    double[] pt = (double[])a[2];
    return "(" + a[0] + "," + (a[1] == null ? "" : a[1]) + ","
        + (pt == null ? "" : "\"(" + pt[0] + "," + pt[1] + ",)\"") + ","
        + (a[3] == null ? "" : "\"" + list((int[])a[3]) + "\"") + ","
        + (a[4] == null ? "" : "\"" + list((double[])a[4]) + "\"") + ")";
  }

  private static String list(Object array)
  {
    StringBuilder b = new StringBuilder("{");
    for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++)
      b.append(i > 0 ? "," : "").append(java.lang.reflect.Array.get(array, i));
    return b.append('}').toString();
  }

  private static String[] items(String list)
  {
    String s = list.substring(1, list.length() - 1).trim();
    return s.isEmpty() ? new String[0] : s.split(",");
  }

  private static int[] ints(String list)
  {
    String[] s = items(list);
    int[] r = new int[s.length];
    for (int i = 0; i < s.length; i++)
      r[i] = Integer.parseInt(s[i].trim());
    return r;
  }

  private static double[] doubles(String list)
  {
    String[] s = items(list);
    double[] r = new double[s.length];
    for (int i = 0; i < s.length; i++)
      r[i] = Double.parseDouble(s[i].trim());
    return r;
  }

  /** Splits the text of a composite value "(a,,"b,c")" into its fields; an empty field is null. */
  private static List<String> composite(String text)
  {
    List<String> fields = new ArrayList<>();
    StringBuilder cur = new StringBuilder();
    boolean quoted = false, wasQuoted = false;
    for (int i = 1; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (quoted)
      {
        if (c == '\\' || (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"'))
          cur.append(text.charAt(++i));
        else if (c == '"')
          quoted = false;
        else
          cur.append(c);
      }
      else if (c == '"')
        quoted = wasQuoted = true;
      else if (c == ',' || c == ')')
      {
        fields.add(cur.length() == 0 && !wasQuoted ? null : cur.toString());
        cur.setLength(0);
        wasQuoted = false;
      }
      else
        cur.append(c);
    }
    return fields;
  }

  private static class Handler implements InvocationHandler
  {
    private final Object real;
    private int batchSize = 1;
    private int pending = 0;
    private final Set<Integer> numericOut = new HashSet<>();

    Handler(Object real) { this.real = real; }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
      String name = method.getName();
      try
      {
        if (name.equals("setExecuteBatch"))
        {
          batchSize = Math.max(1, (Integer)args[0]);
          return null;
        }
        if (name.equals("sendBatch"))
          return send();
        if (name.equals("unwrap") && ((Class<?>)args[0]).isInstance(proxy))
          return proxy;
        if ((name.equals("setObject") || name.equals("setArray")) && toDb(args[1]) != null)
        {
          ((PreparedStatement)real).setObject((Integer)args[0], toDb(args[1]), Types.OTHER);
          return null;
        }
        if (name.equals("registerOutParameter") && args[1].equals(Types.NUMERIC))
          numericOut.add((Integer)args[0]);
        if (name.equals("getInt") && real instanceof CallableStatement && numericOut.contains(args[0]))
          return ((CallableStatement)real).getBigDecimal((Integer)args[0]).intValue();
        if (name.equals("executeUpdate") && args == null && batchSize > 1)
        {
          ((PreparedStatement)real).addBatch();
          if (++pending >= batchSize)
            send();
          return 0;
        }
        if (name.equals("close"))
          send();
        if (args != null && args.length > 0 && args[0] instanceof String
            && (real instanceof Connection && name.startsWith("prepare") || real instanceof Statement && name.startsWith("execute")))
          args[0] = rewrite((String)args[0]);
        Object result = method.invoke(real, args);
        if (real instanceof ResultSet && (name.equals("getObject") || name.equals("getArray")))
          return fromDb(result);
        Class<?> rt = method.getReturnType();
        if (result != null && (rt == Statement.class || rt == PreparedStatement.class
                               || rt == CallableStatement.class || rt == ResultSet.class))
          return wrap(result, rt);
        return result;
      }
      catch (InvocationTargetException e)
      {
        throw e.getCause();
      }
    }

    private int send() throws SQLException
    {
      if (pending == 0)
        return 0;
      pending = 0;
      int n = 0;
      for (int c : ((PreparedStatement)real).executeBatch())
        n += Math.max(c, 0);
      return n;
    }
  }
}
