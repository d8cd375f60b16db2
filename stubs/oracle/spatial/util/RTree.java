/*
 * Stand-in for the R-tree of the database maker's spatial Java library, which can't be had here.
 * A working R-tree over boxes given as double[dimension][min, max]: entries sit in leaves of at
 * most maxEntries, a full node is split in two (quadratic split), and a search descends only into
 * the nodes whose boxes meet the window.
 */
package oracle.spatial.util;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

public class RTree
{
  private static class Node
  {
    boolean leaf = true;
    Node parent;
    List<double[][]> boxes = new ArrayList<>();
    List<Object> items = new ArrayList<>();   // objects in a leaf, child nodes otherwise
  }

  private final int dim;
  private final int maxEntries;
  private final int minEntries;
  private Node root = new Node();

  public RTree(int dimension, int maxEntries, int minEntries)
  {
    this.dim = dimension;
    this.maxEntries = Math.max(maxEntries, 2);
    this.minEntries = Math.max(1, Math.min(minEntries, this.maxEntries / 2));
  }

  /** Builds the tree anew from the given boxes and objects. */
  public void packTree(double[][][] boxes, Object[] objects)
  {
    root = new Node();
    for (int i = 0; i < boxes.length; i++)
      addEntry(boxes[i], objects[i]);
  }

  public void addEntry(double[][] box, Object obj)
  {
    Node n = root;
    while (!n.leaf)
    {
      int best = 0;
      double bestGrowth = Double.MAX_VALUE, bestArea = Double.MAX_VALUE;
      for (int i = 0; i < n.boxes.size(); i++)
      {
        double area = area(n.boxes.get(i)), growth = area(union(n.boxes.get(i), box)) - area;
        if (growth < bestGrowth || (growth == bestGrowth && area < bestArea))
        {
          best = i;
          bestGrowth = growth;
          bestArea = area;
        }
      }
      n = (Node)n.items.get(best);
    }
    n.boxes.add(copy(box));
    n.items.add(obj);
    fixUpwards(n);
  }

  /** Removes the entry holding obj whose box meets the given box; false if there is none. */
  public boolean removeEntry(double[][] box, Object obj)
  {
    Node leaf = findLeaf(root, box, obj);
    if (leaf == null)
      return false;
    int i = indexOf(leaf.items, obj);
    leaf.boxes.remove(i);
    leaf.items.remove(i);
    // Condense: under-full nodes leave the tree and their entries are added again.
    List<double[][]> orphanBoxes = new ArrayList<>();
    List<Object> orphans = new ArrayList<>();
    Node n = leaf;
    while (n != root)
    {
      Node p = n.parent;
      if (n.items.size() < minEntries)
      {
        int k = p.items.indexOf(n);
        p.boxes.remove(k);
        p.items.remove(k);
        collect(n, orphanBoxes, orphans);
      }
      else
        p.boxes.set(p.items.indexOf(n), bounds(n));
      n = p;
    }
    if (!root.leaf && root.items.size() == 1)
    {
      root = (Node)root.items.get(0);
      root.parent = null;
    }
    else if (root.items.isEmpty())
      root = new Node();
    for (int k = 0; k < orphans.size(); k++)
      addEntry(orphanBoxes.get(k), orphans.get(k));
    return true;
  }

  /** Adds to result every object whose box meets the window; true if any was found. */
  public boolean search(double[][] window, List result)
  {
    int before = result.size();
    search(root, window, result);
    return result.size() > before;
  }

  /** The box bounding all entries, [dimension][min, max]; null for an empty tree. */
  public double[][] getMBH()
  {
    return root.items.isEmpty() ? null : bounds(root);
  }

  /** Opens a plain window that draws the boxes held: leaf entries in blue, inner nodes in grey. */
  public void showRTreePlot(String title)
  {
    final double[][] mbh = getMBH();
    Frame f = new Frame(title)
    {
      public void paint(Graphics g)
      {
        if (mbh != null)
          draw(g, root, mbh, getWidth(), getHeight());
      }
    };
    f.addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e) { e.getWindow().dispose(); }
    });
    f.setSize(600, 600);
    f.setVisible(true);
  }

  private void draw(Graphics g, Node n, double[][] mbh, int w, int h)
  {
    double sx = (w - 60) / Math.max(mbh[0][1] - mbh[0][0], 1e-9);
    double sy = (h - 80) / Math.max(mbh[1][1] - mbh[1][0], 1e-9);
    for (int i = 0; i < n.items.size(); i++)
    {
      double[][] b = n.boxes.get(i);
      int x = 30 + (int)((b[0][0] - mbh[0][0]) * sx);
      int y = h - 30 - (int)((b[1][1] - mbh[1][0]) * sy);
      g.setColor(n.leaf ? Color.BLUE : Color.GRAY);
      g.drawRect(x, y, (int)((b[0][1] - b[0][0]) * sx), (int)((b[1][1] - b[1][0]) * sy));
      if (!n.leaf)
        draw(g, (Node)n.items.get(i), mbh, w, h);
    }
  }

  private void search(Node n, double[][] window, List result)
  {
    for (int i = 0; i < n.items.size(); i++)
      if (meets(n.boxes.get(i), window))
      {
        if (n.leaf)
          result.add(n.items.get(i));
        else
          search((Node)n.items.get(i), window, result);
      }
  }

  private Node findLeaf(Node n, double[][] box, Object obj)
  {
    for (int i = 0; i < n.items.size(); i++)
    {
      if (n.leaf)
      {
        if (n.items.get(i) == obj || n.items.get(i).equals(obj))
          return n;
      }
      else if (meets(n.boxes.get(i), box))
      {
        Node found = findLeaf((Node)n.items.get(i), box, obj);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  private static int indexOf(List<Object> items, Object obj)
  {
    for (int i = 0; i < items.size(); i++)
      if (items.get(i) == obj)
        return i;
    return items.indexOf(obj);
  }

  private void collect(Node n, List<double[][]> boxes, List<Object> objects)
  {
    for (int i = 0; i < n.items.size(); i++)
      if (n.leaf)
      {
        boxes.add(n.boxes.get(i));
        objects.add(n.items.get(i));
      }
      else
        collect((Node)n.items.get(i), boxes, objects);
  }

  /** Splits over-full nodes and refreshes the parents' boxes, from n up to the root. */
  private void fixUpwards(Node n)
  {
    while (n != null)
    {
      if (n.items.size() > maxEntries)
      {
        Node sibling = split(n);
        if (n == root)
        {
          root = new Node();
          root.leaf = false;
          for (Node c : new Node[] { n, sibling })
          {
            c.parent = root;
            root.boxes.add(bounds(c));
            root.items.add(c);
          }
          return;
        }
        sibling.parent = n.parent;
        n.parent.boxes.add(bounds(sibling));
        n.parent.items.add(sibling);
      }
      if (n.parent != null)
        n.parent.boxes.set(n.parent.items.indexOf(n), bounds(n));
      n = n.parent;
    }
  }

  /** Quadratic split: the two entries that waste most area seed two groups. */
  private Node split(Node n)
  {
    List<double[][]> boxes = new ArrayList<>(n.boxes);
    List<Object> items = new ArrayList<>(n.items);
    int s1 = 0, s2 = 1;
    double worst = -Double.MAX_VALUE;
    for (int i = 0; i < boxes.size(); i++)
      for (int j = i + 1; j < boxes.size(); j++)
      {
        double d = area(union(boxes.get(i), boxes.get(j))) - area(boxes.get(i)) - area(boxes.get(j));
        if (d > worst)
        {
          worst = d;
          s1 = i;
          s2 = j;
        }
      }
    Node other = new Node();
    other.leaf = n.leaf;
    n.boxes.clear();
    n.items.clear();
    put(n, boxes.get(s1), items.get(s1));
    put(other, boxes.get(s2), items.get(s2));
    for (int i = 0; i < boxes.size(); i++)
    {
      if (i == s1 || i == s2)
        continue;
      int left = boxes.size() - i;
      Node target;
      if (n.items.size() + left <= minEntries)
        target = n;
      else if (other.items.size() + left <= minEntries)
        target = other;
      else
      {
        double[][] b1 = bounds(n), b2 = bounds(other);
        double g1 = area(union(b1, boxes.get(i))) - area(b1);
        double g2 = area(union(b2, boxes.get(i))) - area(b2);
        target = g1 < g2 || (g1 == g2 && n.items.size() <= other.items.size()) ? n : other;
      }
      put(target, boxes.get(i), items.get(i));
    }
    return other;
  }

  private static void put(Node n, double[][] box, Object item)
  {
    n.boxes.add(box);
    n.items.add(item);
    if (!n.leaf)
      ((Node)item).parent = n;
  }

  private double[][] bounds(Node n)
  {
    double[][] b = copy(n.boxes.get(0));
    for (double[][] o : n.boxes)
      b = union(b, o);
    return b;
  }

  private boolean meets(double[][] a, double[][] b)
  {
    for (int d = 0; d < dim; d++)
      if (a[d][0] > b[d][1] || b[d][0] > a[d][1])
        return false;
    return true;
  }

  private double[][] union(double[][] a, double[][] b)
  {
    double[][] u = new double[dim][2];
    for (int d = 0; d < dim; d++)
    {
      u[d][0] = Math.min(a[d][0], b[d][0]);
      u[d][1] = Math.max(a[d][1], b[d][1]);
    }
    return u;
  }

  private double area(double[][] a)
  {
    double s = 1;
    for (int d = 0; d < dim; d++)
      s *= a[d][1] - a[d][0];
    return s;
  }

  private double[][] copy(double[][] a)
  {
    double[][] c = new double[dim][];
    for (int d = 0; d < dim; d++)
      c[d] = a[d].clone();
    return c;
  }
}
