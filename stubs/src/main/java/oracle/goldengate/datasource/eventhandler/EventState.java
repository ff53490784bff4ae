package oracle.goldengate.datasource.eventhandler;

import java.util.Properties;

import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableName;

/**
 * Stand-in for the host adapter's EventState: what one handler hands the next about a data file.
 * A new state has no properties until it copies another.
 */
public class EventState
{
    private TableName tableName;
    private Properties properties;
    private OperationCountInfo operationCountInfo;

    public EventState()
    {

    }

    public EventState(TableName tableName, Properties properties, OperationCountInfo operationCountInfo)
    {
        this.tableName = tableName;
        this.properties = properties;
        this.operationCountInfo = operationCountInfo;
    }

    public TableName getTableName()
    {
        return tableName;
    }

    public Properties getProperties()
    {
        return properties;
    }

    public OperationCountInfo getOperationCountInfo()
    {
        return operationCountInfo;
    }

    /**
     * Takes the other state's values with a copy of its properties, so that changes made here do
     * not reach the other state.
     */
    public void copyEventState(EventState other)
    {
        tableName = other.tableName;
        properties = (Properties) other.properties.clone();
        operationCountInfo = other.operationCountInfo;
    }
}
