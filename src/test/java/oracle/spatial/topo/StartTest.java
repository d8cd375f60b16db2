/*
 * Runs the program's main class, TopoMap, in a child JVM on the test class path and checks its
 * console output. The cases are a scripted run that inserts two nodes, and refusals for a wrong
 * program password, a wrong database password and an unknown topology. A private field is read by
 * reflection to show that the constructor finds the relation table by both the plain and the
 * owner-qualified name.
 */
package oracle.spatial.topo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class StartTest
{
  static String run(String input) throws Exception
  {
    Process p = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"),
                                   "oracle.spatial.topo.TopoMap").redirectErrorStream(true).start();
    p.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
    // Closing standard input lets the program see the end of its answers.
    p.getOutputStream().close();
    // All output is read before waiting, so the child never blocks on a full pipe; the wait then
    // fails the test after 60 seconds.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(p.waitFor(60, TimeUnit.SECONDS));
    return out;
  }

  @Test
  void programRunsAScriptToItsEndAndExits() throws Exception
  {
    String name = TopoDb.newTopology();
    File script = File.createTempFile("topo", ".txt");
    Files.writeString(script.toPath(), "3\n2\n0\n4\n3\n1 2\n3\n4 5\n0\n1\n2\n");
    String out = run("oratopo\n127.0.0.1 topodb 55432\nk\ntopo topo " + name + "\n" + script + "\n");
    assertTrue(out.contains("Node ID 2 inserted"), out);
    assertTrue(out.contains("Number of edges 0 Number of nodes 2 Number of faces 1"), out);
    assertFalse(out.contains("Exception"), out);

    assertTrue(run("wrong\n").contains("Sorry; wrong password"));
    assertTrue(run("oratopo\n127.0.0.1 topodb 55432\nn\ntopo wrong " + name + "\n")
               .contains("password authentication failed"));
    assertTrue(run("oratopo\n127.0.0.1 topodb 55432\nn\ntopo topo NO_SUCH_TOPOLOGY\n")
               .contains("Metadata entry for topology missing"));
  }

  @Test
  void constructorFindsMetadataAndRelationTableByPlainAndOwnerName() throws Exception
  {
    String name = TopoDb.newTopology();
    Field relation = TopoMap.class.getDeclaredField("haveRelationTable");
    relation.setAccessible(true);
    for (String n : new String[] { name, "topo." + name })
    {
      TopoMap map = TopoDb.open(n);
      assertTrue(relation.getBoolean(map), n);
      assertEquals(0, map.getSrid());
      assertTrue(map.loadTopology(false), n);
      assertNotNull(map.getFace(TopoMap.UNIVERSE_FACE));
      map.conn.close();
    }
  }
}
