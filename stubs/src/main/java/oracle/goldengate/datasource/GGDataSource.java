package oracle.goldengate.datasource;

/**
 * Stand-in for the host adapter's GGDataSource: only the status that event handlers answer.
 */
public class GGDataSource
{
    public enum Status
    {
        OK, ABEND
    }
}
