package oracle.goldengate.datasource.eventhandler;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;

/**
 * Stand-in for the host adapter's EventHandler: the base of the handlers that the host loads by
 * name and calls for each closed data file.
 */
public abstract class EventHandler
{
    /**
     * The name of the next handler, set by the host from the eventHandler property.
     */
    protected String childEventHandler;

    private String name;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setEventHandler(String eventHandler)
    {
        childEventHandler = eventHandler;
    }

    public abstract GGDataSource.Status init(DsConfiguration conf);

    public abstract GGDataSource.Status execute(EventState upStreamState, EventState thisState);

    public abstract GGDataSource.Status successCallback(EventState upStreamState, EventState thisState);

    public abstract void failureCallback(EventState upStreamState, EventState thisState);

    public abstract void destroy();
}
