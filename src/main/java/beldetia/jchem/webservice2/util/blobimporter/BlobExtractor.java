package beldetia.jchem.webservice2.util.blobimporter;

import beldetia.jchem.database.jooq.AutoDSL;
import beldetia.jchem.database.jooq.JChemDSL;
import beldetia.jchem.database.jooq.JooqDataTypeHelper;
import beldetia.jchem.database.liquibase.LiquibaseHelper;
import beldetia.jchem.webservice2.model.iface.DBUtils;
import beldetia.jchem.webservice2.model.iface.JChemDataSource;
import beldetia.jchem.ws2base.util.DataTypeUtils;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.ColumnOperation;
import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.PropertyMapping;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.PropertyType;
import beldetia.util.ConnectionHandler;

import com.beldetia.connect.common.jersey.GsonJsonProvider;
import com.beldetia.connect.common.util.ExceptionHandler;
import com.google.common.base.Supplier;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import liquibase.database.Database;

import org.jooq.Condition;
import org.jooq.Cursor;
import org.jooq.DSLContext;
import org.jooq.DataType;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Result;
import org.jooq.SelectForUpdateStep;
import org.jooq.SelectLimitStep;
import org.jooq.Table;
import org.jooq.conf.ParamType;
import org.jooq.exception.DataTypeException;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Moves JSON properties serialized in a temporary blob column into regular table columns, marking
 * each processed row through an integer flag column.
 */
class BlobExtractor {
    private static final Logger LOG = LoggerFactory.getLogger(BlobExtractor.class);
    private DBUtils dbUtils;
    private final Field<Integer> rowId;
    private final Field<Integer> isExtractedField;
    private final Field<byte[]> tempBlobData;

    /**
     * Constructor for init the DB fields
     */
    BlobExtractor(DBUtils dbUtils, String idColumn, Map<String, String> blobColumns) {
        this.dbUtils = dbUtils;
        this.rowId = DSL.fieldByName(SQLDataType.INTEGER, idColumn);
        // blobColumns must map "CW_IS_EXTRACTED" to the flag column name and "CW_TEMP" to the temp
        // blob column name.
        this.isExtractedField = DSL.fieldByName(SQLDataType.INTEGER, blobColumns.get("CW_IS_EXTRACTED"));
        this.tempBlobData = DSL.fieldByName(SQLDataType.BLOB, blobColumns.get("CW_TEMP"));
    }

    /**
     * Adds or alters table columns to match the property statistics and mappings. Returns
     * label-to-column pairs in the order the applier yields the columns; a repeated label keeps
     * its last column.
     */
    public Map<String, DbColumnInfo> modifyColumns(PropertiesStatistics propertiesStatistics, JChemDataSource ds,
                                                   ConnectionHandler connHandler, TableInfo table,
                                                   DbColumnDiffApplier.ColumnOperationListener listener,
                                                   List<PropertyMapping> columnMappings) throws Exception {
        // Retrieve current columns
        Map<String, ColumnInfo> currentColumns = dbUtils.getStructureTableColumnMap(connHandler.getConnection(),
                ds.getDbConfigName(), table);
        final Database db = LiquibaseHelper.findCorrectDatabaseImplementation(connHandler.getConnection());
        // Compare
        DbColumnSynchronizer synchronizer = new DbColumnSynchronizer(currentColumns, db);
        List<ColumnOperation> diff = synchronizer.diff(propertiesStatistics, columnMappings);
        // Apply column operations
        DbColumnDiffApplier diffApplier = new DbColumnDiffApplier(dbUtils, ds);
        Map<String, ColumnInfo> columnsAfterModification = diffApplier.applyDiff(connHandler, table, diff, listener, true);

        // Create mapping from properties to Database Columns
        Map<String, DbColumnInfo> propToDbColumnMap = Maps.newLinkedHashMap();
        for (ColumnInfo columnInfo : columnsAfterModification.values()) {
            String propName = columnInfo.getMeta().getLabel();
            propToDbColumnMap.put(propName, columnInfo.getDbColumn());
        }
        return propToDbColumnMap;
    }

    /**
     * List columns that are needed to extract blob data into other rows
     *
     * @return list of used columns
     */
    public Collection<Field<?>> getExtractionHeader() {
        // Row id, temp blob and flag are the only columns selected. Values are later read by
        // field, not by position.
        List<Field<?>> header = new LinkedList<>();
        header.add(rowId);
        header.add(tempBlobData);
        header.add(isExtractedField);
        return header;
    }

    /**
     * Runs the blob extraction without any property to database column mapping.
     *
     * @param connh     connection handler for the source data
     * @param dbConfig  db with source data
     * @param table     table with source data
     * @param callback  callback used for reporting
     */
    public void scanAndExtractTempColumn(final ConnectionHandler connh, final String dbConfig, final TableInfo table, final ProgressCallback callback) throws Exception {
        // With an empty mapping every JSON key is skipped, so each row only gets its flag set to 1
        // and its temp blob cleared.
        final Map<String, DbColumnInfo> propToId = Maps.newHashMap();
        final PropertiesStatistics propStat = new PropertiesStatistics();
        extractTempColumn(connh, dbConfig, table, propToId, propStat, callback);
    }

    /**
     * Extracts the not yet extracted temp blob data into the mapped table columns.
     *
     * @param connh            connection handler for the source data
     * @param dbConfig         db with source data
     * @param table            table with source data
     * @param propToDbColumnMap    column mapping definition for the target data
     * @param propStat         property statistics for the the target database
     * @param callback         callback used for reporting
     */
    public void extractTempColumn(final ConnectionHandler connh, final String dbConfig, final TableInfo table, final Map<String, DbColumnInfo> propToDbColumnMap, final PropertiesStatistics propStat, final ProgressCallback callback)
            throws ExecutionException, DataTypeException, UnsupportedEncodingException, IllegalArgumentException {
        final Table<Record> extractTable = JChemDSL.table(table.getDbTable());
        // Rows whose flag is NULL do not match this SQL comparison and are never extracted.
        final Condition condition = isExtractedField.eq(0);
        final DSLContext dslContext = AutoDSL.using(connh.getConnection());
        //used for calculate progress
        final int countAll = dslContext.selectCount().from(extractTable).where(condition).fetchOne().value1();

        LOG.info("blob extracting started for {} rows", countAll);

        // Each page query starts from the first unflagged row after the last failed one, with no
        // offset. Paging advances because processed rows are updated to flag 1 and drop out of
        // the condition, and failed rows, which keep flag 0, lie before lastFailedId.
        final AtomicInteger lastFailedId = new AtomicInteger(Integer.MIN_VALUE);
        final Supplier<SelectLimitStep<Record>> queryProvider = () -> dslContext.select(getExtractionHeader()).from(extractTable).where(condition, rowId.gt(lastFailedId.get())).orderBy(rowId);
        final String taskName = "blob extraction";
        if (callback != null) {
            callback.onProgress(taskName, 0);
        }
        int pageSize = 10000;
        int cursorPageSize = 500;
        int batchIndex = 0;
        final Iterator<List<BlobRecord>> blobIterator = getRecordIterator(queryProvider, propToDbColumnMap, propStat, pageSize, cursorPageSize);
        while (blobIterator.hasNext()) {
            final List<BlobRecord> blobs = blobIterator.next();
            for (BlobRecord blob : blobs) {
                // A failed update is reported and skipped. That row keeps flag 0, and the next page
                // query starts after it.
                try {
                    dslContext.update(extractTable).set(blob.getBlobData()).where(rowId.eq(blob.getId())).execute();
                } catch (Exception e) {
                    lastFailedId.set(blob.getId());
                    if (callback != null) {
                        callback.onFailed(blob.getId(), e);
                    }
                    LOG.error(e.getMessage(), e);
                }
                ++batchIndex;
                // For example, row 1 of 3 gives 33.333..., rounded half-up to 33.33.
                double percent = (100. * batchIndex) / countAll;
                percent = Double.isNaN(percent) ? 0 : percent;
                double progressPercent = new BigDecimal(percent).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
                if (callback != null) {
                    callback.onProgress(taskName, progressPercent);
                }

            }
        }

        //completed
        if (callback != null) {

            // Sent even when some rows failed.
            callback.onProgress(taskName, 100);
        }
        LOG.info("blob extract finished");
    }

    private static class BlobRecord {
        private int id;
        private Map<Field<?>, ?> blobData;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public Map<Field<?>, ?> getBlobData() {
            return blobData;
        }

        public void setBlobData(Map<Field<?>, ?> blobData) {
            this.blobData = blobData;
        }
    }

    public interface ProgressCallback {
        void onProgress(String taskName, double percent);

        void onFailed(int id, final Exception e);
    }

    /**
     * Reads all source table records.
     * It fetches the records in pages of pageSize rows, each page read by a cursor in chunks of cursorPageSize.
     */
    private Iterator<List<BlobRecord>> getRecordIterator(final Supplier<SelectLimitStep<Record>> queryProvider, final Map<String, DbColumnInfo> propToDbColumnMap, final PropertiesStatistics propStat, final int pageSize, final int cursorPageSize) {
        return Iterators.concat(new AbstractIterator<Iterator<List<BlobRecord>>>() {

            private int pageIndex = 1;

            @Override
            protected Iterator<List<BlobRecord>> computeNext() {
                // A fresh query is built for every page and limited to pageSize rows.
                final SelectForUpdateStep<Record> query = queryProvider.get().limit(pageSize);
                final Cursor<Record> cursor = query.fetchLazy();
                // An empty page ends the whole iteration.
                if (!cursor.hasNext()) {
                    return endOfData();
                }
                LOG.info("fetch page {}: {}", pageIndex++, query.getSQL(ParamType.INLINED));
                // The page is read through its open cursor in chunks of cursorPageSize, e.g. 10000
                // rows as 20 chunks of 500.
                return getRecordIterator(cursor, propToDbColumnMap, propStat, cursorPageSize);
            }
        });
    }

    /**
     * Reads all source table records lazily. This method converts serialized blob data to elements of relational table columns
     *
     * @return returns result iterator
     */
    private Iterator<List<BlobRecord>> getRecordIterator(final Cursor<Record> lazyResult, final Map<String, DbColumnInfo> propToDbColumnMap, final PropertiesStatistics propStat, final int pageSize) {

        return new Iterator<List<BlobRecord>>() {
            @Override
            public boolean hasNext() {
                return lazyResult.hasNext();
            }

            @Override
            public List<BlobRecord> next() {
                // Returns up to pageSize records, fewer at the end of the cursor.
                Result<Record> rec = lazyResult.fetch(pageSize);
                return rec.map((Record record) -> {
                    byte[] serializedBlob = record.getValue(tempBlobData, byte[].class);

                    BlobRecord blobRec = new BlobRecord();
                    blobRec.setId(record.getValue(rowId));
                    try {
                        blobRec.setBlobData(generateFieldValues(BlobSerializer.deserialize(serializedBlob), propToDbColumnMap, propStat));
                        return blobRec;
                    } catch (Exception e) {
                        // Deserialization or conversion errors escape next() as
                        // IllegalStateException, after the cursor is closed. They bypass the
                        // per-row catch in extractTempColumn and stop the run.
                        lazyResult.close();
                        throw ExceptionHandler.asIllegalState(e);
                    }
                });
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Remove is not supported for blob iterator!");
            }
        };
    }

    /**
     * The method convert serialized blob column data into relational table columns.
     */
    private Map<Field<?>, ?> generateFieldValues(JsonObject blob, Map<String, DbColumnInfo> propToDbColumnMap, PropertiesStatistics propertiesStatistics) throws Exception {

        final Map<Field<?>, Object> blobRecord = Maps.newHashMap();
        // JSON keys without a mapped column, or without a property type, are skipped.
        for (Map.Entry<String, JsonElement> entry : blob.entrySet()) {
            final String key = entry.getKey();
            DbColumnInfo dbColumn = (propToDbColumnMap != null && !propToDbColumnMap.isEmpty()) ? propToDbColumnMap.get(key) : null;
            if (dbColumn == null) {
                continue;
            }
            final String dbColumnName = dbColumn.getDbColumnName();
            final PropertyType propertyType = propertiesStatistics.getPropertyType(key);
            if (propertyType != null) {
                // Gson's getAs accessors throw on JSON null or unconvertible values, which fails
                // the whole chunk.
                switch (propertyType.getDbType()) {
                    case INT:
                        blobRecord.put(DSL.fieldByName(SQLDataType.INTEGER, dbColumnName), entry.getValue().getAsInt());
                        break;
                    case STRING:
                        blobRecord.put(DSL.fieldByName(SQLDataType.VARCHAR, dbColumnName), entry.getValue().getAsString());
                        break;
                    case DOUBLE:
                        blobRecord.put(DSL.fieldByName(SQLDataType.DOUBLE, dbColumnName), entry.getValue().getAsDouble());
                        break;
                    case BLOB:
                        blobRecord.put(DSL.fieldByName(SQLDataType.BLOB, dbColumnName), GsonJsonProvider.getGson().fromJson(entry.getValue(), byte[].class));
                        break;
                    case BOOLEAN:
                        blobRecord.put(DSL.fieldByName(SQLDataType.BOOLEAN, dbColumnName), entry.getValue().getAsBoolean());
                        break;
                    case DATETIME:
                        // The date is parsed from the JSON string and bound with the jOOQ type
                        // derived from the column's own SQL type id.
                        Date dateValue = (Date) DataTypeUtils.getValue(entry.getValue().getAsString(), Date.class);
                        DataType<?> jooqType = JooqDataTypeHelper.getJooqDataType(dbColumn.getSqlDataTypeId());
                        blobRecord.put(DSL.fieldByName(jooqType, dbColumnName), DSL.val(dateValue, jooqType));
                        break;
                    default:
                        throw new IllegalStateException("Unhandled enum value: " + propertyType.getDbType());
                }
            }
        }
        // Put blob data value to null because it is extracted
        blobRecord.put(isExtractedField, new Integer(1));
        blobRecord.put(tempBlobData, null);
        return blobRecord;
    }

}
