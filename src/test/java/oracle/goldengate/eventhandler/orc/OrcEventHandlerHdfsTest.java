/*
 * Runs the ORC event handler against a MiniDFSCluster started inside the test JVM. init must abend
 * while the default file system is the local one. It must succeed once a core-site.xml on the
 * context class loader sets fs.defaultFS to the cluster. Helpers shared from OrcEventHandlerTest
 * then build the upstream Avro state, run execute and read the ORC file back from HDFS, and the
 * delete finalize action must remove that file in the success callback.
 */
package oracle.goldengate.eventhandler.orc;

import static oracle.goldengate.datasource.GGDataSource.Status.ABEND;
import static oracle.goldengate.datasource.GGDataSource.Status.OK;
import static oracle.goldengate.eventhandler.orc.OrcEventHandlerTest.init;
import static oracle.goldengate.eventhandler.orc.OrcEventHandlerTest.readOrc;
import static oracle.goldengate.eventhandler.orc.OrcEventHandlerTest.reader;
import static oracle.goldengate.eventhandler.orc.OrcEventHandlerTest.upstream;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Properties;

import oracle.goldengate.datasource.eventhandler.EventState;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.orc.Reader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ORC event handler writing directly to an HDFS that runs in this process.
 */
public class OrcEventHandlerHdfsTest
{
    @TempDir
    File dir;

    /**
     * Puts a directory holding a core-site.xml of these properties on the context class loader,
     * as gg.classpath does.
     */
    static void coreSite(File dir, String properties) throws Exception
    {
        Files.writeString(new File(dir, "core-site.xml").toPath(), "<configuration>" + properties + "</configuration>");
        // The parent is this class's own loader, so every other class still resolves and only the
        // directory holding core-site.xml is added. The new loader stays set on the current thread
        // after this call returns.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {dir.toURI().toURL()},
                OrcEventHandlerHdfsTest.class.getClassLoader()));
    }

    static OrcEventHandler hdfsHandler()
    {
        OrcEventHandler handler = new OrcEventHandler();
        handler.setWriteToHDFS(true);
        handler.setPathMappingTemplate("/orc/${fullyQualifiedTableName}");
        handler.setFinalizeAction("delete");
        return handler;
    }

    @Test
    void writesTheOrcFileToHdfsAndDeletesItThere() throws Exception
    {
        // With the default file:/// scheme there is no HDFS to write to.
        assertEquals(ABEND, init(hdfsHandler(), new Properties()));

        // The name node and data node storage sit under the temp dir. build() starts the cluster
        // before the try, so the finally block shuts down only a cluster that did start.
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(new Configuration(), new File(dir, "dfs")).build();
        try {
            coreSite(dir, "<property><name>fs.defaultFS</name><value>" + cluster.getURI() + "</value></property>");
            OrcEventHandler handler = hdfsHandler();
            assertEquals(OK, init(handler, new Properties()));
            EventState upStreamState = upstream("QASOURCE.T1", OrcEventHandlerTest.sampleAvro(new File(dir, "T1.avro"), 3));
            EventState thisState = OrcEventHandlerTest.execute(handler, upStreamState);
            assertEquals("HDFS", thisState.getProperties().getProperty("fw.location"));

            // The template /orc/${fullyQualifiedTableName} gives /orc/QASOURCE.T1. No file name
            // template is set, so the upstream name T1 (from T1.avro) is kept.
            Path orc = new Path("/orc/QASOURCE.T1/T1");
            // The cluster's own configuration lets the reader resolve this scheme-less path in
            // HDFS rather than on local disk.
            try (Reader reader = reader(orc, cluster.getConfiguration(0))) {
                assertEquals(3, readOrc(reader).size());
            }
            assertEquals(OK, handler.successCallback(upStreamState, thisState));
            assertFalse(cluster.getFileSystem().exists(orc));
        } finally {
            cluster.shutdown();
        }
    }
}
