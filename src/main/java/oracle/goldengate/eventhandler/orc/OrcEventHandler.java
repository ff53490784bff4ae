/*
 * Turns the data files that an upstream file writer has finished into ORC files, then hands the
 * new file's location on to the next handler in the chain. Setters store every setting in one
 * shared properties object. Init reads the bloom filter entries from configuration, logs a summary
 * of all settings, and builds the writer from those same properties. Execute converts one file per
 * event and, on success, rewrites the event state so it points at the ORC file. The success and
 * failure callbacks later delete that file, depending on the finalize action or on whether the
 * conversion succeeded.
 */
package oracle.goldengate.eventhandler.orc;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.eventhandler.EventHandler;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.handler.filewriter.FWFileUtils;
import oracle.goldengate.handler.filewriter.FWFinalizeAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The event handler to write ORC files.
 */
public class OrcEventHandler extends EventHandler
{
    private static final Logger logger = LoggerFactory.getLogger(OrcEventHandler.class);

    /**
     * Single settings object filled by the setters below and by init's bloom filter scan. It is
     * passed to the writer in init, so later changes to it are visible to the writer.
     */
    private OrcEventHandlerProperties orcProps = new OrcEventHandlerProperties();

    /**
     * Stays null until init runs, so execute and both callbacks depend on init having been called
     * first.
     */
    private GGOrcWriter ggOrcWriter = null;

    public OrcEventHandler()
    {

    }

    @Override
    public GGDataSource.Status init(DsConfiguration conf)
    {
        // Getting the path mapper first makes init throw a ConfigException before logging anything
        // when no path template is set. The file name mapper is optional and may be null.
        TemplateNameMapper pathMapper = orcProps.getPathMapper();
        TemplateNameMapper fileNameMapper = orcProps.getFileNameMapper();

        // Must run before the summary is built so that the bloom filter section below reports the
        // entries just read from the configuration properties.
        getBloomFilterConfiguration(conf);

        StringBuilder sb = new StringBuilder();

        sb.append(System.lineSeparator());
        sb.append("**** Begin ORC Event Handler - Configuration Summary ****");
        sb.append(System.lineSeparator());

        if (childEventHandler == null || childEventHandler.isEmpty()) {
            sb.append("  No child event handler is configured.");
        } else {
            sb.append("  A child event handler named [");
            sb.append(childEventHandler);
            sb.append("] has been set.");
        }
        sb.append(System.lineSeparator());

        if (orcProps.getWriteToHDFS()) {
            sb.append("  The ORC event handler has been configured to write ORC files directly to HDFS.");
        } else {
            sb.append("  The ORC event handler had been configured to write ORC files to the local file system.");
        }
        sb.append(System.lineSeparator());

        sb.append("  The compression codec for generated ORC files is set to [");
        sb.append(orcProps.getCompressionCodec().toString());
        sb.append("].");
        sb.append(System.lineSeparator());

        sb.append("  The directory to write generated ORC files will be resolved using the mapping template of [");
        sb.append(orcProps.getPathMappingTemplate());
        sb.append("] which resolves to [");
        pathMapper.logState(sb);
        sb.append("].");
        sb.append(System.lineSeparator());

        if (fileNameMapper == null) {
            sb.append("  A template to resolve the generated ORC files name has not been set.  The upstream file names will be used.");
        } else {
            sb.append("  Generated ORC file names will be resolved using the mapping template of [");
            sb.append(orcProps.getFileNameMappingTemplate());
            sb.append("] which resolves to [");
            fileNameMapper.logState(sb);
            sb.append("].");
        }
        sb.append(System.lineSeparator());

        if (orcProps.getBlockPadding() == null) {
            sb.append("  Block padding of generated ORC files is unset.");
        } else {
            sb.append("  Block padding of generated ORC files is set to [");
            sb.append(orcProps.getBlockPadding());
            sb.append("].");
        }
        sb.append(System.lineSeparator());

        // A size, stride or buffer of -1 is the "unset" default in the properties class, so any
        // value of 0 or more is reported as set.
        if (orcProps.getBlockSize() > -1L) {
            sb.append("  Block size for generated ORC files is set to [");
            sb.append(orcProps.getBlockSize());
            sb.append("].");
        } else {
            sb.append("  Block Size for generated ORC files is unset.");
        }
        sb.append(System.lineSeparator());

        if (orcProps.getBufferSize() > -1) {
            sb.append("  Buffer size for generated ORC files is set to [");
            sb.append(orcProps.getBufferSize());
            sb.append("].");
        } else {
            sb.append("  Buffer size for generated ORC files is unset.");
        }
        sb.append(System.lineSeparator());

        if (orcProps.getEncodingStrategy() == null) {
            sb.append("  The encoding strategy for generated ORC files is unset.");
        } else {
            sb.append("  The encoding strategry for generated ORC files is set to [");
            sb.append(orcProps.getEncodingStrategy().toString());
            sb.append("].");
        }
        sb.append(System.lineSeparator());

        if (orcProps.getPaddingTolerance() == null) {
            sb.append("  Padding tolerance for generated ORC files is unset.");
        } else {
            sb.append("  Padding tolerance for generated ORC files is set to [");
            sb.append(orcProps.getPaddingTolerance());
            sb.append("].");
        }
        sb.append(System.lineSeparator());

        if (orcProps.getRowIndexStride() > -1) {
            sb.append("  Row index stride for generated ORC files is set to [");
            sb.append(orcProps.getRowIndexStride());
            sb.append("].");
        } else {
            sb.append("  Row index stride for generated ORC files is unset.");
        }
        sb.append(System.lineSeparator());

        if (orcProps.getStripeSize() > -1L) {
            sb.append("  Stripe size for generated ORC files is set to [");
            sb.append(orcProps.getStripeSize());
            sb.append("].");
        } else {
            sb.append("  Strip size for generated ORC files is unset.");
        }
        sb.append(System.lineSeparator());

        // Kerberos is reported as enabled only when both the principal and the keytab file are
        // non-null and non-empty. One without the other counts as disabled.
        if (orcProps.getKerberosPrincipal() == null || orcProps.getKerberosPrincipal().isEmpty() || orcProps.getKerberosKeytabFile() == null || orcProps.getKerberosKeytabFile().isEmpty()) {
            sb.append("  Kerberos authentication is not enabled.");
        } else {
            sb.append("  A Kerberos principal and keytab have been provided for authentication.");
        }
        sb.append(System.lineSeparator());

        sb.append("  The ORC event handler will take the following actions with data files at finalization.");
        sb.append(System.lineSeparator());
        // Only none and delete need cases here, because the properties setter throws for every
        // other action and the default is none.
        switch (orcProps.getFinalizeAction()) {
            case ACTION_NONE:
                sb.append("    Generated ORC files will be left in place.");
                break;
            case ACTION_DELETE:
                sb.append("    Generated ORC files will be deleted.");
                break;
        }
        sb.append(System.lineSeparator());


        // The map stays null until at least one valid bloom filter entry has been stored, so null
        // means none were configured.
        if (orcProps.getBloomFilterMap() == null) {
            
            sb.append("  No ORC bloom filters are configured.");
            sb.append(System.lineSeparator());
            
        } else {

            sb.append("  The following ORC bloom filters are configured.");
            sb.append(System.lineSeparator());

            Map<String, String> bloomFilterMap = orcProps.getBloomFilterMap();

            Set<String> keys = bloomFilterMap.keySet();

            for (String key : keys) {
                String value = bloomFilterMap.get(key);
                sb.append("    Source Table [");
                sb.append(key);
                sb.append("]  Bloom filter columns [");
                sb.append(value);
                sb.append("].");
                sb.append(System.lineSeparator());
            }

            double fpp = orcProps.getBloomFilterFpp();
            // The probability is shown only when it lies strictly between 0 and 1. The default of
            // -1 therefore prints nothing.
            if (fpp > 0 && fpp < 1) {
                sb.append("  The bloom filter false positive probablity is set to [");
                sb.append(fpp);
                sb.append("].");
                sb.append(System.lineSeparator());
            }

            if (orcProps.getBloomFilterVersion() != null) {
                sb.append("  The bloom filter version is set to [");
                sb.append(orcProps.getBloomFilterVersion().name());
                sb.append("].");
                sb.append(System.lineSeparator());
            }
            
        }

        sb.append("**** End ORC Event Handler - Configuration Summary ****");
        sb.append(System.lineSeparator());
        logger.info(sb.toString());

        // The writer shares the same properties object, bloom filter map included, and its init
        // status becomes this handler's init result.
        ggOrcWriter = new GGOrcWriter();
        ggOrcWriter.setOrcEventHandlerProperties(orcProps);
        return ggOrcWriter.init();
    }

    /**
     * Converts the upstream data file named by the fw.datafiledir, fw.datafilename and fw.suffix
     * properties into an ORC file. The directory and file name come from the templates. On
     * success, the outgoing state describes the ORC file instead of the source file.
     */
    @Override
    public GGDataSource.Status execute(EventState upStreamState, EventState thisState)
    {
        TableName tn = upStreamState.getTableName();
        Properties properties = upStreamState.getProperties();
        OperationCountInfo oci = upStreamState.getOperationCountInfo();
        String srcdir = properties.getProperty("fw.datafiledir");
        String fileName = properties.getProperty("fw.datafilename");
        String suffix = properties.getProperty("fw.suffix");

        // Any non-empty fw.location means the upstream file is not on the local file system, and
        // the handler cannot read it as a source, so the run abends.
        String location = properties.getProperty("fw.location");
        if (location != null && !location.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("The ORC event handler encountered an exception.  The location of file [");
            sb.append(fileName);
            if (suffix != null) {
                sb.append(suffix);
            }
            sb.append("] in directory [");
            sb.append(srcdir);
            sb.append("] is [");
            sb.append(location);
            sb.append("].  The location must be the local file system.");
            logger.error(sb.toString());
            return GGDataSource.Status.ABEND;
        }

        // Resolved per event from the table name and operation counts, so different tables can
        // land in different directories.
        String orcDir = orcProps.getPathMapper().performMapping(null, null, tn, false, oci);
        String orcFileName;
        // Without a file name template, the ORC file reuses the upstream file name, with the
        // suffix dropped.
        if (orcProps.getFileNameMapper() == null) {
            orcFileName = fileName;
        } else {
            orcFileName = orcProps.getFileNameMapper().performMapping(null, null, tn, false, oci);
        }

        // Full source path built from the upstream directory, name and suffix. For example, dir
        // /d, name t1 and suffix .txt give the file the writer reads.
        String sourceName = FWFileUtils.buildPath(srcdir, fileName, suffix);

        GGDataSource.Status status = ggOrcWriter.generateOrcFile(sourceName, orcDir, orcFileName, tn);
        // On any status other than OK, thisState is left untouched. In that case eh.success is
        // never set, and the failure callback will not delete anything.
        if (status == GGDataSource.Status.OK) {
            // Copying first keeps all upstream properties. The lines after it then overwrite only
            // the entries that must now describe the ORC file.
            thisState.copyEventState(upStreamState);
            Properties outputProperties = thisState.getProperties();
            outputProperties.setProperty("fw.datafiledir", orcDir);
            outputProperties.setProperty("fw.datafilename", orcFileName);
            // The ORC file name was generated without the upstream suffix, so a suffix left in
            // place would make downstream handlers build a wrong path.
            if (suffix != null) {
                outputProperties.remove("fw.suffix");
            }
            // Marker read by the failure callback to decide whether an ORC file exists that needs
            // removing.
            outputProperties.setProperty("eh.success", "true");
            // Downstream handlers learn through this property that the file is in HDFS. This
            // handler's own execute would abend on such a location.
            if (orcProps.getWriteToHDFS()) {
                outputProperties.setProperty("fw.location", "HDFS");
            }
        }
        return status;
    }

    /**
     * Reads the ORC file location from thisState, which execute wrote. A file is removed only
     * under the delete action, and the removal status becomes the callback result. Under the none
     * action it returns OK and leaves the file in place.
     */
    @Override
    public GGDataSource.Status successCallback(EventState upStreamState, EventState thisState)
    {
        GGDataSource.Status status = GGDataSource.Status.OK;

        if (orcProps.getFinalizeAction() == FWFinalizeAction.ACTION_DELETE) {
            Properties properties = thisState.getProperties();
            String orcdir = properties.getProperty("fw.datafiledir");
            String orcFileName = properties.getProperty("fw.datafilename");

            if (logger.isDebugEnabled()) {
                logger.debug("ORC event handler successful finalize action, removing ORC file [" +
                        orcFileName + "] in directory [" + orcdir + "].");
            }

            status = ggOrcWriter.removeFile(orcdir, orcFileName);
        }
        return status;
    }

    /**
     * Cleans up after a failure further down the chain. The file is removed only if execute had
     * produced it, and the result of the removal is ignored.
     */
    @Override
    public void failureCallback(EventState upStreamState, EventState thisState)
    {
        Properties properties = thisState.getProperties();
        if (properties != null) {
            String success = properties.getProperty("eh.success");
            // eh.success is set only after a successful conversion. A failure inside this
            // handler's own execute therefore leaves nothing to delete.
            if (success != null && success.equals("true")) {
                String orcdir = properties.getProperty("fw.datafiledir");
                String orcFileName = properties.getProperty("fw.datafilename");

                logger.warn("ORC event handler failure finalize action, removing ORC file [" +
                        orcFileName + "] in directory [" + orcdir + "].");

                ggOrcWriter.removeFile(orcdir, orcFileName);
            }
        }
    }

    @Override
    public void destroy()
    {

    }

    // Collects per-table bloom filter columns from gg.eventhandler.<name>.bloomFilter.<table> properties.
    private void getBloomFilterConfiguration(DsConfiguration conf)
    {
        Properties props = conf.getProperties();

        // Uses the handler name from configuration. For a handler named orc, the property
        // gg.eventhandler.orc.bloomFilter.DBO.T1=c1 stores column value c1 under key DBO.T1.
        String propPrefix = "gg.eventhandler." + getName() + ".bloomFilter.";

        Set<String> keys = props.stringPropertyNames();

        for (String propName : keys) {
            if (propName.startsWith(propPrefix)) {
                // The key and the value are both trimmed. Entries with an empty key or a blank
                // value are skipped. Two property names that trim to the same key overwrite each
                // other in whatever order the key set yields.
                String key = propName.substring(propPrefix.length());
                key = key.trim();
                if (key.isEmpty()) {
                    continue;
                }

                String value = props.getProperty(propName);
                if (value == null) {
                    continue;
                }
                value = value.trim();
                if (value.isEmpty()) {
                    continue;
                }

                orcProps.setBloomFilterColumns(key, value);
            }
        }
    }

    /**
     * Each setter only stores its value in the shared properties object. Values take effect when
     * init builds the summary and the writer.
     */
    public void setWriteToHDFS(boolean writeToHdfs)
    {
        orcProps.setWriteToHDFS(writeToHdfs);
    }

    public void setPathMappingTemplate(String template)
    {
        orcProps.setPathMappingTemplate(template);
    }

    public void setFileNameMappingTemplate(String template)
    {
        orcProps.setFileNameMappingTemplate(template);
    }

    public void  setBlockPadding(boolean bp)
    {
        orcProps.setBlockPadding(bp);
    }

    public void setBlockSize(long bs)
    {
        orcProps.setBlockSize(bs);
    }

    public void setBufferSize(int bs)
    {
        orcProps.setBufferSize(bs);
    }

    /**
     * Passed on to an enum lookup, which throws IllegalArgumentException for a name that is not an
     * exact constant name, including a difference in case.
     */
    public void setCompressionCodec(String cc)
    {
        orcProps.setCompressionCodec(cc);
    }

    public void setEncodingStrategy(String es)
    {
        orcProps.setEncodingStrategy(es);
    }

    public void setPaddingTolerance(double pt)
    {
        orcProps.setPaddingTolerance(pt);
    }

    public void setRowIndexStride(int ris)
    {
        orcProps.setRowIndexStride(ris);
    }

    public void setStripeSize(long ss)
    {
        orcProps.setStripeSize(ss);
    }

    public void setKerberosPrincipal(String principal)
    {
        orcProps.setKerberosPrincipal(principal);
    }

    public void setKerberosKeytabFile(String keytab)
    {
        orcProps.setKerberosKeytabFile(keytab);
    }

    /**
     * Checked at once. Any action other than none or delete throws a ConfigException from the
     * properties class.
     */
    public void setFinalizeAction(String action)
    {
        orcProps.setFinalizeAction(action);
    }

    public void setBloomFilterFpp(double fpp)
    {
        orcProps.setBloomFilterFpp(fpp);
    }

    public void setBloomFilterVersion(String bfv)
    {
        orcProps.setBloomFilterVersion(bfv);
    }
}
