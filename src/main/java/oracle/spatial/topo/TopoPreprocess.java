package oracle.spatial.topo;

/** Interface TopoPreprocess represents the link for
 * user modifiable Java stored procedure for topology manager.
 */
public interface TopoPreprocess
{
  /** This is called to add an edge.
   *  Returns true if ok to add. If false, no edge is added.
   */
  public boolean addEdgePre(int startNode, int endNode, Point2DD[] coords, TopoMap map);

  /** This is called to add an isolated node.
   *  Returns true if ok to add. If false, no node is added.
   */
  public boolean addIsolatedNodePre(Point2DD coord, TopoMap map);

  /** This is called to add a node.
   *  Returns true if ok to add. If false, no node is added.
   */
  public boolean addNodePre(int containFace, Point2DD coord, int specialPara, boolean forceOnEdge, TopoMap map);

  /** This is called to add a loop.
   *  Returns true if ok to add. If false, no loop is added.
   */
  public boolean addLoopPre(int nodeId, Point2DD[] coords, TopoMap map);
}
