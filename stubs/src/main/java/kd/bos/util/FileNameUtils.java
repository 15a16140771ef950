// Stand-in for the host's file name utilities: where a bill's image is kept in the file service.
package kd.bos.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public final class FileNameUtils {
    private FileNameUtils() {
    }

    /** A new path for an image of a bill: tenant, account, entity, month and a unique folder, then the file name. */
    public static String getBillImageFileName(String tenantId, String accountId, String entityNumber, String fileName) {
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        String unique = UUID.randomUUID().toString().replace("-", "");
        return String.join("/", "", tenantId, accountId, entityNumber, month, unique, fileName);
    }
}
