package oracle.spatial.topo;

import java.util.ArrayList;

/** Replacement for int[] excessively array-resizing algorithm,
 *  adding int support to the ArrayList implementation.
 */
class IntArrayList extends ArrayList
{
    /** Constructs a new object of IntArrayList class.
     */
    IntArrayList()
    {
        // Ten matches the default capacity of ArrayList.
        super(10);
    }

    IntArrayList(int initialCapacity)
    {
        super(initialCapacity);
    }

    /** Adds int to ArrayList.
     */
    void add(int i)
    {
        add(new Integer(i));
    }

    /** Returns int value of object at position index.
     */
    public int getInt(int index)
    {
        // Throws ClassCastException if a non-Integer was stored through the inherited add(Object).
        return  ((Integer)get(index)).intValue();
    }

    /** Returns the index of object whose int value
     * is i or -1 if object is not found.
     */
    int indexOf(int i)
    {
        // Compares by int value and returns the first match, so for duplicates the lowest index is
        // returned.
        for(int j=0;j<size();j++)
        {
            if (getInt(j)==i)
                return j;
        }
        return -1;
    }

    /** Returns true if object whose int value is
     * e is in ArrayList, false otherwise.
     */
    boolean contains(int e)
    {
        // Boxes e so that ArrayList.contains compares with Integer.equals, which matches by value.
        return contains(new Integer(e));
    }
}
