package oracle.goldengate.datasource.meta;

/**
 * Stand-in for the host adapter's TableName: a fully qualified table name such as
 * QASOURCE.TCUSTMER or CAT.SCHEMA.TABLE.
 */
public class TableName
{
    private final String originalName;

    public TableName(String originalName)
    {
        this.originalName = originalName;
    }

    public String getOriginalName()
    {
        return originalName;
    }
}
