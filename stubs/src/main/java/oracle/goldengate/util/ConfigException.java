package oracle.goldengate.util;

/**
 * Stand-in for the host adapter's ConfigException: a configuration error.
 */
public class ConfigException extends RuntimeException
{
    public ConfigException(String message)
    {
        super(message);
    }
}
