package oracle.spatial.topo;

import java.io.Serializable;

////////////////////////////////////////////////////////////////////////////////
//
/** Class Face represents a face in a topology manager data.
 */
//
////////////////////////////////////////////////////////////////////////////////
public class Face implements Serializable
{
    /** The edge ID of the boundary edge bounding a face.
     *  Can be 0 meaning no boundary in which case
     *  the face has no area.
     */
    int boundaryEdge=0;
    /** The node IDs of the island nodes on a face.
     *  Can be empty meaning no island, in which case
     *  the face is contiguous.
     */
    int[] islandNodes=new int[0];
    /** The edge IDs of the island edges on a face.
     *  Can be empty meaning no island, in which case
     *  the face is contiguous.
     */
    int[] islandEdges=new int[0];
    /** The minimum bounding rectangle of a face, as a
     * two element array of Point2DD entities (element 0
     * contains the minimum values and element 1 the maximum).
     * null value means to be calculated.
     */
    Point2DD[] mbr=null;
    /** The ID of the face.
     */
    int id;


    /** Constructs a new object of Face class.
     */
    Face(int id_)
    {
        this.id=id_;
    }

    /** Removes a given node ID from array islandNodes.
     */
    boolean trimIslandNodes(int nodeId)
    {
        // Only the first match triggers a rebuild; the copy loop below drops every occurrence of
        // nodeId, so if the ID appears twice the new array is one slot short and the copy throws
        // ArrayIndexOutOfBoundsException.
        for (int i=0; i<islandNodes.length; i++)
        {
            if (islandNodes[i]==nodeId)
            {
                int[] islandNodes_=islandNodes;
                // The array is replaced rather than edited in place, so arrays handed out earlier
                // by getIslandNodes keep their old contents.
                islandNodes=new int[islandNodes_.length-1];
                int j=0;
                for (int i_=0; i_<islandNodes_.length; i_++)
                {
                    if (islandNodes_[i_]!=nodeId)
                        islandNodes[j++]=islandNodes_[i_];
                }
                return true;
            }
        }
        // Returns false and leaves islandNodes untouched when nodeId is absent, including when the
        // array is empty.
        return false;
    }

    /** Trims a given edge ID from array islandEdges.
     */
    boolean trimIslandEdges(int edgeId)
    {
        // Same rule as trimIslandNodes: a duplicated edgeId makes the new array too short and the
        // copy overflows it.
        for (int i=0; i<islandEdges.length; i++)
        {
            if (islandEdges[i]==edgeId)
            {
                int[] islandEdges_=islandEdges;
                islandEdges=new int[islandEdges_.length-1];
                int j=0;
                for (int i_=0; i_<islandEdges_.length; i_++)
                {
                    if (islandEdges_[i_]!=edgeId)
                        islandEdges[j++]=islandEdges_[i_];
                }
                return true;
            }
        }
        return false;
    }

    /** Adjusts array islandEdges by removing the items
     * contained in array removeIds and adding the items
     * contained in array addIds.
     */
    void adjustIslandEdges(IntArrayList removeIds,IntArrayList addIds)
    {
        // With both lists empty the array is kept as is; otherwise it is rebuilt.
        if (removeIds.size()>0||addIds.size()>0)
        {
            int[] islandEdges_=islandEdges;
            // The new length assumes every ID in removeIds is present exactly once in islandEdges.
            // With 5 edges, 2 to remove and 1 to add, the new array has 4 slots; if one removal is
            // absent, the 5 slots needed overflow it.
            islandEdges=new int[islandEdges_.length-removeIds.size()+addIds.size()];
            int k=0;
            for (int i=0; i<islandEdges_.length; i++)
            {
                // Removed IDs are dropped from wherever they sit, and the kept entries stay in
                // their original order; added IDs always go at the end.
                if (removeIds.contains(islandEdges_[i])==false)
                    islandEdges[k++]=islandEdges_[i];
            }
            for (int i=0; i<addIds.size(); i++)
            {
                islandEdges[k++]=addIds.getInt(i);
            }
        }
    }

    /** Adjusts array islandEdges by removing the items
     * contained in array removeIds and adding the items
     * contained in array addIds.
     */
    void adjustIslandEdges(int[] removeIds,int[] addIds)
    {
        if (removeIds.length>0||addIds.length>0)
        {
            int[] islandEdges_=islandEdges;
            // Same sizing rule as the IntArrayList overload: each removeIds entry must match
            // exactly one existing edge, or the copy overflows or leaves trailing zeros.
            islandEdges=new int[islandEdges_.length-removeIds.length+addIds.length];
            int k=0;
            for (int i=0; i<islandEdges_.length; i++)
            {
                boolean keep=true;
                // Linear scan per element, so the cost is islandEdges length times removeIds
                // length.
                for (int j=0; j<removeIds.length; j++)
                {
                    if (removeIds[j]==islandEdges_[i])
                    {
                        keep=false;
                        break;
                    }
                }
                if (keep)
                    islandEdges[k++]=islandEdges_[i];
            }
            for (int i=0; i<addIds.length; i++)
            {
                islandEdges[k++]=addIds[i];
            }
        }
    }

    /** Adds an item to array islandNodes.
     */
    void extendIslandNodes(int nodeId)
    {
        // Appends without checking for duplicates, so an ID already present is stored twice and
        // later trims of that ID will overflow.
        int[] islandNodes_=new int[islandNodes.length+1];
        for (int i=0; i<islandNodes.length; i++)
        {
            islandNodes_[i]=islandNodes[i];
        }
        islandNodes_[islandNodes.length]=nodeId;
        islandNodes=islandNodes_;
    }

    /** Adds an item to array islandEdges.
     */
    void extendIslandEdges(int edgeId)
    {
        int[] islandEdges_=new int[islandEdges.length+1];
        for (int i=0; i<islandEdges.length; i++)
        {
            islandEdges_[i]=islandEdges[i];
        }
        islandEdges_[islandEdges.length]=edgeId;
        islandEdges=islandEdges_;
    }

    /** Adjusts the array islandNodes by removing the items
     * contained in array removeIds and adding the item
     * contained in array addIds.
     */
    void adjustIslandNodes(IntArrayList removeIds,IntArrayList addIds)
    {
        if (removeIds.size()>0||addIds.size()>0)
        {
            int[] islandNodes_=islandNodes;
            // The length is sized on the assumption that each removeIds entry occurs exactly once
            // in islandNodes.
            islandNodes=new int[islandNodes_.length-removeIds.size()+addIds.size()];
            int k=0;
            for (int i=0; i<islandNodes_.length; i++)
            {
                if (removeIds.contains(islandNodes_[i])==false)
                    islandNodes[k++]=islandNodes_[i];
            }
            for (int i=0; i<addIds.size(); i++)
            {
                islandNodes[k++]=addIds.getInt(i);
            }
        }
    }

    /** Adjusts the array islandNodes by removing the items
     * contained in array removeIds and adding the item
     * contained in array addIds.
     */
    void adjustIslandNodes(int[] removeIds,int[] addIds)
    {
        if (removeIds.length>0||addIds.length>0)
        {
            int[] islandNodes_=islandNodes;
            // Same sizing precondition as the IntArrayList overload above.
            islandNodes=new int[islandNodes_.length-removeIds.length+addIds.length];
            int k=0;
            for (int i=0; i<islandNodes_.length; i++)
            {
                boolean keep=true;
                for (int j=0; j<removeIds.length; j++)
                {
                    if (removeIds[j]==islandNodes_[i])
                    {
                        keep=false;
                        break;
                    }
                }
                if (keep)
                    islandNodes[k++]=islandNodes_[i];
            }
            for (int i=0; i<addIds.length; i++)
            {
                islandNodes[k++]=addIds[i];
            }
        }
    }

    /** Returns the ID of this face.
     */
    public int getID()
    {
        return id;
    }

    /** Returns the edge ID of the boundary edge bounding this face.
     */
    public int getBoundaryEdge()
    {
      return boundaryEdge;
    }

    /** Returns the node IDs of the island nodes on this face.
     */
    public int[] getIslandNodes()
    {
        // Returns a copy so that callers cannot change the face's island list.
        int[] islandNodes_= new int[islandNodes.length];
        System.arraycopy(islandNodes, 0, islandNodes_, 0, islandNodes.length);
        return islandNodes_;
    }

    /** Returns the edge IDs of the island edges on this face.
     */
    public int[] getIslandEdges()
    {
        int[] islandEdges_=new int[islandEdges.length];
        System.arraycopy(islandEdges, 0, islandEdges_, 0, islandEdges.length);
        return islandEdges_;
    }

    /** Returns the minimum bounding rectangle of this face.
     */
    public Point2DD[] getMbr()
    {
        // The array itself is copied, but the Point2DD elements are shared with this face, so
        // changing a returned point changes this face's MBR.
        if (mbr!=null)
        {
            Point2DD[] mbr_=new Point2DD[mbr.length];
            System.arraycopy(mbr, 0, mbr_, 0, mbr.length);
            return mbr_;
        }
        else
            return null;
    }
}
