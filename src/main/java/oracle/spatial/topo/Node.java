package oracle.spatial.topo;

import java.io.Serializable;

/** Class Node represents a node object in a topology manager
 * data.
 */
public class Node implements Serializable
{
    /** The ID of a node.
     */
    int id;
    /** The ID of the edge starting from a node, which
     * must be either outgoing or incoming.
     */
    int startEdge = 0;
    /** The ID of the face containing a node as isolated node.
     */
    int containFace = 0;
    /** The Point2DD object containing the coordinates of a node.
     */
    Point2DD coord;

    /** Constructs a new Node object with the given ID.
     */
    Node(int id_)
    {
        id = id_;
    }

    /** Returns the ID of a node.
     */
    public int getId()
    {
        return id;
    }

    /** Returns the start edge of a node, which must
     * be either outgoing or incoming.
     */
    public int getStartEdge()
    {
        return startEdge;
    }

    /** Returns the containing face ID of a node.
     */
    public int getContainFace()
    {
        return containFace;
    }

    /** Returns the coordinates of a node.
     */
    public Point2DD  getCoord()
    {
        // Returns a copy so that callers cannot move the node; a null coord fails here.
        return new Point2DD(coord);
    }

    public String toString()
    {
        // Throws NullPointerException if coord has not been set yet.
        return  "Node ID: "+id+" startEdge: "+startEdge+" containFace: "+containFace+"\ncoord: "+coord.x+" "+coord.y;
    }
}
