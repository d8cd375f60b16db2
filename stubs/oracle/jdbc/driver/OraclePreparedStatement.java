/*
 * Stand-in for the database maker's prepared statement interface: the statements that the driver
 * stand-in hands out implement it. With setExecuteBatch(n), executeUpdate calls are queued and sent
 * n at a time; sendBatch sends the rest.
 */
package oracle.jdbc.driver;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement
{
  void setExecuteBatch(int batchValue) throws SQLException;

  int sendBatch() throws SQLException;
}
