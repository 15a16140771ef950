package kd.ai.gai.core.api.mservice;

import java.util.UUID;

/**
 * Helpers of the calls to the product's micro-services.
 */
public final class MserviceResultHelper {

    private MserviceResultHelper() {
    }

    /** A new id for one request to a micro-service, so its log lines can be found together. */
    public static String buildRequestId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
