package oracle.goldengate.datasource;

import java.util.Properties;

/**
 * Stand-in for the host adapter's DsConfiguration: holds the host's properties.
 */
public class DsConfiguration
{
    private final Properties properties;

    public DsConfiguration(Properties properties)
    {
        this.properties = properties;
    }

    public Properties getProperties()
    {
        return properties;
    }
}
