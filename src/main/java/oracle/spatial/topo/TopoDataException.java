package oracle.spatial.topo;

/** Class TopoDataException represents the exception caused
 * when data violate the integrity constraints implied by an
 * operation.
 */
public class TopoDataException extends Exception
{
    /** Returns a newly constructed TopoDataException
     * with no detail message.
     */
    public TopoDataException()
    {
    }

    /** Returns a newly constructed TopoDataException with
     * the specified detail message.
     */
    public TopoDataException(String message)
    {
        // Thrown when data break the integrity constraints an operation relies on.
        super(message);
    }
}
