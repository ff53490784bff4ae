package oracle.goldengate.datasource.mapping;

/**
 * Stand-in for the host adapter's OperationCountInfo: the operation counts of a data file, only
 * passed through by the handler.
 */
public class OperationCountInfo
{

}
