/* Stand-in for the importer's description of an input file's properties and their columns. */
package beldetia.jchem.importer.format;

import beldetia.jchem.db.CdTableField;
import beldetia.jchem.importer.util.SimpleUniqueNameGenerator;
import beldetia.jchem.importer.util.UniqueNameGenerator;
import beldetia.jchem.ws2base.util.database.SqlTypes;
import beldetia.jchem.ws2common.dto.DBColumnOptions;
import beldetia.jchem.ws2common.importer.PropertiesStatistics;
import beldetia.jchem.ws2common.importer.PropertyType;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The properties found in the first records of an input file, with the table column each one
 * goes into: a unique SQL name made from the property name and a type that holds its values.
 */
public class ImportFormatInformation {

    /**
     * Makes SQL column names: upper case ASCII letters, digits and '_', starting with a letter
     * (else "C_" is put before), at most 30 characters; a taken name gets "_2", "_3"... Names are
     * compared ignoring case.
     */
    public static final UniqueNameGenerator JCHEM_SQL_UNIQUE_NAME_GENERATOR = new SqlUniqueNameGenerator();

    /**
     * Length of a text column whose length is not given.
     */
    private static final int DEFAULT_TEXT_LENGTH = 255;
    /**
     * Longest text kept in a VARCHAR column; longer texts go into a CLOB.
     */
    private static final int MAX_VARCHAR_LENGTH = 4000;

    private final List<DBColumnOptions> additionalDataColumnOptions = Lists.newArrayList();
    private final Map<String, String> propertiesToColumnsMap = Maps.newLinkedHashMap();

    /**
     * Takes one column per property, in the order of the statistics. Column names avoid the
     * structure table's own columns.
     */
    public ImportFormatInformation(PropertiesStatistics properties) {
        List<String> reserved = Lists.transform(Arrays.asList(CdTableField.values()), CdTableField::getFieldName);
        List<String> propertyNames = properties.getPropertyList();
        Map<String, String> sqlNames = JCHEM_SQL_UNIQUE_NAME_GENERATOR.createUniqueMapping(propertyNames, reserved);
        for (String property : propertyNames) {
            PropertyType type = properties.getPropertyType(property);
            int sqlType = getSqlTypeIdType(type);
            DBColumnOptions column = new DBColumnOptions();
            column.setName(sqlNames.get(property));
            column.setLabel(property);
            column.setTypeName(SqlTypes.getUnifiedTypeName(sqlType));
            if (sqlType == Types.VARCHAR) {
                column.setSize(estimatedLength(type == null || type.getMaxLength() <= 0 ? null : type.getMaxLength()));
            }
            column.setDisplayType(type == null ? null : type.getDisplayType());
            additionalDataColumnOptions.add(column);
            propertiesToColumnsMap.put(property, column.getName());
        }
    }

    /**
     * The columns to create for the properties, in property order.
     */
    public List<DBColumnOptions> getAdditionalDataColumnOptions() {
        return additionalDataColumnOptions;
    }

    /**
     * Property name to SQL column name, in property order.
     */
    public Map<String, String> getPropertiesToColumnsMap() {
        return propertiesToColumnsMap;
    }

    /**
     * The length to give a text column: the given length, or 255 when none is given.
     */
    public static int estimatedLength(Integer length) {
        return length == null ? DEFAULT_TEXT_LENGTH : length;
    }

    /**
     * The java.sql.Types code of the column type for the property type. Text longer than 4000
     * characters needs a CLOB; a property without a known type is stored as VARCHAR.
     */
    public static int getSqlTypeIdType(PropertyType propertyType) {
        if (propertyType == null || propertyType.getDbType() == null) {
            return Types.VARCHAR;
        }
        switch (propertyType.getDbType()) {
            case INT:
                return Types.INTEGER;
            case DOUBLE:
                return Types.DOUBLE;
            case BOOLEAN:
                return Types.BOOLEAN;
            case DATETIME:
                return Types.TIMESTAMP;
            case BLOB:
                return Types.BLOB;
            case STRING:
                return propertyType.getMaxLength() > MAX_VARCHAR_LENGTH ? Types.CLOB : Types.VARCHAR;
            default:
                throw new IllegalStateException("Unhandled enum value: " + propertyType.getDbType());
        }
    }

    private static final class SqlUniqueNameGenerator extends SimpleUniqueNameGenerator {
        private static final int MAX_LENGTH = 30;

        @Override
        protected String normalize(String name) {
            String result = name.trim().toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_]+", "_");
            if (!result.isEmpty() && !Character.isLetter(result.charAt(0))) {
                result = "C_" + result;
            }
            return truncate(result, MAX_LENGTH);
        }

        @Override
        protected String withNumber(String base, int number) {
            String suffix = "_" + number;
            return truncate(base, MAX_LENGTH - suffix.length()) + suffix;
        }

        @Override
        protected String compareKey(String name) {
            return name.toUpperCase(Locale.ROOT);
        }

        private static String truncate(String name, int length) {
            return name.length() > length ? name.substring(0, length) : name;
        }
    }
}
