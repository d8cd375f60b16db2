package oracle.spatial.topo;

/** Class TopoEntityNotFoundException represents the exception
 * when an entity expected to be found in the topology manager
 * cannot be found.
 */
public class TopoEntityNotFoundException extends Exception
{
    /** Returns a newly constructed TopoEntityNotFoundException
     * with no detail message.
     */
    public TopoEntityNotFoundException()
    {
    }

    /** Returns a newly constructed TopoEntityNotFoundException
     * with the specified detail message.
     */
    public TopoEntityNotFoundException(String message)
    {
        // Thrown when a lookup by ID finds no matching topology entity.
        super(message);
    }
}
