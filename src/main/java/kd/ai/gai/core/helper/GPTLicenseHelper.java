package kd.ai.gai.core.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * Which of the product's business objects (agents, task flows) the licence lets the tenant use.
 */
public final class GPTLicenseHelper {
    private static final Log log = LogFactory.getLog(GPTLicenseHelper.class);

    private GPTLicenseHelper() {
    }

    /**
     * The licensed subset of the given objects of an entity (gai_agent, gai_process); a new,
     * mutable set, empty when the licence service grants the product nothing.
     */
    public static Set<Long> getUseBizIds(String entityNumber, Set<Long> bizIds) {
        Set<Long> usable = new HashSet<>();
        if (bizIds == null || bizIds.isEmpty()) {
            return usable;
        }
        if (hasLicense()) {
            usable.addAll(bizIds);
        } else {
            log.info("no licence for {} {}", entityNumber, bizIds);
        }
        return usable;
    }

    /** Whether the host's licence service grants the product a licence. */
    public static boolean hasLicense() {
        try {
            return LicenseServiceHelper.getProductInfo() != null;
        } catch (KDBizException e) {
            log.info("licence refused: {}", e.getMessage());
            return false;
        }
    }
}
