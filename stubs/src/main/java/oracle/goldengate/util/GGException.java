package oracle.goldengate.util;

/**
 * Stand-in for the host adapter's GGException: a processing error.
 */
public class GGException extends RuntimeException
{
    public GGException(String message)
    {
        super(message);
    }

    public GGException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
