// Stand-in for the host's licence service: nothing here is licensed, so every licence question is refused.
package kd.bos.servicehelper.license;

import java.util.Map;

import kd.bos.exception.KDBizException;

public final class LicenseServiceHelper {
    private LicenseServiceHelper() {
    }

    /** The licensed product's details; always refused, as no product is licensed. */
    public static Map<String, String> getProductInfo() {
        throw new KDBizException("not licensed");
    }
}
