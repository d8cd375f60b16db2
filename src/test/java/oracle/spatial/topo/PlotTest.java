/*
 * Paints a TopoFrame showing the square into an 840 by 840 image and checks that the diagonal edge
 * is drawn in the edge colour and that a corner pixel is black. The test is skipped without a
 * display.
 */
package oracle.spatial.topo;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class PlotTest
{
  @Test
  void topologyWindowDrawsTheEdgesInsideItsBorder() throws Exception
  {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    TopoMap map = TopoDb.open(TopoDb.square());
    map.loadTopology(false);
    TopoFrame frame = new TopoFrame(map);
    BufferedImage img = new BufferedImage(840, 840, BufferedImage.TYPE_INT_RGB);
    frame.paint(img.getGraphics());
    frame.dispose();
    int edgeColor = 0xff5050, onDiagonal = 0;
    // The 72 samples run along the image's anti-diagonal, each also checked one pixel higher to
    // allow for rounding.
    for (int i = 60; i < 780; i += 10)
      if ((img.getRGB(i, 840 - i) & 0xffffff) == edgeColor || (img.getRGB(i, 840 - i - 1) & 0xffffff) == edgeColor)
        onDiagonal++;
    assertTrue(onDiagonal > 60, "diagonal edge pixels: " + onDiagonal);
    assertEquals(0, img.getRGB(20, 20) & 0xffffff);
    map.conn.close();
  }
}
