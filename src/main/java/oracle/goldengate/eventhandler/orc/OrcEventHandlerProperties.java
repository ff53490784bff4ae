/*
 * Holds the settings for ORC file generation, which the event handler and the writer share. Every
 * tuning value starts from a sentinel meaning "unset": null for object types and -1 for numbers.
 * Readers then pass on only the values that were set. The path and file name templates are parsed
 * lazily into mappers on first access and cached. The finalize action is checked when it is set,
 * so the stored value is always none or delete.
 */
package oracle.goldengate.eventhandler.orc;

import java.util.HashMap;
import java.util.Map;

import oracle.goldengate.datasource.mapping.TemplateNameMapper;
import oracle.goldengate.handler.filewriter.FWFinalizeAction;
import oracle.goldengate.util.ConfigException;

import org.apache.orc.CompressionKind;
import org.apache.orc.OrcFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrcEventHandlerProperties
{
    private static final Logger logger = LoggerFactory.getLogger(OrcEventHandlerProperties.class);

    private boolean writeToHDFS = false;

    private String pathMappingTemplate = null;
    private TemplateNameMapper pathMapper = null;

    private String fileNameMappingTemplate = null;
    private TemplateNameMapper fileNameMapper = null;

    /**
     * Boxed types let null mean "not configured", which a primitive cannot express.
     */
    private Boolean blockPadding = null;
    /**
     * -1 marks the unset state, and the handler's summary tests for values greater than -1.
     */
    private long blockSize = -1;
    private int bufferSize = -1;
    /**
     * Compression is off unless a codec name is set.
     */
    private CompressionKind compressionKind = CompressionKind.NONE;
    private OrcFile.EncodingStrategy encodingStrategy = null;
    private Double paddingTolerance = null;
    private int rowIndexStride = -1;
    private long stripeSize = -1;

    private String kerberosPrincipal = null;
    private String kerberosKeytabFile = null;

    private FWFinalizeAction finalizeAction = FWFinalizeAction.ACTION_NONE;

    private Map<String, String> bloomFilterMap = null;
    /**
     * -1 means unset. Only values strictly between 0 and 1 are reported as configured.
     */
    private double bloomFilterFpp = -1;
    private OrcFile.BloomFilterVersion bloomFilterVersion = null;

    public OrcEventHandlerProperties()
    {

    }

    public void setWriteToHDFS(boolean hdfs)
    {
        writeToHDFS = hdfs;
    }

    public boolean getWriteToHDFS()
    {
        return writeToHDFS;
    }

    public void setPathMappingTemplate(String template)
    {
        pathMappingTemplate = template;
    }

    public String getPathMappingTemplate()
    {
        return pathMappingTemplate;
    }

    /**
     * Parses the template once and caches the mapper. Changing the template after the first call
     * has no effect. A missing or empty template throws a ConfigException, so this getter doubles
     * as the required-setting check.
     */
    public TemplateNameMapper getPathMapper()
    {
        if (pathMapper == null) {
            if (pathMappingTemplate == null || pathMappingTemplate.isEmpty()) {
                String err = "Configuration exception in ORC Event Handler.  The mapping template to resolve the path for generated files is not configured.";
                logger.error(err);
                throw new ConfigException(err);
            }
            pathMapper = new TemplateNameMapper();
            pathMapper.parseTemplate(pathMappingTemplate);
        }
        return pathMapper;
    }

    public void setFileNameMappingTemplate(String template)
    {
        fileNameMappingTemplate = template;

    }

    public String getFileNameMappingTemplate()
    {
        return fileNameMappingTemplate;
    }

    /**
     * Unlike the path mapper, a missing or empty template returns null instead of throwing.
     * Callers treat null as "reuse the upstream file name". Like the path mapper, it is cached
     * after the first successful parse.
     */
    public TemplateNameMapper getFileNameMapper()
    {
        if (fileNameMapper == null && fileNameMappingTemplate != null && !fileNameMappingTemplate.isEmpty()) {
            fileNameMapper = new TemplateNameMapper();
            fileNameMapper.parseTemplate(fileNameMappingTemplate);
        }
        return fileNameMapper;
    }

    public void setBlockPadding(boolean bp)
    {
        blockPadding = bp;
    }

    public Boolean getBlockPadding()
    {
        return blockPadding;
    }

    public void setBlockSize(long bs)
    {
        blockSize = bs;
    }

    public long getBlockSize()
    {
        return blockSize;
    }

    public void setBufferSize(int bs)
    {
        bufferSize = bs;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    /**
     * Enum lookup by exact constant name. A null name or an unknown name throws, so a bad codec
     * fails while configuration is being applied.
     */
    public void setCompressionCodec(String cc)
    {
        compressionKind = CompressionKind.valueOf(cc);
    }

    public CompressionKind getCompressionCodec()
    {
        return compressionKind;
    }

    public void setEncodingStrategy(String es)
    {
        encodingStrategy = OrcFile.EncodingStrategy.valueOf(es);
    }

    public OrcFile.EncodingStrategy getEncodingStrategy()
    {
        return encodingStrategy;
    }

    public void setPaddingTolerance(double pt)
    {
        paddingTolerance = pt;
    }

    public Double getPaddingTolerance()
    {
        return paddingTolerance;
    }

    public void setRowIndexStride(int ris)
    {
        rowIndexStride = ris;
    }

    public int getRowIndexStride()
    {
        return rowIndexStride;
    }

    public void setStripeSize(long ss)
    {
        stripeSize = ss;
    }

    public long getStripeSize()
    {
        return stripeSize;
    }

    public void setKerberosPrincipal(String principal)
    {
        kerberosPrincipal = principal;
    }

    public String getKerberosPrincipal()
    {
        return kerberosPrincipal;
    }

    public void setKerberosKeytabFile(String keytab)
    {
        kerberosKeytabFile = keytab;
    }

    public String getKerberosKeytabFile()
    {
        return kerberosKeytabFile;
    }

    /**
     * Each known action is matched through its own compare method. Move, rename and move-rename
     * are recognised but rejected, each with its own message. Anything unrecognised gets a generic
     * ConfigException. For example, "delete" stores the delete action and "move" throws.
     */
    public void setFinalizeAction(String action)
    {
        if (FWFinalizeAction.ACTION_NONE.compareAction(action)) {
            finalizeAction = FWFinalizeAction.ACTION_NONE;
        } else if (FWFinalizeAction.ACTION_DELETE.compareAction(action)) {
            finalizeAction = FWFinalizeAction.ACTION_DELETE;
        } else if (FWFinalizeAction.ACTION_MOVE.compareAction(action)) {
            String err = "The ORC event handler finalize action of [move] is not supported.  Only [none] and [delete] are supported.";
            logger.error(err);
            throw new ConfigException(err);
        } else if (FWFinalizeAction.ACTION_RENAME.compareAction(action)) {
            String err = "The ORC event handler finalize action of [rename] is not supported.  Only [none] and [delete] are supported.";
            logger.error(err);
            throw new ConfigException(err);
        } else if (FWFinalizeAction.ACTION_MOVE_RENAME.compareAction(action)) {
            String err = "The ORC event handler finalize action of [move-rename] is not supported.  Only [none] and [delete] are supported.";
            logger.error(err);
            throw new ConfigException(err);
        } else {
            String err = "The ORC event handler finalize action of [" +
                    action +
                    "] is not valid.  Modify the configuration and restart.";
            logger.error(err);
            throw new ConfigException(err);
        }
    }

    public FWFinalizeAction getFinalizeAction()
    {
        return finalizeAction;
    }

    public void setBloomFilterFpp(double fpp)
    {
        bloomFilterFpp = fpp;
    }

    public double getBloomFilterFpp()
    {
        return bloomFilterFpp;
    }

    public void setBloomFilterVersion(String version)
    {
        bloomFilterVersion = OrcFile.BloomFilterVersion.valueOf(version);
    }

    public OrcFile.BloomFilterVersion getBloomFilterVersion()
    {
        return bloomFilterVersion;
    }

    /**
     * Returns null both when no map exists yet and when the given table has no entry.
     */
    public String getBloomFilterColumns(String fqtn)
    {
        String bloomColumns = null;
        if (bloomFilterMap != null) {
            bloomColumns = bloomFilterMap.get(fqtn);
        }
        return bloomColumns;
    }

    /**
     * Creates the map on first use. A second call for the same table replaces the earlier columns.
     */
    public void setBloomFilterColumns(String fqtn, String columns)
    {
        if (bloomFilterMap == null) {
            bloomFilterMap = new HashMap<>();
        }
        bloomFilterMap.put(fqtn, columns);
    }

    /**
     * Returns the stored map itself, not a copy, or null when no entry was ever added.
     */
    public Map<String, String> getBloomFilterMap()
    {
        return bloomFilterMap;
    }
}
