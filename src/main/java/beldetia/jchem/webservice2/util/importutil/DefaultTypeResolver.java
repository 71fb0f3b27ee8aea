package beldetia.jchem.webservice2.util.importutil;

import beldetia.jchem.ws2base.util.DataTypeUtils;
import beldetia.jchem.ws2common.dto.FieldType;
import beldetia.jchem.ws2common.dto.PropertyMapping;
import beldetia.jchem.ws2common.importer.PropertyType;
import beldetia.jchem.ws2common.importer.TypeResolver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Detects the type of imported values. Typed values keep their type: whole numbers in the 32-bit
 * range are INT, other numbers DOUBLE (whole numbers beyond the range STRING, to keep every
 * digit), booleans BOOLEAN, dates DATETIME, byte arrays BLOB. Text is read for what it holds:
 * "42" is INT, "-1.5e3" DOUBLE, "true" or "FALSE" BOOLEAN, a date that
 * {@link DataTypeUtils} reads (such as "2020-01-31") DATETIME, anything else STRING. Whole
 * numbers with a leading zero ("007") stay text. Blank text tells nothing. The length is that of
 * the value's text form.
 */
public class DefaultTypeResolver implements TypeResolver {
    private static final Pattern INTEGER = Pattern.compile("[+-]?(0|[1-9]\\d*)");
    private static final Pattern DECIMAL = Pattern.compile("[+-]?((0|[1-9]\\d*)(\\.\\d+)?|\\.\\d+)([eE][+-]?\\d+)?");
    private static final Pattern DATE_LIKE = Pattern.compile("\\d.*[-/.:].*\\dZ?|\\w{3} \\w{3} .*\\d{4}");

    public DefaultTypeResolver() {
    }

    /**
     * The types are detected from the values alone; the mappings do not change them.
     */
    public DefaultTypeResolver(List<PropertyMapping> propertyMappings) {
    }

    @Override
    public PropertyType resolve(String propertyName, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return resolveText((String) value);
        }
        int length = String.valueOf(value).length();
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return new PropertyType(PropertyType.DbType.INT, length, FieldType.INTEGER);
        }
        if (value instanceof Long || value instanceof BigInteger) {
            boolean fits = value instanceof Long
                    ? (Long) value >= Integer.MIN_VALUE && (Long) value <= Integer.MAX_VALUE
                    : ((BigInteger) value).bitLength() < 32;
            return fits ? new PropertyType(PropertyType.DbType.INT, length, FieldType.INTEGER)
                    : new PropertyType(PropertyType.DbType.STRING, length, FieldType.TEXT);
        }
        if (value instanceof Double || value instanceof Float || value instanceof BigDecimal) {
            return new PropertyType(PropertyType.DbType.DOUBLE, length, FieldType.DOUBLE);
        }
        if (value instanceof Boolean) {
            return new PropertyType(PropertyType.DbType.BOOLEAN, length, FieldType.BOOLEAN);
        }
        if (value instanceof Date) {
            return new PropertyType(PropertyType.DbType.DATETIME, length, FieldType.DATETIME);
        }
        if (value instanceof byte[]) {
            return new PropertyType(PropertyType.DbType.BLOB, ((byte[]) value).length, FieldType.BINARY);
        }
        return resolveText(String.valueOf(value));
    }

    private static PropertyType resolveText(String value) {
        String text = value.trim();
        if (text.isEmpty()) {
            return null;
        }
        int length = value.length();
        if (INTEGER.matcher(text).matches()) {
            try {
                long number = Long.parseLong(text);
                if (number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE) {
                    return new PropertyType(PropertyType.DbType.INT, length, FieldType.INTEGER);
                }
            } catch (NumberFormatException e) {
                // too long for a long: kept as text below
            }
            return new PropertyType(PropertyType.DbType.STRING, length, FieldType.TEXT);
        }
        if (DECIMAL.matcher(text).matches()) {
            return new PropertyType(PropertyType.DbType.DOUBLE, length, FieldType.DOUBLE);
        }
        String lower = text.toLowerCase(Locale.ENGLISH);
        if ("true".equals(lower) || "false".equals(lower)) {
            return new PropertyType(PropertyType.DbType.BOOLEAN, length, FieldType.BOOLEAN);
        }
        if (DATE_LIKE.matcher(text).matches()) {
            try {
                DataTypeUtils.getValue(text, Date.class);
                return new PropertyType(PropertyType.DbType.DATETIME, length, FieldType.DATETIME);
            } catch (IllegalArgumentException e) {
                // not a date: text
            }
        }
        return new PropertyType(PropertyType.DbType.STRING, length, FieldType.TEXT);
    }
}
