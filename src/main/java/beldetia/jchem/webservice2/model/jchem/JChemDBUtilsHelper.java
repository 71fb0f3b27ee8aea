/*
 * Static helpers for the JChem data model that turn column definitions into SQL types and display
 * headers and back. Caller column options become Liquibase types and then dialect SQL type
 * strings, either as CREATE ColumnOperations or as a comma-prefixed fragment for a table
 * definition. jOOQ column definitions go the other way, into DbColumnInfo. getHeaderInfo merges a
 * column, its metadata, table references and the known structure and Chemical Terms columns into a
 * HeaderInfo, or returns null to hide internal columns. Smaller helpers build cache keys, map
 * numeric table type ids to DbTableType in both directions, and pick tables to skip by name.
 */
package beldetia.jchem.webservice2.model.jchem;

import beldetia.jchem.database.jooq.JooqDataTypeHelper;
import beldetia.jchem.database.liquibase.LiquibaseDataTypeHelper;
import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.jchem.ws2base.util.ChemicalTermsUtils;
import beldetia.jchem.ws2base.util.database.SqlTypeHelper;
import beldetia.jchem.ws2base.util.database.SqlTypes;
import beldetia.jchem.ws2common.dto.ColumnMeta;
import beldetia.jchem.ws2common.dto.ColumnOperation;
import beldetia.jchem.ws2common.dto.DBColumnOptions;
import beldetia.jchem.ws2common.dto.DbColumnInfo;
import beldetia.jchem.ws2common.dto.DbTableInfo;
import beldetia.jchem.ws2common.dto.FieldSource;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.HeaderInfo;
import beldetia.jchem.ws2common.dto.TableInfo;
import beldetia.jchem.ws2common.importer.DbTableType;
import beldetia.nfunk.jep.ParseException;
import beldetia.util.ConnectionHandler;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import liquibase.database.Database;
import liquibase.datatype.LiquibaseDataType;

import org.jooq.DataType;
import org.jooq.util.ColumnDefinition;
import org.jooq.util.DataTypeDefinition;
import org.jooq.util.TableDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JChemDBUtilsHelper {
    private static final Logger LOG = LoggerFactory.getLogger(JChemDBUtilsHelper.class);

    /**
     * Working columns added by getCompressedBlobColumnDefs; getHeaderInfo hides both names,
     * compared case-insensitively.
     */
    public static final String TEMP_COLUMN_NAME = "CW_TEMP";
    public static final String TEMP_STATUS_COLUMN_NAME = "CW_IS_EXTRACTED";
    // JChem table type id -> table type
    private static final BiMap<Integer, DbTableType> tableTypeMapping = ImmutableBiMap.<Integer, DbTableType>builder()
            .put(2, DbTableType.ANY_STRUCTURES)
            .put(3, DbTableType.MARKUSH_LIBRARIES)
            .put(0, DbTableType.MOLECULES)
            .put(4, DbTableType.QUERY_STRUCTURES)
            .put(1, DbTableType.REACTIONS)
            .build();
    /**
     * Compared against lower-cased column names; columns in this set keep source DATABASE_JCHEM
     * and get no edit or delete rights in getHeaderInfo.
     */
    private static final Set<String> nonEditableFields = ImmutableSet.of(
            "cd_id", "cd_formula", "cd_molweight", "cd_timestamp"
    );
    /**
     * Mutable set filled in the static block and checked against the lower-cased column name; a
     * match makes getHeaderInfo return null.
     */
    private static final Set<String> nonListableFields;
    /**
     * Any column whose lower-cased name starts with this prefix is hidden as well, whatever
     * follows it.
     */
    private static final String nonListablePrefix = "cd_fp";

    static {
        nonListableFields = Sets.newHashSet(
                "cd_markush",
                "cd_smarts",
                "cd_smiles",
                "cd_sortable_formula",
                "cd_hash",
                "cd_flags",
                "cd_pre_calculated",
                "md_data",
                "[Molecule name]"
        );
        // Every CdTableField name is added too, so the predefined JChem columns are hidden as
        // well.
        for (CdTableField cdTableField : CdTableField.values()) {
            nonListableFields.add(cdTableField.getFieldName());
        }
    }

    public static LiquibaseDataType constructLiquibaseType(Database db, String typeName, Integer length) {
        // The type name is resolved to a java.sql.Types id, and the nullable length becomes an int
        // through ImportFormatInformation.estimatedLength before delegating.
        return constructLiquibaseType(db, SqlTypes.getSqlType(typeName), ImportFormatInformation.estimatedLength(length));
    }

    public static LiquibaseDataType constructLiquibaseType(Database db, int sqlTypeId, int length) {
        LiquibaseDataType liquibaseType = LiquibaseDataTypeHelper.getLiquibaseDataType(db, sqlTypeId);
        // Only text types get a length parameter, and zero is raised to 1: a text type with length
        // 0 gets parameter "1", and with 50 it gets "50". Other types ignore the length.
        if (SqlTypeHelper.isTextType(sqlTypeId)) {
            liquibaseType.addParameter(Integer.toString(length == 0 ? 1 : length));
        }
        return liquibaseType;
    }

    public static String constructTypeString(Database db, String typeName, Integer length) {
        // The Liquibase type is rendered as the SQL type string of the given database's dialect.
        return LiquibaseDataTypeHelper.getSQLType(db, constructLiquibaseType(db, typeName, length));
    }

    public static String constructTypeString(Database db, int sqlTypeId, int length) {
        return LiquibaseDataTypeHelper.getSQLType(db, constructLiquibaseType(db, sqlTypeId, length));
    }

    /**
     * Yields one CREATE operation per option, in input order. The label falls back to the column
     * name when none is given, and the type string comes from constructTypeString.
     */
    static List<ColumnOperation> convertColumnDefs(Database db, List<DBColumnOptions> columns) {
        List<ColumnOperation> result = Lists.newArrayList();
        for (DBColumnOptions column : columns) {
            ColumnOperation op = new ColumnOperation();
            op.setOperation(ColumnOperation.OperationType.CREATE);
            op.setDbColumnExactName(column.getName());
            op.setColumnLabel(column.getLabel() == null ? column.getName() : column.getLabel());
            op.setColumnType(constructTypeString(db, column.getTypeName(), column.getSize()));
            result.add(op);
        }
        return result;
    }

    static String createColumnDefs(Database db, List<DBColumnOptions> columns) {
        // A null or empty list yields null rather than an empty string.
        if (columns == null || columns.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (DBColumnOptions column : columns) {
            // Each column is prefixed with ",\n", so the result can be appended after existing
            // column definitions; two columns A and B give ",\nA <type>,\nB <type>".
            sb.append(",\n");
            // A missing name fails here with a NullPointerException carrying this message, and
            // nothing is returned.
            sb.append(Preconditions.checkNotNull(column.getName(), "Column name must be provided!")); //TODO: map label to dbName
            sb.append(" ");
            sb.append(constructTypeString(db, column.getTypeName(), column.getSize()));
        }
        return sb.toString();
    }

    static DbColumnInfo convert(ColumnDefinition column) {
        // Each missing piece (definition, database, type, resolvable jOOQ type) fails fast with a
        // NullPointerException naming the column.
        Preconditions.checkNotNull(column, "ColumnDefinition is missing!");
        Preconditions.checkNotNull(column.getDatabase(), "Database is missing from column definition: " + column.getName());
        DataTypeDefinition type = column.getType();
        Preconditions.checkNotNull(type, "DataTypeDefinition is missing from column definition: " + column.getName());
        DataType<?> dataType = JooqDataTypeHelper.getJooqDataType(type);
        Preconditions.checkNotNull(dataType, "DataType cannot be determined for column: " + column.getName());
        String typeName = dataType.getTypeName();
        int sqlTypeId = JooqDataTypeHelper.getSqlTypeId(dataType);
        // The SQL type id comes from the jOOQ DataType, and the full name is looked up from that
        // id.
        String fullSqlTypeName = SqlTypes.getTypeName(sqlTypeId);

        // A length or precision of 0 is stored as null, so "not given" and zero are not told
        // apart.
        DbColumnInfo columnInfo = new DbColumnInfo(
                column.getName(),
                typeName,
                sqlTypeId,
                fullSqlTypeName,
                type.getLength() == 0 ? null : type.getLength(),
                type.getPrecision() == 0 ? null : type.getPrecision()
        );

        return columnInfo;
    }

    /**
     * Builds the cache key of the database metadata.
     *
     * @param full whether the full metadata is meant; otherwise "|simple" is appended
     */
    static String dbCacheKey(String dbConfigName, boolean full, boolean skipTablesWithoutPrimaryKey) {
        // For example dbCacheKey("db", false, true) gives "db|simple|wpk", and dbCacheKey("db",
        // true, false) gives just "db".
        return dbConfigName + (full ? "" : "|simple") + (skipTablesWithoutPrimaryKey ? "|wpk" : "");
    }

    /**
     * Builds the cache key of a table's metadata.
     */
    static String tableCacheKey(String dbConfigName, DbTableInfo table) {
        // The key depends on DbTableInfo's string form.
        return dbConfigName + "." + table;
    }

    static List<DBColumnOptions> getCompressedBlobColumnDefs() {
        // The INTEGER status column comes first and the BLOB column second, each with a unified
        // type name and no size.
        List<DBColumnOptions> columns = Lists.newArrayList();
        DBColumnOptions tempStatus = new DBColumnOptions();
        tempStatus.setName(TEMP_STATUS_COLUMN_NAME);
        tempStatus.setTypeName(SqlTypes.getUnifiedTypeName(Types.INTEGER));
        columns.add(tempStatus);

        DBColumnOptions tempBlob = new DBColumnOptions();
        tempBlob.setName(TEMP_COLUMN_NAME);
        tempBlob.setTypeName(SqlTypes.getUnifiedTypeName(Types.BLOB));
        columns.add(tempBlob);
        return columns;
    }

    static DatabaseProperties getDatabaseProperties(ConnectionHandler connHandler) throws SQLException {
        // Builds a new DatabaseProperties from the connection on every call; nothing is cached
        // here.
        return new DatabaseProperties(connHandler, false);
    }

    /**
     * Later steps override earlier ones, so their order decides the final type and source. For
     * example, a user column that is also the primary key ends as type ID but keeps source
     * DATABASE_USER.
     */
    static HeaderInfo getHeaderInfo(TableInfo table, DbColumnInfo column, ColumnMeta meta, Set<DbColumnInfo> chemicalTermsColumns, List<String> databaseStructureColumns) {
        //not listable fields
        String lowerCaseDbColumnName = column.getDbColumnName().toLowerCase();
        if (nonListableFields.contains(lowerCaseDbColumnName)) {
            return null;
        }
        if (lowerCaseDbColumnName.startsWith(nonListablePrefix)) {
            return null;
        }
        // The name is already lower-cased, so equalsIgnoreCase is needed to match the upper-case
        // constants.
        if (TEMP_COLUMN_NAME.equalsIgnoreCase(lowerCaseDbColumnName) || TEMP_STATUS_COLUMN_NAME.equalsIgnoreCase(lowerCaseDbColumnName)) {
            return null;
        }
        // Metadata names starting with an underscore are hidden too, even when the database column
        // name is listable.
        if (meta.getName().startsWith("_")) {
            return null;
        }

        // Defaults: JChem source, sortable and filterable. Edit and delete rights are granted only
        // by the checks below.
        HeaderInfo hi = new HeaderInfo(FieldSource.DATABASE_JCHEM);
        hi.setCanSort(true);
        hi.setCanFilter(true);
        hi.setMaxLength(column.getSize());

        if (table.getReferences() != null) {
            // References are matched by comparing each referenced column name with the metadata
            // name. Guava's Collections2.filter returns a view over the table's collection, and it
            // is stored only when non-empty.
            Collection<TableInfo.ColumnReference> references = Collections2.filter(table.getReferences(), reference -> reference.getColumn().getColumnName().equals(meta.getName()));
            if (!references.isEmpty()) {
                hi.setReferences(references);
            }
        }
        if (table.getReferencedBy() != null) {
            Collection<TableInfo.ColumnBackReference> referencedBy = Collections2.filter(table.getReferencedBy(), reference -> reference.getColumn().getColumnName().equals(meta.getName()));
            if (!referencedBy.isEmpty()) {
                hi.setReferencedBy(referencedBy);
            }
        }
        // Any column outside the non-editable set counts as a user column that can be edited and
        // deleted.
        if (!nonEditableFields.contains(lowerCaseDbColumnName)) {
            hi.setSource(FieldSource.DATABASE_USER);
            hi.setCanEdit(true);
            hi.setCanDelete(true);
        }
        // Relies on DbColumnInfo equality. A Chemical Terms column replaces the user source, and
        // canEdit is set to null rather than false.
        if (chemicalTermsColumns.contains(column)) {
            hi.setSource(FieldSource.DATABASE_CT);
            hi.setCanEdit(null);
            hi.setCanDelete(true);
        }
        hi.setName(meta.getName());
        hi.setDbColumnName(column.getDbColumnName());

        Integer sqlTypeId = column.getSqlDataTypeId();
        // Type categories are tried in this order, so the first matching SqlTypeHelper check wins.
        // Long text and binary columns lose sorting, and a null type id sets no type here.
        if (sqlTypeId != null) {
            if (SqlTypeHelper.isTextType(sqlTypeId)) {
                hi.setType(FieldType.TEXT);
                if (SqlTypeHelper.isLongTextType(sqlTypeId)) {
                    hi.setCanSort(false);
                }
            } else if (SqlTypeHelper.isIntegerNumber(sqlTypeId)) {
                hi.setType(FieldType.INTEGER);
            } else if (SqlTypeHelper.isFloatingPointNumber(sqlTypeId)) {
                hi.setType(FieldType.DOUBLE);
            } else if (SqlTypeHelper.isDateType(sqlTypeId)) {
                hi.setType(FieldType.DATETIME);
            } else if (SqlTypeHelper.isBinaryType(sqlTypeId)) {
                hi.setType(FieldType.BINARY);
                hi.setCanSort(false);
            } else if (SqlTypeHelper.isBooleanType(sqlTypeId)) {
                hi.setType(FieldType.BOOLEAN);
            } else {
                // Unrecognised types are logged and marked UNKNOWN but still listed.
                LOG.warn("Unhandled column type: {} - {}({})", meta.getName(), column.getTypeName(), column.getSqlDataType());
                hi.setType(FieldType.UNKNOWN);
            }
        }

        if (meta.getDisplayType() != null) {
            // A STRUCTURE display type overrides the SQL-derived type and turns off sorting.
            switch (meta.getDisplayType()) {
                case STRUCTURE:
                    hi.setType(FieldType.STRUCTURE);
                    hi.setCanSort(false);
                    break;
            }
        }

        // Primary key columns become ID, matched by exact database column name.
        if (table.getPrimaryKey() != null && column.getDbColumnName().equals(table.getPrimaryKey().getDbColumn().getDbColumnName())) {
            hi.setType(FieldType.ID);
        }
        // cd_id is forced to ID with JChem source even when it is not the primary key, undoing any
        // user source set above.
        if ("cd_id".equals(meta.getName())) {
            hi.setType(FieldType.ID);
            hi.setSource(FieldSource.DATABASE_JCHEM);
        }
        // Structure columns match on either the lower-cased or the exact name. This sets type and
        // source only, so canSort keeps what the earlier steps gave it.
        if (databaseStructureColumns != null && !databaseStructureColumns.isEmpty() && (databaseStructureColumns.contains(lowerCaseDbColumnName) || databaseStructureColumns.contains(column.getDbColumnName()))) {
            hi.setType(FieldType.STRUCTURE);
            hi.setSource(FieldSource.DATABASE_JCHEM);
        }
        if ("cd_structure".equals(meta.getName())) {
            hi.setType(FieldType.STRUCTURE);
            hi.setSource(FieldSource.DATABASE_JCHEM);
        }
        // Label and state are copied last and are not affected by any of the checks above.
        hi.setLabel(meta.getLabel());
        hi.setState(meta.getState());
        return hi;
    }


    static int getTableType(DbTableType tableType) {
        // Reverse lookup through the BiMap. A type missing from the mapping gives 0, which is also
        // the id of MOLECULES.
        Integer result = tableTypeMapping.inverse().get(tableType);
        return result == null ? 0 : result;
    }

    static DbTableType getTableType(int tableType) {
        // Unknown ids fall back to MOLECULES; for example 7 yields MOLECULES, just as 0 does.
        DbTableType result = tableTypeMapping.get(tableType);
        return result == null ? DbTableType.MOLECULES : result;
    }

    static UniqueNameTuple getUniqueTableProperties(Collection<TableInfo> tables, UniqueNameTuple provided) throws Exception {
        UniqueNamingUtil uniqueNamingUtil = new UniqueNamingUtil();
        // Collects the labels, names and SQL table names of every existing table, then hands them
        // with the provided tuple to UniqueNamingUtil.getUniqueProperties.
        for (TableInfo table : tables) {
            uniqueNamingUtil.getExistingLabels().add(table.getMeta().getLabel());
            uniqueNamingUtil.getExistingNames().add(table.getTableName());
            uniqueNamingUtil.getExistingSqlNames().add(table.getDbTable().getDbTableName());
        }
        return uniqueNamingUtil.getUniqueProperties(provided);
    }

    static void overrideChemicalTermsColumnType(Database db, ColumnOperation operation) throws Exception {
        // Operations without a Chemical Terms expression keep their column type.
        if (operation.getChemicalTermsExpression() == null) {
            return;
        }
        try {
            Class<?> valueClass = ChemicalTermsUtils.guessChemicalTermsReturnType(operation.getChemicalTermsExpression());
            if (valueClass == null) {
                // When the return type cannot be guessed, the column is typed as for String.
                valueClass = String.class;
            }
            String type = LiquibaseDataTypeHelper.guessSQLType(db, valueClass);
            // The column type is replaced only when it is missing or differs from the guessed SQL
            // type, and the change is logged.
            if (operation.getColumnType() == null || !operation.getColumnType().equals(type)) {
                LOG.info("override chemicalTerms column type: {} -> {}", operation.getColumnType(), type);
                operation.setColumnType(type);
            }
        } catch (ParseException e) {
            // A parse error propagates to the caller. Any other failure is only logged, and the
            // operation keeps the type it had before the failing step.
            throw e;
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
        }
    }

    /**
     * @param table
     * @param prop
     * @return skip
     */
    static boolean skipTableByName(TableDefinition table, DatabaseProperties prop) {
        // A null schema gives a DbTableInfo without schema. All comparisons below are
        // case-insensitive.
        DbTableInfo dbTable = new DbTableInfo(table.getSchema() == null ? null : table.getSchema().getName(), table.getName());
        // Both the SQL form and the plain table name are checked against the property table name
        // as a prefix. Names ending in "_ul" or "_cr", or containing "_md_", are skipped as well:
        // "compounds_ul" is skipped, while "compounds" is kept unless it matches the prefix.
        if (dbTable.getSql().toLowerCase().startsWith(prop.getPropertyTableName().toLowerCase())) {
            // Skip configuration tables
            return true;
        } else if (dbTable.getDbTableName().toLowerCase().startsWith(prop.getPropertyTableName().toLowerCase())) {
            // Same check on the table name, which can differ from the sql name
            return true;
        } else if (dbTable.getDbTableName().toLowerCase().endsWith("_ul") || dbTable.getDbTableName().toLowerCase().contains("_md_") || dbTable.getDbTableName().toLowerCase().endsWith("_cr")) {
            // Skip UNDO log, MD & CR tables
            return true;
        }

        return false;
    }
}
