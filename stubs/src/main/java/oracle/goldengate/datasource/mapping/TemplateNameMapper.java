package oracle.goldengate.datasource.mapping;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

/**
 * Stand-in for the host adapter's TemplateNameMapper: resolves a template of literal text and
 * ${keyword} parts for a table. The keywords are fullyQualifiedTableName, catalogName, schemaName,
 * tableName and currentTimestamp.
 */
public class TemplateNameMapper
{
    private static final Set<String> KEYWORDS = Set.of("fullyQualifiedTableName", "catalogName",
            "schemaName", "tableName", "currentTimestamp");

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss.SSS");

    /**
     * The parts in template order; a keyword part keeps its ${ }, which literal text cannot hold.
     */
    private final List<String> parts = new ArrayList<>();

    /**
     * Splits the template into its parts; an unknown keyword or an unclosed ${ is a
     * ConfigException.
     */
    public void parseTemplate(String template)
    {
        int pos = 0;
        while (pos < template.length()) {
            int start = template.indexOf("${", pos);
            if (start < 0) {
                parts.add(template.substring(pos));
                break;
            }
            if (start > pos) {
                parts.add(template.substring(pos, start));
            }
            int end = template.indexOf('}', start);
            if (end < 0) {
                throw new ConfigException("The template [" + template + "] has an unclosed keyword.");
            }
            String keyword = template.substring(start + 2, end);
            if (!KEYWORDS.contains(keyword)) {
                throw new ConfigException("The template [" + template + "] has the unknown keyword [" + keyword + "].");
            }
            parts.add(template.substring(start, end + 1));
            pos = end + 1;
        }
    }

    public void logState(StringBuilder sb)
    {
        for (String part : parts) {
            sb.append(part.startsWith("${") ? "{keyword " : "{text ");
            sb.append(part);
            sb.append('}');
        }
    }

    /**
     * Resolves the parsed template for the table. The event, operation, flag and counts take no
     * part in the keywords that this stand-in knows.
     */
    public String performMapping(Object event, Object operation, TableName tableName, boolean flag,
            OperationCountInfo counts)
    {
        String fullName = tableName.getOriginalName();
        String[] names = fullName.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            switch (part) {
                case "${fullyQualifiedTableName}":
                    sb.append(fullName);
                    break;
                case "${catalogName}":
                    sb.append(names.length > 2 ? names[0] : "");
                    break;
                case "${schemaName}":
                    sb.append(names.length > 1 ? names[names.length - 2] : "");
                    break;
                case "${tableName}":
                    sb.append(names[names.length - 1]);
                    break;
                case "${currentTimestamp}":
                    sb.append(LocalDateTime.now().format(TIMESTAMP));
                    break;
                default:
                    sb.append(part);
            }
        }
        return sb.toString();
    }
}
