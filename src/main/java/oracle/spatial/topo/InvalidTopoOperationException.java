package oracle.spatial.topo;

/** Class InvalidTopoOperationException represents the exception
 * that occurs when an invalid or unrecognizable operation
 * is carried upon topology data.
 */
public class InvalidTopoOperationException extends Exception
{
    /** Returns a newly constructed InvalidTopoOperationException
     * with no detail message.
     */
    public InvalidTopoOperationException()
    {
    }

    /** Returns a newly constructed InvalidTopoOperationException
     * with the specified detail message.
     */
    public InvalidTopoOperationException(String message)
    {
        // Thrown for operations that cannot be carried out on the topology data; the message
        // describes the failing operation.
        super(message);
    }
}
