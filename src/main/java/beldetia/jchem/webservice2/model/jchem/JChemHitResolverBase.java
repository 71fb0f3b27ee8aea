/*
 * Base for hit resolvers bound to one JChem table, supplying the table, its config name, column
 * headers and per-column statistics. Each method that queries the database takes a
 * ConnectionHandler from the data source and closes it in a finally block. The list of structure
 * columns is kept as given, and its first entry counts as the primary structure column. Statistics
 * are min and max for numbers and dates, distinct values for short text, and bare column
 * statistics for anything else.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.database.jooq.AutoDSL;
import beldetia.jchem.database.jooq.JChemDSL;
import beldetia.jchem.database.jooq.JooqDataTypeHelper;
import beldetia.jchem.ws2base.util.database.SqlTypeHelper;
import beldetia.jchem.ws2chapi.ChHitResolver;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.DbColumnStatistics;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jooq.DSLContext;
import org.jooq.DataType;
import org.jooq.Field;
import org.jooq.Record;
import org.jooq.Record2;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JChemHitResolverBase<C> extends JChemContextAware implements ChHitResolver<C> {

    private static final Logger LOG = LoggerFactory.getLogger(JChemHitResolverBase.class);

    private final TableInfo table;
    /**
     * May be null or empty, in which case there is no primary structure column.
     */
    protected final List<String> databaseStructureColumns;

    public JChemHitResolverBase(JChemContext context, TableInfo table, List<String> databaseStructureColumns) {
        super(context);
        this.table = table;
        this.databaseStructureColumns = databaseStructureColumns;
    }

    protected final String primaryStructureColumn() {
        // The first listed column is the primary one; a null or empty list gives null.
        return (databaseStructureColumns == null || databaseStructureColumns.isEmpty()) ? null : databaseStructureColumns.get(0);
    }

    /**
     * Scans the mapping for the column whose database name equals the primary structure column
     * name exactly. Returns null when there is none or nothing matches.
     */
    protected final DbColumnInfo primaryStructureColumn(Map<String, ColumnInfo> columnMapping) {
        String primaryStructureColumnName = primaryStructureColumn();
        if (primaryStructureColumnName == null) {
            return null;
        }
        for (ColumnInfo col : columnMapping.values()) {
            if (col.getDbColumn().getDbColumnName().equals(primaryStructureColumnName)) {
                return col.getDbColumn();
            }
        }
        return null;
    }

    @Override
    public TableInfo getTable() {
        return table;
    }

    @Override
    public String getDBConfigName() {
        return getContext().getDbConfigName();
    }

    @Override
    public Map<String, HeaderInfo> getColumnHeaders() throws Exception {
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            // Passes the structure column list through, so the headers can account for the table's
            // structure columns; the connection is closed even if this throws.
            return getDbUtils().getStructureTableColumnHeaders(connHandler, getContext().getDbConfigName(), getTable(), databaseStructureColumns);
        } finally {
            connHandler.close();
        }
    }

    @Override
    public DbColumnStatistics<?> getDbColumnStatistics(String columnName) throws Exception {
        ConnectionHandler connHandler = getDataSource().getConnectionHandler();
        try {
            ColumnInfo column = getDbUtils().getStructureTableColumn(connHandler.getConnection(), getDBConfigName(), getTable(), columnName);
            // An unknown column name fails with IllegalArgumentException before any query runs.
            Preconditions.checkArgument(column != null, "Column does not exist for name: " + columnName);

            Table<Record> dbtable = JChemDSL.table(table.getDbTable());

            int sqlType = column.getDbColumn().getSqlDataTypeId();
            if (SqlTypeHelper.isNumber(sqlType)) {
                DataType<Number> dataType = JooqDataTypeHelper.getJooqDataType(sqlType, Number.class);
                Field<? extends Number> field = DSL.fieldByName(dataType, column.getDbColumn().getDbColumnName());

                DSLContext context = AutoDSL.using(connHandler.getConnection());
                // A single aggregate row is fetched. On an empty table SQL MIN and MAX give NULL,
                // so both values can be null.
                Record2<? extends Number, ? extends Number> result = context.select(DSL.min(field), DSL.max(field))
                        .from(dbtable)
                        .fetchOne();
                DbColumnStatistics<Number> numberColumnStats = new DbColumnStatistics(column);
                numberColumnStats.setMin(result.value1());
                numberColumnStats.setMax(result.value2());
                return numberColumnStats;
            } else if (SqlTypeHelper.isDateType(sqlType)) {
                DataType<Date> dataType = JooqDataTypeHelper.getJooqDataType(sqlType, Date.class);
                Field<Date> field = DSL.fieldByName(dataType, column.getDbColumn().getDbColumnName());

                DSLContext context = AutoDSL.using(connHandler.getConnection());
                Record2<Date, Date> result = context.select(DSL.min(field), DSL.max(field))
                        .from(dbtable)
                        .fetchOne();
                // Values are turned into java.sql.Date through their millisecond time; null bounds
                // are left unset.
                DbColumnStatistics<java.sql.Date> dateColumnStats = new DbColumnStatistics(column);
                if (result.value1() != null) {
                    dateColumnStats.setMin(new java.sql.Date(result.value1().getTime()));
                }
                if (result.value2() != null) {
                    dateColumnStats.setMax(new java.sql.Date(result.value2().getTime()));
                }

                return dateColumnStats;
            } else if (SqlTypeHelper.isTextType(sqlType) && !SqlTypeHelper.isLongTextType(sqlType)) {
                DataType<String> dataType = JooqDataTypeHelper.getJooqDataType(sqlType, String.class);
                Field<String> field = DSL.fieldByName(dataType, column.getDbColumn().getDbColumnName());

                DSLContext context = AutoDSL.using(connHandler.getConnection());
                // All distinct values are loaded into memory before counting.
                List<String> distinctValues = context.selectDistinct(field)
                        .from(dbtable)
                        .fetch(field);
                DbColumnStatistics<String> stringColumnStats = new DbColumnStatistics(column);
                // distinct values are only listed when there are few of them
                if (distinctValues.size() < 30) {
                    stringColumnStats.setDistinctValues(distinctValues);
                }
                stringColumnStats.setNumberOfDistincValues(distinctValues.size());
                return stringColumnStats;
            } else {
                // Binary, boolean, long text and any other types get statistics carrying only the
                // column.
                return new DbColumnStatistics(column);
            }
        } finally {
            connHandler.close();
        }
    }
}
