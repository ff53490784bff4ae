/*
 * Converts an Avro container file into an ORC file on the local file system or HDFS, using a
 * Hadoop configuration and an optional Kerberos keytab login. setOrcEventHandlerProperties must be
 * called before init, and init must run before generateOrcFile or removeFile, because init builds
 * the Configuration those methods read. generateOrcFile reads the Avro schema, maps it to an ORC
 * TypeDescription, opens a writer through instantiateOrcWriter, then fills a VectorizedRowBatch
 * record by record through put and its type-specific helpers, flushing whenever the batch is full.
 * Nested records, arrays and maps recurse through put, and arrays and maps append into shared
 * child vectors tracked by offsets and lengths.
 */
package oracle.goldengate.eventhandler.orc;

import java.io.FileInputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import oracle.goldengate.datasource.GGDataSource.Status;
import oracle.goldengate.datasource.meta.TableName;
import oracle.goldengate.handler.filewriter.FWFileUtils;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.util.Utf8;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.exec.vector.BytesColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.ColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.DoubleColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.ListColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.LongColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.MapColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.StructColumnVector;
import org.apache.hadoop.hive.ql.exec.vector.VectorizedRowBatch;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.orc.OrcFile;
import org.apache.orc.TypeDescription;
import org.apache.orc.Writer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GGOrcWriter { 
	private final static Logger logger = LoggerFactory.getLogger(GGOrcWriter.class);

    /**
     * Read by every public method; if it is still null when init runs, the resulting exception is
     * caught there and init returns ABEND.
     */
    private OrcEventHandlerProperties orcProps;
    /**
     * Created in init and shared by the writer options, the FileSystem lookups and removeFile, so
     * the scheme chosen in init decides where files are written and deleted.
     */
    private Configuration configuration;
    private volatile UserGroupInformation ugi;

    public void setOrcEventHandlerProperties(OrcEventHandlerProperties props) {
    	this.orcProps = props;
    }
    
    public Status init() {
    	Status status = Status.OK;
    	try {
    		// Instantiate an instance of Hadoop configuration
    		this.configuration = new Configuration();
    		
    		// Comes from a core-site.xml on the classpath if one is present, otherwise from the
    		// Hadoop default.
    		String fs = this.configuration.get("fs.defaultFS");
    		URI uri = new URI(fs);
    		String scheme = uri.getScheme();
    		
    		if(this.orcProps.getWriteToHDFS()) {
    			// User configured the ORC event handler to write directly to HDFS
    			if(!scheme.equals("hdfs")) {
    				// When HDFS output is requested, a local file scheme is a hard configuration
    				// error, while any other non-hdfs scheme only logs a warning and
    				// initialization continues.
    				if (scheme.equals("file")) {
						throw new ConfigException(new StringBuilder()
								.append("The ORC event handler is configured to write directly to HDFS.  However, the ")
								.append("scheme in the configuration is [").append(scheme).append("]").append(" and not ")
								.append("[hdfs].  Ensure the directory containing the core-site.xml file is included ")
								.append("in the gg.classpath and restart.").toString());
					} else {
						logger.warn(new StringBuilder()
							.append("The ORC event handler is configured to write to HDFS, however the scheme is set to [")
							.append(scheme).append("].").toString());
					}
    			}
    			
    		} else {
    			// User configured to write to local file system
    			if(!scheme.equals("file")) {
    				logger.warn(new StringBuilder().append("The default configured scheme is [").append(scheme).append("] but ").
    						   append("the ORC event handler is configured to write to the local file system.  Setting the ").
    						   append("scheme back to [file].").toString());
    				
    				// Only this Configuration instance is changed, so later FileSystem.get calls
    				// resolve to the local file system.
    				this.configuration.set("fs.defaultFS", "file:///");
    			} 
    		}
    		
    		// Set the configuration
    		UserGroupInformation.setConfiguration(this.configuration);
    		
    		// Login is attempted only when both the principal and the keytab are configured;
    		// otherwise the current process user is used as is.
    		if ((this.orcProps.getKerberosPrincipal() != null) && (this.orcProps.getKerberosKeytabFile() != null))
			{
				logger.info(new StringBuilder()
					.append("Orc Writer attempting Kerberos login using principal [")
					.append(this.orcProps.getKerberosPrincipal()).append("] and keytab file [")
					.append(this.orcProps.getKerberosKeytabFile()).append("].").toString());
				
				UserGroupInformation.loginUserFromKeytab(this.orcProps.getKerberosPrincipal(), this.orcProps.getKerberosKeytabFile());

				// Verify that the login is Keytab based.
				if (!UserGroupInformation.isLoginKeytabBased()) {
					logger.error("ORC writer Kerberos authentication may fail. Kerberos login is not based on keytab.");

					// The failure is recorded but not thrown, so the user is still captured and
					// the configuration logged before ABEND is returned.
					status = Status.ABEND;
				}
			}
    		
    		// Read after any keytab login, so it reflects the logged-in principal when login
    		// succeeded.
    		this.ugi = UserGroupInformation.getCurrentUser();
    		
    		logConfiguration();
    		
    	} catch (Exception e) {
    		logger.error("Initialization of the ORC writer failed.", e);
    		status = Status.ABEND;
    	}
    	
    	return status;
    }

	/**
	 * Writes every key and value of the configuration, one per line, as a single info message.
	 */
	private void logConfiguration() {
    	
    	StringBuilder sb = new StringBuilder();
    	sb.append("ORC configuration...");
    	sb.append(System.lineSeparator());
    	
    	for (Map.Entry<String, String> entry : this.configuration) {
    		sb.append("  Key: [");
    		sb.append(entry.getKey());
    		sb.append("] Value: [");
    		sb.append(entry.getValue());
    		sb.append("].");
    		sb.append(System.lineSeparator());
    	}
    	
    	logger.info(sb.toString());
	}

	/**
	 * Never throws; every failure is logged and reported as ABEND. The table name is used only to
	 * look up bloom filter columns for the writer.
	 */
	public Status generateOrcFile(String sourceFile, String targetDir, String targetFileName, TableName tn) {
		Status status = Status.OK;
		FileInputStream fis = null;
		Writer writer = null;
		
    	try {
    		fis = new FileInputStream(sourceFile);
    		
    		DatumReader<GenericRecord> reader = new GenericDatumReader<GenericRecord>();
    		// The container header supplies the writer schema, so no schema has to be passed in; a
    		// file that is not an Avro container fails here.
    		DataFileStream<GenericRecord> dataFileReader = new DataFileStream<GenericRecord>(fis, reader);
    		
    		Schema schema = dataFileReader.getSchema();
    		
    		// The top-level schema is expected to be a record, so the ORC struct columns line up
    		// with batch.cols by field position.
    		TypeDescription td = resolveOrcTypeDescription(schema);
    		
    		writer = instantiateOrcWriter(targetDir, targetFileName, td, tn);
    		
			// The batch has the library's default capacity; at 1024 rows, 2500 records give two
			// full batches flushed inside the loop and 452 rows flushed after it.
			VectorizedRowBatch batch = td.createRowBatch();
    		
    		while (dataFileReader.hasNext()) {
				GenericRecord gr = dataFileReader.next();
				
				for (Field field : schema.getFields()) {
					// The same position indexes both the record value and the batch column, which
					// holds because struct fields are added in schema order.
					int index = field.pos();
					
					ColumnVector cv = batch.cols[index];
					Object obj = gr.get(index);
					
					// The batch size is the row index for the row being filled, and every nested
					// helper writes at this index or at child offsets derived from it.
					put(batch.size, obj, field.schema(), cv);
				}
				
				batch.size++;
				
				if (batch.getMaxSize() == batch.size) {
					writer.addRowBatch(batch);
					// Reset returns the size to zero and clears the column vectors, including list
					// and map child counts, so offsets in putArray and putMap restart for the next
					// batch.
					batch.reset();
				}
    		}
    		
    		// An input with no records adds no batch, but the writer is still closed and produces
    		// an ORC file holding only the schema.
    		if (batch.size > 0) {
    			writer.addRowBatch(batch);
    			batch.reset();
	        }
    		
    		writer.close();
    		// Closing the Avro stream also closes the underlying input stream.
    		dataFileReader.close();
    		
    	} catch (Exception e) {
    		logger.error(new StringBuilder().append("Failed to write ORC file [").append(targetFileName)
    			.append("] to directory [").append(targetDir).append("].").toString(), e);
    		
    		status = Status.ABEND;
    		
    		// A failure part way skips the closes above; the Avro input and the ORC writer are
    		// released here.
    		try {
    			// Close failures are swallowed so that the ABEND status from the original error is
    			// the one returned.
    			if (fis != null) {
    				fis.close();
    			}
    			if (writer != null) {
    				writer.close();
    			}
    		} catch (Exception ce) {
    		}
    	}
    	
		return status;
	}

	/**
	 * Builds the target path, a Unix-style path for HDFS or a local path after creating the
	 * directory, and configures writer options from the properties. Every failure is rethrown as a
	 * GGException, which generateOrcFile turns into ABEND.
	 */
	private Writer instantiateOrcWriter(String targetDir, String targetFileName, TypeDescription td, TableName tn) {
		Writer writer = null;
		
		try {
			String target;
			if (this.orcProps.getWriteToHDFS()) {
				target = FWFileUtils.buildUnixPath(targetDir, targetFileName, null);
			} else {
				if (!FWFileUtils.createDirectory(targetDir)) {
					String err = new StringBuilder()
						.append("The ORC event handler failed to create directory [").append(targetDir)
						.append("] on the local file system.").toString();
					
					logger.error(err);
					
					throw new GGException(err);
				}
				
				target = FWFileUtils.buildPath(targetDir, targetFileName, null);
			}
			
			// Resolves to the file system named by fs.defaultFS as set in init, so local output
			// uses the local file system even if core-site.xml pointed elsewhere.
			FileSystem fs = FileSystem.get(this.configuration);
			Path path = new Path(target);
			
			OrcFile.WriterOptions opts = OrcFile.writerOptions(this.configuration);
			opts.fileSystem(fs);
			
			// For each option, null or a negative value means unset and leaves the ORC library
			// default in place.
			if (this.orcProps.getBlockPadding() != null) {
				opts.blockPadding(this.orcProps.getBlockPadding());
			}
			
			if (this.orcProps.getBlockSize() > -1) {
				opts.blockSize(this.orcProps.getBlockSize());
			}
			
			if (this.orcProps.getBufferSize() > -1) {
				opts.bufferSize(this.orcProps.getBufferSize());
			}
			
			if (this.orcProps.getCompressionCodec() != null) {
				opts.compress(this.orcProps.getCompressionCodec());
			}
			
			if (this.orcProps.getEncodingStrategy() != null) {
				opts.encodingStrategy(this.orcProps.getEncodingStrategy());
			}
			
			if (this.orcProps.getPaddingTolerance() != null) {
				opts.paddingTolerance(this.orcProps.getPaddingTolerance());
			}
			
			if (this.orcProps.getRowIndexStride() > -1) {
				opts.rowIndexStride(this.orcProps.getRowIndexStride());
			}
			
			if (this.orcProps.getStripeSize() > -1) {
				opts.stripeSize(this.orcProps.getStripeSize());
			}
			
			// Set the ORC schema
			opts.setSchema(td);
			
			// Check if the bloomFilterColumns mapping is configured
			// If so, resolve the configured mapping for the specified table
			String bloomFilterColumns = this.orcProps.getBloomFilterColumns(tn.getOriginalName());
			
			// Bloom filters are configured per table, keyed by the table's original name; with no
			// mapping for the table, no bloom filter settings are applied.
			if (bloomFilterColumns != null) {
				logger.info(new StringBuilder()
						.append("Setting bloom filter columns [").append(bloomFilterColumns).append("].").toString());
				
				opts.bloomFilterColumns(bloomFilterColumns);
				double fpp = this.orcProps.getBloomFilterFpp();
				
				// Only values strictly between 0 and 1 are applied; for example 0 or 1.0 is
				// ignored and the library default false positive rate stays.
				if ((fpp > 0) && (fpp < 1)) {
					opts.bloomFilterFpp(fpp);
				}
				
				if (this.orcProps.getBloomFilterVersion() != null) {
					opts.bloomFilterVersion(this.orcProps.getBloomFilterVersion());
				}
			}
			
			// Instantiate an ORC writer object, retrying up to 3 times
			
			boolean success = false;
			int retries = 0;
			
			// One first attempt plus up to three retries, with no delay between them: retries goes
			// 0, 1, 2, 3, and a fourth failure finds retries at 3 and rethrows.
			while(!success) {
				try {
					
					writer = OrcFile.createWriter(path, opts);
					success = true;
					
				} catch (Exception ex) {
					logger.error("ORC event handler failed to create ORC writer.", ex);
					
					if (retries < 3) {
						retries++;
						
						logger.info(new StringBuilder().append("Executing ORC writer create retry number [").append(retries).
								   append("].").toString());
						
					} else {
						logger.error("ORC writer create retries exhausted.");
						// The rethrown exception reaches the outer catch, where it is logged again
						// and wrapped in a GGException.
						throw ex;
					}
				}
			}
			
		} catch (Exception e) {
			logger.error("ORC event handler failed to create ORC writer.", e);
			throw new GGException("ORC event handler failed to create ORC writer.", e);
		}
		
		return writer;
	}
    
    /**
     * Recursively maps an Avro schema to an ORC type; FIXED and NULL map to null. For a union the
     * last non-null branch wins, so ["null","string"] becomes a string column.
     */
    private TypeDescription resolveOrcTypeDescription(Schema schema) {
    	TypeDescription returnTd = null;
    	
    	switch(schema.getType()) {
    	case RECORD:
    		// Gets the fields
    		returnTd = TypeDescription.createStruct();
    		
    		for (Field field : schema.getFields()) {
    			returnTd.addField(field.name(), resolveOrcTypeDescription(field.schema()));
        	}
    			
    		break;
    	// Enums become string columns, matching put, which writes the enum symbol text.
    	case ENUM:
    		returnTd = TypeDescription.createString();
    		break;
    	case ARRAY:
    		TypeDescription arrayElementTd = resolveOrcTypeDescription(schema.getElementType());
    		returnTd = TypeDescription.createList(arrayElementTd);
    		break;
    	case MAP:
    		TypeDescription valueTd = resolveOrcTypeDescription(schema.getValueType());
    		// Avro map keys are always strings, so the ORC key type is fixed to string and only
    		// the value type is resolved.
    		returnTd = TypeDescription.createMap(TypeDescription.createString(), valueTd);
    		break;
    	case UNION:
    		for(Schema unionSchema : schema.getTypes()) {
    			if(unionSchema.getType() != Schema.Type.NULL) {
    				returnTd = resolveOrcTypeDescription(unionSchema);
    			}
    		}
			break;
    	case FIXED:
    		break;
    	case STRING:
    		returnTd = TypeDescription.createString();
    		break;
    	case BYTES:
    		returnTd = TypeDescription.createBinary();
    		break;
    	case INT:
    		returnTd = TypeDescription.createInt();
    		break;
    	case LONG:
    		returnTd = TypeDescription.createLong();
    		break;
    	case FLOAT:
    		returnTd = TypeDescription.createFloat();
    		break;
    	case DOUBLE:
    		returnTd = TypeDescription.createDouble();
    		break;
    	case BOOLEAN:
    		returnTd = TypeDescription.createBoolean();
    		break;
    	case NULL:
    		break;
    	}
    	
    	return returnTd;
    }
	
	/**
	 * Dispatches on the Avro type in the same way as resolveOrcTypeDescription, so each cast here
	 * matches the vector created for that type. FIXED and NULL values are not written.
	 */
	private void put(int rowindex, Object obj, Schema schema, ColumnVector cv) {
	    switch(schema.getType()) {
    	case RECORD:
    		putRecord(rowindex, obj, schema, (StructColumnVector) cv);
    		break;
    	case ENUM:
    		// The generic reader gives an enum as a GenericData.EnumSymbol; its symbol is the string value.
    		putString(rowindex, (obj == null) ? null : obj.toString(), schema, cv);
    		break;
    	case ARRAY:
    		putArray(rowindex, obj, schema, (ListColumnVector) cv);
    		break;
    	case MAP:
    		putMap(rowindex, obj, schema, (MapColumnVector) cv);
    		break;
    	// For a nullable union such as ["null","long"], the single non-null branch receives the
    	// value, and a null value is marked null by that branch's helper.
    	case UNION:
    		for(Schema unionSchema : schema.getTypes()) {
    			if(unionSchema.getType() != Schema.Type.NULL) {
    				put(rowindex, obj, unionSchema, cv);
    			}
    		}
			break;
    	case FIXED:
    		break;
    	case STRING:
    		putString(rowindex, obj, schema, cv);
    		break;
    	case BYTES:
    		putBytes(rowindex, obj, schema, cv);
    		break;
    	case INT:
    		putInteger(rowindex, obj, schema, cv);
    		break;
    	case LONG:
    		putLong(rowindex, obj, schema, cv);
    		break;
    	case FLOAT:
    		putFloat(rowindex, obj, schema, cv);
    		break;
    	case DOUBLE:
    		putDouble(rowindex, obj, schema, cv);
    		break;
    	case BOOLEAN:
    		putBoolean(rowindex, obj, schema, cv);
    		break;
    	case NULL:
    		break;
    	}
	}
	
	/**
	 * Nested fields use the parent's row index; a null record marks only the struct slot as null
	 * and leaves its child vectors untouched.
	 */
	private void putRecord(int rowindex, Object obj, Schema schema, StructColumnVector scv) {

		if(obj != null) {
			GenericRecord ngr = (GenericRecord) obj;
			
    		for(Schema.Field field : schema.getFields()) {
    			int colIndex = field.pos();
    			
    			Object structObj = ngr.get(colIndex);
    			ColumnVector cv = scv.fields[colIndex];
    			
    			put(rowindex, structObj, field.schema(), cv);
        	}
		} else {
			scv.noNulls = false;
			scv.isNull[rowindex] = true;
		}
	}
	
	/**
	 * Appends one list entry per call, starting at the end of the previous entry in this batch; if
	 * the previous entry had offset 3 and length 2, this one starts at child index 5.
	 */
	private void putArray(int rowindex, Object obj, Schema schema, ListColumnVector listcv) {
		
		ColumnVector childColumnVector = listcv.child;
		Schema elementSchema = schema.getElementType();
		
		int offset = 0;
		if(listcv.childCount > 0) {
			offset = (int)(listcv.offsets[listcv.childCount - 1] + listcv.lengths[listcv.childCount - 1]);
		}
		
		int length = 0;
		
		if(obj != null) {
			List<Object> array = (List<Object>) obj;
			// Passing true preserves the elements already written, so earlier lists survive when
			// the child vector grows.
			childColumnVector.ensureSize(offset + array.size(), true);
			
			for(Object arrayObj : array) {
				put((length + offset), arrayObj, elementSchema, childColumnVector);
				length++;
			}
		} else {
			listcv.noNulls = false;
			listcv.isNull[rowindex] = true;
		}
		
		// A null array still records length 0 at the current offset, so the next entry's start
		// offset is computed correctly.
		listcv.lengths[listcv.childCount] = length;
		listcv.offsets[listcv.childCount] = offset;
		listcv.childCount++;
	}
	
	/**
	 * Follows the same offset scheme as putArray, writing each key and its value at the same child
	 * index in the keys and values vectors.
	 */
	private void putMap(int rowindex, Object obj, Schema schema, MapColumnVector mapcv) {

		ColumnVector keysColumnVector = mapcv.keys;
		ColumnVector valuesColumnVector = mapcv.values;
		
		// Keys are written through the string path, so the Utf8 keys from the generic reader are
		// handled by putString.
		Schema keyType = Schema.create(Type.STRING);
		Schema valueType = schema.getValueType();
		
		int length = 0;
		
		int offset = 0;
		if(mapcv.childCount > 0) {
			offset = (int)(mapcv.offsets[mapcv.childCount - 1] + mapcv.lengths[mapcv.childCount - 1]);
		}
		
		if(obj != null) {
			Map objMap = (Map) obj;
			keysColumnVector.ensureSize(offset + objMap.size(), true);
			valuesColumnVector.ensureSize(offset + objMap.size(), true);
			
			for(Object key : objMap.keySet()) {
				Object value = objMap.get(key);
				
				put((length + offset), key, keyType, keysColumnVector);
				put((length + offset), value, valueType, valuesColumnVector);
				length++;
			}
		} else {
			mapcv.noNulls = false;
			mapcv.isNull[rowindex] = true;
		}
		
		mapcv.lengths[mapcv.childCount] = length;
		mapcv.offsets[mapcv.childCount] = offset;
		mapcv.childCount++;
	}

	/**
	 * ORC booleans live in a LongColumnVector and are stored as 1 for true and 0 for false.
	 */
	private void putBoolean(int rowindex, Object obj, Schema schema, ColumnVector cv) {
		if (obj == null) {
			cv.noNulls = false;
			cv.isNull[rowindex] = true;
		} else {
			LongColumnVector lcv = (LongColumnVector) cv;
			Boolean b = (Boolean)obj;
			
			if (b) {
				lcv.vector[rowindex] = 1;
			} else {
				lcv.vector[rowindex] = 0;
			}
		}
	}

	private void putDouble(int rowindex, Object obj, Schema schema, ColumnVector cv) {
		if (obj == null) {
			cv.noNulls = false;
			cv.isNull[rowindex] = true;
		} else {
			Double d = (Double)obj;
		
			DoubleColumnVector dcv = (DoubleColumnVector) cv;
			dcv.vector[rowindex] = d.doubleValue();
		}
	}

	/**
	 * ORC float columns use a DoubleColumnVector, so the float is widened to double.
	 */
	private void putFloat(int rowindex, Object obj, Schema schema, ColumnVector cv) {
		if (obj == null) {
			cv.noNulls = false;
			cv.isNull[rowindex] = true;
		} else {
			Float f = (Float)obj;
			DoubleColumnVector dcv = (DoubleColumnVector) cv;
			dcv.vector[rowindex] = f.doubleValue();
		}
	}

	/**
	 * ORC int columns use a LongColumnVector, so the value is widened to long.
	 */
	private void putInteger(int rowindex, Object obj, Schema schema, ColumnVector cv) {
		if (obj == null) {
			cv.noNulls = false;
			cv.isNull[rowindex] = true;
		} else {
			Integer i = (Integer)obj;
			LongColumnVector lcv = (LongColumnVector) cv;
			lcv.vector[rowindex] = i.longValue();
		}
	}

	private void putLong(int rowindex, Object obj, Schema schema, ColumnVector cv) {
		if (obj == null) {
			cv.noNulls = false;
			cv.isNull[rowindex] = true;
		} else {
			Long l = (Long)obj;
			
			LongColumnVector lcv = (LongColumnVector) cv;
			lcv.vector[rowindex] = l.longValue();
		}
	}

	private void putBytes(int rowindex, Object obj, Schema schema, ColumnVector cv) {
		if (obj == null) {
			cv.noNulls = false;
			cv.isNull[rowindex] = true;
		} else {
			ByteBuffer bb = (ByteBuffer)obj;
			
			BytesColumnVector bcv = (BytesColumnVector) cv;
			// setVal copies the bytes into the vector's own buffer, so the Avro buffer can be
			// reused after this call.
			bcv.setVal(rowindex, bb.array());
		}
	}

	/**
	 * Accepts either the Avro Utf8 form or a Java String; any other non-null object writes nothing
	 * and leaves the slot as it was.
	 */
	private void putString(int rowindex, Object obj, Schema schema, ColumnVector cv) {
		if(obj == null) {
			cv.noNulls = false;
			cv.isNull[rowindex] = true;
		} else {
			BytesColumnVector bcv = (BytesColumnVector) cv;
			
			if(obj instanceof Utf8) {
				Utf8 utf8 = (Utf8) obj;
				bcv.setVal(rowindex, utf8.getBytes());
				
			} else if (obj instanceof String) {
				String str = (String) obj;
				
				bcv.setVal(rowindex, str.getBytes());
			}
		}
	}

	/**
	 * Builds the path the same way as instantiateOrcWriter and deletes it non-recursively. A
	 * missing file makes delete return false without an exception, so the status stays OK; only an
	 * exception gives ABEND.
	 */
	public Status removeFile(String orcdir, String orcFileName) {
		Status status = Status.OK;
		
		String removeFileName; 
		if(this.orcProps.getWriteToHDFS()) {
			removeFileName = FWFileUtils.buildUnixPath(orcdir, orcFileName, null);
		} else {
			removeFileName = FWFileUtils.buildPath(orcdir, orcFileName, null);
		}
		
		try {
	    	FileSystem fs = FileSystem.get(this.configuration);
	    	
	    	Path path = new Path(removeFileName);
	    	fs.delete(path, false);
	    	
		} catch (Exception e) {
			String err = new StringBuilder()
				.append("ORC event handler failed to delete file [").append(removeFileName)
				.append("] on finalize.").toString();
			
			logger.error(err, e);
			
			status = Status.ABEND;
		}
		
		return status;
	}

}
