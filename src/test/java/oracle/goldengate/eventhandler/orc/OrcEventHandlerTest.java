/*
 * Drives OrcEventHandler the way a host does: setters first, then init with a DsConfiguration,
 * then execute with an upstream EventState that describes a closed Avro file, then a success or
 * failure callback. The static helpers are shared with the HDFS and Kerberos tests. Each test
 * writes Avro under a per-test temp dir and runs the handler. It then opens the ORC file named by
 * the outgoing state's fw.datafiledir and fw.datafilename with orc-core, and compares the rows as
 * text, the writer settings or the stripe streams.
 */
package oracle.goldengate.eventhandler.orc;

import static oracle.goldengate.datasource.GGDataSource.Status.ABEND;
import static oracle.goldengate.datasource.GGDataSource.Status.OK;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import oracle.goldengate.datasource.DsConfiguration;
import oracle.goldengate.datasource.GGDataSource;
import oracle.goldengate.datasource.eventhandler.EventState;
import oracle.goldengate.datasource.mapping.OperationCountInfo;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.util.ConfigException;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.orc.CompressionKind;
import org.apache.orc.OrcFile;
import org.apache.orc.OrcProto;
import org.apache.orc.Reader;
import org.apache.orc.RecordReader;
import org.apache.orc.StripeInformation;
import org.apache.orc.impl.RecordReaderImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ORC event handler as the host joins it: properties through the setters, init, execute and
 * the callbacks.
 */
public class OrcEventHandlerTest
{
    @TempDir
    File dir;

    static GGDataSource.Status init(OrcEventHandler handler, Properties conf)
    {
        // The name is set before init. The bloom filter test's per-table key
        // gg.eventhandler.orc.bloomFilter.QASOURCE.T1 carries this same "orc".
        handler.setName("orc");
        return handler.init(new DsConfiguration(conf));
    }

    /**
     * The state that the upstream file writer hands on when it closes the Avro data file.
     */
    static EventState upstream(String table, File avro)
    {
        // These three properties locate the Avro file as directory + name + suffix. For example,
        // T1_data.avro gives the name T1_data and the suffix .avro, and the handler reuses that
        // name when no file name template is set.
        Properties props = new Properties();
        props.setProperty("fw.datafiledir", avro.getParent());
        props.setProperty("fw.datafilename", avro.getName().replace(".avro", ""));
        props.setProperty("fw.suffix", ".avro");
        return new EventState(new TableName(table), props, new OperationCountInfo());
    }

    static File writeAvro(File avro, Schema schema, List<GenericRecord> records) throws IOException
    {
        // Closing the writer before returning completes the Avro container, so the handler never
        // reads a partly written file.
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<>(new GenericDatumWriter<>(schema))) {
            writer.create(schema, avro);
            for (GenericRecord record : records) {
                writer.append(record);
            }
        }
        return avro;
    }

    /**
     * Rows of an int id, of few small distinct values, and a string name.
     */
    static File sampleAvro(File avro, int rows) throws IOException
    {
        Schema schema = SchemaBuilder.record("T").fields().requiredInt("id").requiredString("name").endRecord();
        List<GenericRecord> records = new ArrayList<>();
        for (int i = 0; i < rows; i++) {
            GenericRecord record = new GenericData.Record(schema);
            // i*i % 7 lies in 0..6, so ids stay within -3..3 and repeat often; for example i=3
            // gives 9 % 7 - 3 = -1. This holds for the row counts used here, which keep i*i far
            // from int overflow.
            record.put("id", i * i % 7 - 3);
            record.put("name", "n" + i);
            records.add(record);
        }
        return writeAvro(avro, schema, records);
    }

    static Reader reader(Path orc, Configuration conf) throws IOException
    {
        // readerOptions(conf) picks the file system from conf, so the same helper reads both local
        // and cluster files.
        return OrcFile.createReader(orc, OrcFile.readerOptions(conf));
    }

    static Reader reader(File orc) throws IOException
    {
        // The path has no scheme, so it resolves against the default file system of a fresh
        // Configuration.
        return reader(new Path(orc.getAbsolutePath()), new Configuration());
    }

    /**
     * Every row of the ORC file, its columns as orc-core prints them, separated by spaces.
     */
    static List<String> readOrc(Reader reader) throws IOException
    {
        List<String> rows = new ArrayList<>();
        try (RecordReader recordReader = reader.rows()) {
            // createRowBatch holds 1024 rows by default, so larger files take several passes of
            // the loop below.
            VectorizedRowBatch batch = reader.getSchema().createRowBatch();
            // nextBatch refills the same batch and returns false once no rows remain. batch.size
            // is the number of rows filled in this pass, and the last pass can be short.
            while (recordReader.nextBatch(batch)) {
                for (int row = 0; row < batch.size; row++) {
                    StringBuilder sb = new StringBuilder();
                    for (ColumnVector cv : batch.cols) {
                        // The expected strings in the tests show the format used: strings are
                        // quoted, null is printed for nulls, and lists, maps and structs appear in
                        // brackets.
                        cv.stringifyValue(sb, row);
                        sb.append(' ');
                    }
                    // trim removes the space appended after the last column.
                    rows.add(sb.toString().trim());
                }
            }
        }
        return rows;
    }

    OrcEventHandler handler(String out)
    {
        OrcEventHandler handler = new OrcEventHandler();
        // Each out name gets its own tree, for example dir/SPEED/QASOURCE.T1, so two handlers in
        // one test never write over each other's file.
        handler.setPathMappingTemplate(dir + "/" + out + "/${fullyQualifiedTableName}");
        return handler;
    }

    static EventState execute(OrcEventHandler handler, EventState upStreamState)
    {
        // A new EventState has no properties. Callers need the ones execute fills, so anything
        // other than OK fails the test here.
        EventState thisState = new EventState();
        assertEquals(OK, handler.execute(upStreamState, thisState));
        return thisState;
    }

    static File orcFile(EventState state)
    {
        // No suffix is appended; the conversion test asserts that fw.suffix is absent from the
        // outgoing state.
        return new File(state.getProperties().getProperty("fw.datafiledir"), state.getProperties().getProperty("fw.datafilename"));
    }

    @Test
    void convertsAvroDataFileToOrc() throws Exception
    {
        Schema schema = SchemaBuilder.record("T1").fields()
                .requiredInt("id").requiredLong("amount").requiredFloat("price").requiredDouble("rate")
                .requiredBoolean("flag").requiredString("name").optionalString("note").requiredBytes("data")
                .name("tags").type().array().items().stringType().noDefault()
                .name("attrs").type().map().values().longType().noDefault()
                .name("addr").type().optional().record("ADDR").fields()
                .requiredString("city").requiredInt("zip").endRecord()
                .endRecord();
        // optional() builds the union [null, ADDR], so index 1 is the record schema needed to
        // build addr values.
        Schema addrSchema = schema.getField("addr").schema().getTypes().get(1);
        List<GenericRecord> records = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        // Past one 1024-row batch, so that rows, arrays and maps cross the batch boundary.
        for (int i = 0; i < 1100; i++) {
            GenericRecord record = new GenericData.Record(schema);
            record.put("id", i);
            // From i=1 upward this exceeds the int range, so any truncation to 32 bits would show
            // in the output.
            record.put("amount", i * 10000000000L);
            record.put("price", i + 0.5f);
            record.put("rate", i / 4.0);
            record.put("flag", i % 2 == 0);
            record.put("name", "n" + i);
            record.put("note", i % 3 == 0 ? null : "note" + i);
            record.put("data", ByteBuffer.wrap(("b" + i).getBytes()));
            List<String> tags = new ArrayList<>();
            // i % 3 gives 0, 1 or 2 tags, so every third row has an empty list.
            for (int t = 0; t < i % 3; t++) {
                tags.add("t" + i + "_" + t);
            }
            record.put("tags", tags);
            // Every fifth row has an empty map, which prints as [].
            record.put("attrs", i % 5 == 0 ? Map.of() : Map.of("k" + i, (long) i));
            GenericRecord addr = null;
            if (i % 2 == 0) {
                addr = new GenericData.Record(addrSchema);
                addr.put("city", "c" + i);
                addr.put("zip", i);
            }
            record.put("addr", addr);
            records.add(record);
            // Booleans print as 1 or 0, hence (i + 1) % 2, and the float i + 0.5 prints as the
            // double. For example, i=2 gives: 2 20000000000 2.5 0.5 1 "n2" "note2" "b2" ["t2_0",
            // "t2_1"] [{"key": "k2", "value": 2}] ["c2", 2].
            expected.add(i + " " + i * 10000000000L + " " + (i + 0.5) + " " + i / 4.0 + " " + (i + 1) % 2
                    + " \"n" + i + "\" " + (i % 3 == 0 ? "null" : "\"note" + i + "\"") + " \"b" + i + "\" "
                    + (tags.isEmpty() ? "[]" : "[\"" + String.join("\", \"", tags) + "\"]") + " "
                    + (i % 5 == 0 ? "[]" : "[{\"key\": \"k" + i + "\", \"value\": " + i + "}]") + " "
                    + (i % 2 == 0 ? "[\"c" + i + "\", " + i + "]" : "null"));
        }
        OrcEventHandler handler = handler("out");
        // ${tableName} takes the last part of QASOURCE.T1, so the file is named T1.orc.
        handler.setFileNameMappingTemplate("${tableName}.orc");
        assertEquals(OK, init(handler, new Properties()));
        EventState upStreamState = upstream("QASOURCE.T1", writeAvro(new File(dir, "T1_data.avro"), schema, records));
        EventState thisState = execute(handler, upStreamState);
        // The file is read after this call, so the default finalize action has to leave it in
        // place.
        assertEquals(OK, handler.successCallback(upStreamState, thisState));

        Properties out = thisState.getProperties();
        assertEquals(dir + "/out/QASOURCE.T1", out.getProperty("fw.datafiledir"));
        assertEquals("T1.orc", out.getProperty("fw.datafilename"));
        assertNull(out.getProperty("fw.suffix"));
        // Both properties are absent: the name is complete without a suffix, and a local write
        // sets no location.
        assertNull(out.getProperty("fw.location"));
        // failureCallbackRemovesOnlyAFileThatExecuteMade shows that this flag decides whether a
        // failure callback deletes the file.
        assertEquals("true", out.getProperty("eh.success"));
        try (Reader reader = reader(orcFile(thisState))) {
            assertEquals(expected, readOrc(reader));
        }
    }

    @Test
    void executeRefusesARemoteDataFileAndReusesTheUpstreamName() throws Exception
    {
        OrcEventHandler handler = handler("out");
        assertEquals(OK, init(handler, new Properties()));
        EventState upStreamState = upstream("QASOURCE.T1", sampleAvro(new File(dir, "T1_data.avro"), 3));

        // This marks the upstream file as remote. execute must abend, leave the state without
        // properties and create no output directory.
        upStreamState.getProperties().setProperty("fw.location", "HDFS");
        EventState thisState = new EventState();
        assertEquals(ABEND, handler.execute(upStreamState, thisState));
        assertNull(thisState.getProperties());
        assertFalse(new File(dir, "out").exists());

        upStreamState.getProperties().remove("fw.location");
        File orc = orcFile(execute(handler, upStreamState));
        // With no file name template, the upstream name T1_data is kept and its .avro suffix is
        // dropped.
        assertEquals(new File(dir, "out/QASOURCE.T1/T1_data"), orc);
        assertTrue(orc.isFile());
    }

    @Test
    void enumSymbolsAreWrittenAsStrings() throws Exception
    {
        // The same enum type is used by a required field and by an optional one.
        Schema color = SchemaBuilder.enumeration("COLOR").symbols("RED", "GREEN");
        Schema schema = SchemaBuilder.record("T1").fields()
                .name("color").type(color).noDefault()
                .name("shade").type().optional().type(color)
                .endRecord();
        List<GenericRecord> records = new ArrayList<>();
        for (String[] symbols : new String[][] {{"RED", "GREEN"}, {"GREEN", null}}) {
            GenericRecord record = new GenericData.Record(schema);
            record.put("color", new GenericData.EnumSymbol(color, symbols[0]));
            record.put("shade", symbols[1] == null ? null : new GenericData.EnumSymbol(color, symbols[1]));
            records.add(record);
        }
        OrcEventHandler handler = handler("out");
        assertEquals(OK, init(handler, new Properties()));
        File orc = orcFile(execute(handler, upstream("QASOURCE.T1", writeAvro(new File(dir, "T1.avro"), schema, records))));
        try (Reader reader = reader(orc)) {
            // Enum symbols come back as quoted strings, and the missing optional symbol comes back
            // as null.
            assertEquals(List.of("\"RED\" \"GREEN\"", "\"GREEN\" null"), readOrc(reader));
        }
    }

    @Test
    void initRefusesAMissingPathTemplateAndUnsupportedFinalizeActions()
    {
        // A missing path template is thrown as a ConfigException from init rather than answered
        // with ABEND.
        assertThrows(ConfigException.class, () -> init(new OrcEventHandler(), new Properties()));
        for (String action : new String[] {"move", "rename", "move-rename", "copy"}) {
            // These actions are refused by the setter itself, before init runs.
            assertThrows(ConfigException.class, () -> new OrcEventHandler().setFinalizeAction(action));
        }
    }

    @Test
    void writerOptionsReachTheOrcFile() throws Exception
    {
        OrcEventHandler handler = handler("out");
        handler.setCompressionCodec("ZLIB");
        handler.setBufferSize(8192);
        handler.setRowIndexStride(5000);
        assertEquals(OK, init(handler, new Properties()));
        File orc = orcFile(execute(handler, upstream("QASOURCE.T1", sampleAvro(new File(dir, "T1.avro"), 10))));
        try (Reader reader = reader(orc)) {
            assertEquals(CompressionKind.ZLIB, reader.getCompressionKind());
            assertEquals(8192, reader.getCompressionSize());
            assertEquals(5000, reader.getRowIndexStride());
        }
        // An unknown codec name fails at the setter, not later at init or execute.
        assertThrows(IllegalArgumentException.class, () -> handler.setCompressionCodec("FAST"));
    }

    @Test
    void encodingStrategyReachesTheWriter() throws Exception
    {
        // One Avro file of 10000 rows feeds both runs, so only the strategy differs between the
        // two output files.
        File avro = sampleAvro(new File(dir, "T1.avro"), 10000);
        long[] lengths = new long[2];
        String[] strategies = {"SPEED", "COMPRESSION"};
        for (int i = 0; i < 2; i++) {
            OrcEventHandler handler = handler(strategies[i]);
            handler.setEncodingStrategy(strategies[i]);
            assertEquals(OK, init(handler, new Properties()));
            // handler(strategies[i]) writes each run under its own directory, so the two lengths
            // come from different files.
            lengths[i] = orcFile(execute(handler, upstream("QASOURCE.T1", avro))).length();
        }
        // SPEED packs integers at aligned bit widths, so its file is the larger one.
        assertTrue(lengths[1] < lengths[0], lengths[1] + " < " + lengths[0]);
    }

    @Test
    void bloomFiltersOnlyForTheConfiguredTable() throws Exception
    {
        OrcEventHandler handler = handler("out");
        handler.setBloomFilterFpp(0.01);
        handler.setBloomFilterVersion("UTF8");
        Properties conf = new Properties();
        // Only QASOURCE.T1 gets a bloom filter, and only on its name column.
        conf.setProperty("gg.eventhandler.orc.bloomFilter.QASOURCE.T1", "name");
        assertEquals(OK, init(handler, conf));
        // The same Avro file is sent under two table names; only the table name in the upstream
        // state differs.
        File avro = sampleAvro(new File(dir, "T.avro"), 10);
        // Column 0 is the row struct, 1 the id, 2 the name.
        assertEquals(Set.of(2), bloomFilterColumns(orcFile(execute(handler, upstream("QASOURCE.T1", avro)))));
        // QASOURCE.T2 has no bloomFilter key, so none of its stripes has a bloom filter stream.
        assertEquals(Set.of(), bloomFilterColumns(orcFile(execute(handler, upstream("QASOURCE.T2", avro)))));
    }

    static Set<Integer> bloomFilterColumns(File orc) throws IOException
    {
        Set<Integer> columns = new HashSet<>();
        // The cast gives access to readStripeFooter; try-with-resources closes the record reader
        // before the file reader.
        try (Reader reader = reader(orc); RecordReaderImpl rows = (RecordReaderImpl) reader.rows()) {
            for (StripeInformation stripe : reader.getStripes()) {
                for (OrcProto.Stream stream : rows.readStripeFooter(stripe).getStreamsList()) {
                    // Only the UTF8 kind is counted, to match setBloomFilterVersion("UTF8") in the
                    // test above.
                    if (stream.getKind() == OrcProto.Stream.Kind.BLOOM_FILTER_UTF8) {
                        columns.add(stream.getColumn());
                    }
                }
            }
        }
        return columns;
    }

    @Test
    void successCallbackDeletesTheOrcFileOrKeepsIt() throws Exception
    {
        File avro = sampleAvro(new File(dir, "T1.avro"), 3);
        for (String action : new String[] {"none", "delete"}) {
            OrcEventHandler handler = handler(action);
            handler.setFinalizeAction(action);
            assertEquals(OK, init(handler, new Properties()));
            EventState upStreamState = upstream("QASOURCE.T1", avro);
            EventState thisState = execute(handler, upStreamState);
            assertTrue(orcFile(thisState).isFile());
            assertEquals(OK, handler.successCallback(upStreamState, thisState));
            // The message names the action, so a failure shows which pass of the loop broke.
            assertEquals(action.equals("none"), orcFile(thisState).exists(), action);
        }
    }

    @Test
    void failureCallbackRemovesOnlyAFileThatExecuteMade() throws Exception
    {
        OrcEventHandler handler = handler("out");
        assertEquals(OK, init(handler, new Properties()));
        EventState upStreamState = upstream("QASOURCE.T1", sampleAvro(new File(dir, "T1.avro"), 3));
        // A state without properties, before any execute, must pass without an exception.
        handler.failureCallback(upStreamState, new EventState());

        EventState thisState = execute(handler, upStreamState);
        File orc = orcFile(thisState);
        // Without eh.success, the callback must leave the ORC file alone.
        thisState.getProperties().remove("eh.success");
        handler.failureCallback(upStreamState, thisState);
        assertTrue(orc.isFile());

        thisState.getProperties().setProperty("eh.success", "true");
        // With eh.success set to true, the same call deletes the file that execute wrote.
        handler.failureCallback(upStreamState, thisState);
        assertFalse(orc.exists());
    }
}
