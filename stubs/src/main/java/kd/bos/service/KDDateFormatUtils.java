// Stand-in for the host's date formats.
package kd.bos.service;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public final class KDDateFormatUtils {
    private KDDateFormatUtils() {
    }

    /** A new date format, "yyyy-MM-dd". */
    public static DateFormat getDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd");
    }
}
