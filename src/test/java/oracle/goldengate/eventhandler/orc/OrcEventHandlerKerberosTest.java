package oracle.goldengate.eventhandler.orc;

import static oracle.goldengate.datasource.GGDataSource.Status.ABEND;
import static oracle.goldengate.datasource.GGDataSource.Status.OK;
import static oracle.goldengate.eventhandler.orc.OrcEventHandlerTest.init;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.Properties;

import org.apache.hadoop.minikdc.MiniKdc;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ORC event handler's Kerberos login against a KDC that runs in this process. Surefire runs
 * each test class in a JVM of its own, so UserGroupInformation's static state stays here.
 */
public class OrcEventHandlerKerberosTest
{
    @TempDir
    File dir;

    OrcEventHandler kerberosHandler(String principal, File keytab)
    {
        OrcEventHandler handler = new OrcEventHandler();
        handler.setPathMappingTemplate(dir + "/out");
        handler.setKerberosPrincipal(principal);
        handler.setKerberosKeytabFile(keytab.getPath());
        return handler;
    }

    @Test
    void logsInFromTheKeytabOnlyWithKerberosConfigured() throws Exception
    {
        MiniKdc kdc = new MiniKdc(MiniKdc.createConf(), dir);
        kdc.start();
        try {
            File keytab = new File(dir, "orc.keytab");
            kdc.createPrincipal(keytab, "orc");
            String principal = "orc@" + kdc.getRealm();
            System.setProperty("java.security.krb5.conf", kdc.getKrb5conf().getAbsolutePath());

            // Without kerberos in core-site.xml, the keytab login does not happen.
            assertEquals(ABEND, init(kerberosHandler(principal, keytab), new Properties()));

            UserGroupInformation.reset();
            OrcEventHandlerHdfsTest.coreSite(dir, "<property><name>hadoop.security.authentication</name><value>kerberos</value></property>");
            assertEquals(OK, init(kerberosHandler(principal, keytab), new Properties()));
            assertEquals(principal, UserGroupInformation.getCurrentUser().getUserName());
        } finally {
            kdc.stop();
        }
    }
}
