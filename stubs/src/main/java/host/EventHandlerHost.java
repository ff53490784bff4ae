package host;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.eventhandler.orc.OrcEventHandler;

/**
 * The host's part, a short example standing in for the host adapter that loads the ORC event
 * handler: it reads a properties file, configures the handler through its setters, calls init,
 * then execute and a callback for each Avro data file, and destroy at the end.
 * Arguments: the properties file, then pairs of a fully qualified table name and an Avro data file.
 */
public class EventHandlerHost
{
    private static final String PREFIX = "gg.eventhandler.";

    public static void main(String[] args) throws Exception
    {
        if (args.length == 0 || args.length % 2 == 0) {
            fail("Usage: EventHandlerHost <properties file> [<fully qualified table name> <Avro data file>]...");
        }
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(args[0]))) {
            props.load(reader);
        }

        // gg.classpath: directories and jars where the handler finds, among others, core-site.xml.
        List<URL> urls = new ArrayList<>();
        for (String entry : props.getProperty("gg.classpath", "").split(File.pathSeparator)) {
            if (!entry.trim().isEmpty()) {
                urls.add(new File(entry.trim()).toURI().toURL());
            }
        }
        Thread.currentThread().setContextClassLoader(
                new URLClassLoader(urls.toArray(new URL[0]), EventHandlerHost.class.getClassLoader()));

        String name = null;
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(PREFIX) && key.endsWith(".type") && props.getProperty(key).trim().equals("orc")) {
                name = key.substring(PREFIX.length(), key.length() - ".type".length());
            }
        }
        if (name == null) {
            fail("No event handler of type orc is configured.");
        }

        OrcEventHandler handler = new OrcEventHandler();
        handler.setName(name);
        GGDataSource.Status status = GGDataSource.Status.ABEND;
        try {
            String handlerPrefix = PREFIX + name + ".";
            for (String key : props.stringPropertyNames()) {
                if (key.startsWith(handlerPrefix)) {
                    setProperty(handler, key.substring(handlerPrefix.length()), props.getProperty(key).trim());
                }
            }
            status = handler.init(new DsConfiguration(props));
        } catch (InvocationTargetException e) {
            fail("The ORC event handler was not configured: " + e.getCause().getMessage());
        } catch (RuntimeException e) {
            fail("The ORC event handler was not configured: " + e.getMessage());
        }
        if (status != GGDataSource.Status.OK) {
            fail("The ORC event handler init answered " + status + ".");
        }

        boolean abend = false;
        for (int i = 1; i < args.length; i += 2) {
            File dataFile = new File(args[i + 1]).getAbsoluteFile();
            String fileName = dataFile.getName();
            int dot = fileName.lastIndexOf('.');
            Properties upStreamProps = new Properties();
            upStreamProps.setProperty("fw.datafiledir", dataFile.getParent());
            upStreamProps.setProperty("fw.datafilename", dot < 0 ? fileName : fileName.substring(0, dot));
            if (dot >= 0) {
                upStreamProps.setProperty("fw.suffix", fileName.substring(dot));
            }
            EventState upStreamState = new EventState(new TableName(args[i]), upStreamProps, new OperationCountInfo());
            EventState thisState = new EventState();

            status = handler.execute(upStreamState, thisState);
            if (status == GGDataSource.Status.OK) {
                status = handler.successCallback(upStreamState, thisState);
            } else {
                handler.failureCallback(upStreamState, thisState);
            }
            abend |= status != GGDataSource.Status.OK;

            Properties out = thisState.getProperties();
            System.out.println("[" + dataFile + "] " + status + (out == null ? "" : ": fw.datafiledir ["
                    + out.getProperty("fw.datafiledir") + "] fw.datafilename [" + out.getProperty("fw.datafilename")
                    + "] fw.location [" + out.getProperty("fw.location", "") + "]"));
        }
        handler.destroy();
        System.exit(abend ? 1 : 0);
    }

    /**
     * Hands the value to the handler's setter named set + property, ignoring case, converted to
     * the setter's parameter type. A property with no setter is left to the handler.
     */
    private static void setProperty(OrcEventHandler handler, String property, String value) throws Exception
    {
        for (Method method : handler.getClass().getMethods()) {
            if (method.getName().equalsIgnoreCase("set" + property) && method.getParameterCount() == 1) {
                Class<?> type = method.getParameterTypes()[0];
                Object arg = value;
                if (type == boolean.class) {
                    arg = Boolean.parseBoolean(value);
                } else if (type == int.class) {
                    arg = Integer.parseInt(value);
                } else if (type == long.class) {
                    arg = Long.parseLong(value);
                } else if (type == double.class) {
                    arg = Double.parseDouble(value);
                }
                method.invoke(handler, arg);
                return;
            }
        }
    }

    private static void fail(String message)
    {
        System.err.println(message);
        System.exit(1);
    }
}
