package oracle.goldengate.handler.filewriter;

import java.io.File;

/**
 * Stand-in for the host adapter's FWFileUtils: builds file paths and creates directories.
 */
public class FWFileUtils
{
    /**
     * Joins the directory and name with the platform separator, then appends the suffix when it
     * is not null.
     */
    public static String buildPath(String dir, String name, String suffix)
    {
        return build(dir, name, suffix, File.separator);
    }

    /**
     * As buildPath, with '/' as the separator.
     */
    public static String buildUnixPath(String dir, String name, String suffix)
    {
        return build(dir, name, suffix, "/");
    }

    private static String build(String dir, String name, String suffix, String separator)
    {
        StringBuilder sb = new StringBuilder(dir);
        if (!dir.endsWith(separator)) {
            sb.append(separator);
        }
        sb.append(name);
        if (suffix != null) {
            sb.append(suffix);
        }
        return sb.toString();
    }

    /**
     * Creates the directory with its parents and answers whether it exists afterwards.
     */
    public static boolean createDirectory(String dir)
    {
        File file = new File(dir);
        file.mkdirs();
        return file.isDirectory();
    }
}
