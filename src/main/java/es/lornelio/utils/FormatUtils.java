package es.lornelio.utils;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Number formats of the reports.
 */
public final class FormatUtils {

    private FormatUtils() {
    }

    /**
     * The format of counts and measures for a locale, with grouping.
     */
    public static NumberFormat getNumber(final Locale locale) {
        // A new instance on each call, since NumberFormat is not thread-safe. For example, 1234.5
        // gives "1,234.5" in English and "1.234,5" in Spanish.
        return NumberFormat.getNumberInstance(locale);
    }
}
