// Stand-in for the host's date utilities.
package kd.bos.service;

import java.util.Calendar;
import java.util.Date;

public final class KDDateUtils {
    private KDDateUtils() {
    }

    public static Date now() {
        return new Date();
    }

    /** The start of today. */
    public static Date today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static Date addDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }
}
