package beldetia.jchem.ws2base.util;

import java.math.BigDecimal;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses text values into typed values.
 */
public final class DataTypeUtils {

    /**
     * Date forms tried in this order; a form matches only when it reads the whole text. ISO 8601
     * forms come first (the JSON form of dates is the first one), then common local forms.
     */
    private static final String[] DATE_PATTERNS = {
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm",
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd",
        "MM/dd/yyyy HH:mm:ss",
        "MM/dd/yyyy",
        "dd.MM.yyyy HH:mm:ss",
        "dd.MM.yyyy",
        "EEE MMM dd HH:mm:ss zzz yyyy"
    };

    private DataTypeUtils() {
        //utility class
    }

    /**
     * Parses the text as the given type: Double, BigDecimal, Boolean ("true"/"false", "yes"/"no",
     * "1"/"0") or java.util.Date (see {@link #DATE_PATTERNS}). Surrounding white space is ignored;
     * null or blank text gives null.
     *
     * @throws IllegalArgumentException when the text is not a value of the type, or the type is not
     *         supported
     */
    public static Object getValue(String value, Class<?> type) {
        String text = value == null ? "" : value.trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            if (type == Double.class) {
                return Double.valueOf(text);
            } else if (type == BigDecimal.class) {
                return new BigDecimal(text);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Not a " + type.getSimpleName() + " value: " + value, e);
        }
        if (type == Boolean.class) {
            return parseBoolean(text);
        }
        if (type == Date.class) {
            return parseDate(text);
        }
        throw new IllegalArgumentException("Unsupported value type: " + type.getName());
    }

    private static Boolean parseBoolean(String text) {
        String lower = text.toLowerCase(Locale.ENGLISH);
        if ("true".equals(lower) || "yes".equals(lower) || "1".equals(lower)) {
            return Boolean.TRUE;
        }
        if ("false".equals(lower) || "no".equals(lower) || "0".equals(lower)) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("Not a Boolean value: " + text);
    }

    private static Date parseDate(String text) {
        // 'Z' as zone is read by the XXX patterns; SimpleDateFormat is not thread safe, so each
        // parse gets its own instances.
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        throw new IllegalArgumentException("Not a Date value: " + text);
    }
}
