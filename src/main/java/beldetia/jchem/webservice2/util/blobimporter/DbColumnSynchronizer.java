/*
 * Works out which column operations would bring a table in line with property statistics gathered
 * during an import. diff first matches each property to an existing column, by explicit mappings
 * and then by name. Each matched column gets a type change, a widening or nothing, and each
 * unmatched property becomes a new column. The existing columns come from the constructor, so one
 * synchronizer works from one snapshot of the table, and columns that match no property get no
 * operation at all.
 */
package beldetia.jchem.webservice2.util.blobimporter;

import beldetia.jchem.database.liquibase.LiquibaseDataTypeHelper;
import beldetia.jchem.importer.format.ImportFormatInformation;
import beldetia.jchem.webservice2.model.jchem.JChemDBUtilsHelper;
import beldetia.jchem.ws2base.util.database.SqlTypeHelper;
import beldetia.jchem.ws2common.dto.ColumnInfo;
import beldetia.jchem.ws2common.dto.ColumnOperation;
import beldetia.jchem.ws2common.dto.PropertyMapping;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.PropertyType;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import liquibase.database.Database;
import liquibase.datatype.LiquibaseDataType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbColumnSynchronizer {

    private static final Logger LOG = LoggerFactory.getLogger(DbColumnSynchronizer.class);

    private final Database db;
    /**
     * Snapshot of the table's columns; only its values are read, during matching.
     */
    private final Map<String, ColumnInfo> currentColumns;


    public DbColumnSynchronizer(final Map<String, ColumnInfo> currentColumns, final Database db) {
        this.currentColumns = currentColumns;
        this.db = db;
    }


    /**
     * Returns UPDATE operations for matched columns followed by CREATE operations for unmatched
     * properties; nothing is executed here.
     */
    public List<ColumnOperation> diff(final PropertiesStatistics propertiesStatistics, final List<PropertyMapping> columnMappings) throws Exception {

        if (columnMappings != null) {
            // Hands the mapping order to the statistics before the property list is read below;
            // this changes the statistics object passed in.
            propertiesStatistics.setOrderOfProperties(Lists.transform(columnMappings, PropertyMapping::getPropertyName));
        }
        LOG.info("diff for: {}", propertiesStatistics);

        // A linked set, so the properties left after removeAll below keep their order for column
        // creation.
        final Set<String> determinedPropertyNames = Sets.newLinkedHashSet(propertiesStatistics.getPropertyList());

        final Map<String, ColumnInfo> property2ColumnMapping = mapPropertyNames(columnMappings, determinedPropertyNames);

        List<ColumnOperation> columnOperations = Lists.newArrayList();

        Map<String, String> propToDbColumnMap = Maps.newLinkedHashMap();
        for (Map.Entry<String, ColumnInfo> entry : property2ColumnMapping.entrySet()) {
            String propertyName = entry.getKey();
            ColumnInfo columnInfo = entry.getValue();

            propToDbColumnMap.put(propertyName, columnInfo.getDbColumn().getDbColumnName());

            PropertyType determinedPropertyType = propertiesStatistics.getPropertyType(propertyName);
            // Properties without a database type produce no operation.
            if (determinedPropertyType.getDbType() == null) {
                continue;
            }

            int currentSqlTypeId = columnInfo.getDbColumn().getSqlDataTypeId();
            // The detected type is built with the property's maximum length, so its rendered SQL
            // string carries that size.
            int detectedSqlTypeId = ImportFormatInformation.getSqlTypeIdType(determinedPropertyType);

            LiquibaseDataType currentType = LiquibaseDataTypeHelper.getLiquibaseDataType(db, columnInfo.getDbColumn().getSqlDataTypeId());
            LiquibaseDataType detectedTypeForProperty = JChemDBUtilsHelper.constructLiquibaseType(db, detectedSqlTypeId, determinedPropertyType.getMaxLength());

            // CLOB and date columns are never retyped or resized, and a non-text column also stays
            // as it is when the detected type is assignable to it.
            if (skipTypeConversion(currentSqlTypeId, detectedSqlTypeId)) {
                LOG.debug("skip changing column type for {}: {} -> {}", columnInfo.getColumnName(), columnInfo.getDbColumn().getSize(), determinedPropertyType.getMaxLength());
                continue;
            }
            String detectedSqlType = LiquibaseDataTypeHelper.getSQLType(db, detectedTypeForProperty);

            // Text columns never get a new type here, only the size check below; other columns
            // whose type name differs from the detected one are retyped to the detected SQL type.
            if (!SqlTypeHelper.isTextType(currentSqlTypeId) && !isCompatible(currentType, detectedTypeForProperty, detectedSqlType)) {
                ColumnOperation op = new ColumnOperation();
                op.setOperation(ColumnOperation.OperationType.UPDATE);
                op.setColumnName(columnInfo.getColumnName());
                op.setColumnType(detectedSqlType);
                op.setDisplayType(determinedPropertyType.getDisplayType());
                columnOperations.add(op);
                LOG.debug("change column type for {}: {} -> {}", columnInfo.getColumnName(), columnInfo.getDbColumn().getTypeName(), op.getColumnType());
            } else {
                // Widens only sized columns. Example: a column of size 50 holding values up to 120
                // long gets its current type with 120 as a parameter; a column reporting size 0 is
                // never widened.
                if (columnInfo.getDbColumn().getSize() > 0 && determinedPropertyType.getMaxLength() > columnInfo.getDbColumn().getSize()) {
                    LOG.debug("change column size for {}: {} -> {}", columnInfo.getColumnName(), columnInfo.getDbColumn().getSize(), determinedPropertyType.getMaxLength());

                    ColumnOperation op = new ColumnOperation();
                    op.setOperation(ColumnOperation.OperationType.UPDATE);
                    op.setColumnName(columnInfo.getColumnName());

                    // The current type, not the detected one, is reused, so only its length
                    // changes.
                    currentType.addParameter(determinedPropertyType.getMaxLength());
                    op.setColumnType(LiquibaseDataTypeHelper.getSQLType(db, currentType));
                    columnOperations.add(op);
                } else {
                    LOG.debug("skip changing column size for {}: {} -> {}", columnInfo.getColumnName(), columnInfo.getDbColumn().getSize(), determinedPropertyType.getMaxLength());
                }
            }
        }

        // What remains are properties with no matching column; each becomes a CREATE operation.
        determinedPropertyNames.removeAll(property2ColumnMapping.keySet());
        columnOperations.addAll(createNewColumnOperations(db, determinedPropertyNames, propertiesStatistics));

        return columnOperations;
    }


    /**
     * The order of checks matters: the CLOB/date check wins over the text check, and text columns
     * are never skipped, so matched text columns always reach the size check in diff.
     */
    private boolean skipTypeConversion(int currentSqlType, int detectedSqlType) {
        if (SqlTypeHelper.isClob(currentSqlType) || SqlTypeHelper.isDateType(currentSqlType)) {
            return true;
        }
        if (SqlTypeHelper.isTextType(currentSqlType)) {
            return false;
        }
        if (SqlTypeHelper.isAssignable(detectedSqlType, currentSqlType)) {
            return true;
        }
        return false;
    }

    /**
     * Compares type names ignoring case; a match against either the detected Liquibase type name
     * or its rendered SQL string counts.
     */
    private static boolean isCompatible(LiquibaseDataType currentType, LiquibaseDataType detectedTypeForProperty, String detectedSqlType) {
        return detectedTypeForProperty.getName().toLowerCase().equals(currentType.getName().toLowerCase())
                || detectedSqlType.toLowerCase().equalsIgnoreCase(currentType.getName().toLowerCase());
    }


    private List<ColumnOperation> createNewColumnOperations(Database db, Set<String> newColumnNames, PropertiesStatistics propertiesStatistics) {
        final List<ColumnOperation> newColumns = new LinkedList<>();
        for (String newColumnName : newColumnNames) {
            ColumnOperation colOp = new ColumnOperation();
            colOp.setOperation(ColumnOperation.OperationType.CREATE);
            colOp.setColumnLabel(newColumnName);

            PropertyType stat = propertiesStatistics.getPropertyType(newColumnName);
            // Properties without a database type are dropped here, so the result can be shorter
            // than the set; the property name becomes the new column's label.
            if (stat.getDbType() == null) {
                continue;
            }

            int sqlTypeId = ImportFormatInformation.getSqlTypeIdType(stat);
            colOp.setColumnType(JChemDBUtilsHelper.constructTypeString(db, sqlTypeId, stat.getMaxLength()));

            colOp.setDisplayType(stat.getDisplayType());
            newColumns.add(colOp);
        }
        return newColumns;
    }


    /**
     * Builds property-to-column pairs. Explicit mappings count only when their property was seen
     * in the statistics; with duplicate keys the later mapping wins, and if two columns match one
     * property, the column iterated last wins.
     */
    private Map<String, ColumnInfo> mapPropertyNames(final List<PropertyMapping> columnMappings, final Set<String> determinedPropertyNames) {
        final Map<String, ColumnInfo> result = Maps.newHashMap();

        final Map<String, String> name2Property = Maps.newHashMap();
        final Map<String, String> label2Property = Maps.newHashMap();
        final Map<String, String> dbName2Property = Maps.newHashMap();
        if (columnMappings != null) {
            for (PropertyMapping mapping : columnMappings) {
                if (mapping.getPropertyName() == null) {
                    continue;
                }
                if (determinedPropertyNames.contains(mapping.getPropertyName())) {
                    if (mapping.getColumnName() != null) {
                        name2Property.put(mapping.getColumnName(), mapping.getPropertyName());
                    }
                    if (mapping.getColumnLabel() != null) {
                        label2Property.put(mapping.getColumnLabel(), mapping.getPropertyName());
                    }
                    if (mapping.getDbColumnName() != null) {
                        dbName2Property.put(mapping.getDbColumnName(), mapping.getPropertyName());
                    }
                }
            }
        }
        // properties found so far should be matched according to the following criteria:
        // 0. mapping based on column name
        // 1. mapping based on column label
        // 2. mapping based on DB column name
        // 3. column name vs property name
        // 4. column label vs property name
        // 5. DB column name vs property name (primary key columns excluded)

        for (ColumnInfo column : currentColumns.values()) {
            String matchedProperty = name2Property.get(column.getColumnName());
            if (matchedProperty == null) {
                matchedProperty = label2Property.get(column.getMeta().getLabel());
            }
            if (matchedProperty == null) {
                matchedProperty = dbName2Property.get(column.getDbColumn().getDbColumnName());
            }
            if (matchedProperty == null && determinedPropertyNames.contains(column.getColumnName())) {
                matchedProperty = column.getColumnName();
            }
            if (matchedProperty == null && determinedPropertyNames.contains(column.getMeta().getLabel())) {
                matchedProperty = column.getMeta().getLabel();
            }
            // The primary key exclusion applies only to this fallback; an explicit DB column name
            // mapping above can still match a primary key column.
            if (matchedProperty == null && determinedPropertyNames.contains(column.getDbColumn().getDbColumnName())
                    && !column.getDbColumn().getIsPrimaryKey()) {
                matchedProperty = column.getDbColumn().getDbColumnName();
            }

            // Unmatched columns are left out of the result and receive no operation.
            if (matchedProperty == null) {
                continue;
            }
            result.put(matchedProperty, column);
        }

        return result;
    }
}
