package oracle.spatial.topo;

/** Class TopoValidationException represents the exception
 * when data do not conform to some logic constraints implied
 * by an operation.
 */
public class TopoValidationException extends Exception
{
    /** Returns a newly constructed TopoValidationException
     * with no detail message.
     */
    public TopoValidationException()
    {
    }

    /** Returns a newly constructed TopoValidationException
     * with the specified detail message.
     */
    public TopoValidationException(String message)
    {
        // Thrown when data do not meet the logical constraints an operation requires.
        super(message);
    }
}
