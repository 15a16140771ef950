package kd.ai.gai.core.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Whether the tenant and the user have signed the agreements.
 */
public final class GptPrivacyHelper {
    private static final String ENTITY_TENANT_AGREEMENT = "gai_tenant_agreement";
    private static final String ENTITY_USER_AGREEMENT = "gai_user_agreement";

    private GptPrivacyHelper() {
    }

    public static boolean isTenantAgree(String tenantId) {
        return QueryServiceHelper.exists(ENTITY_TENANT_AGREEMENT,
                new QFilter[]{new QFilter("tenantid", "=", tenantId), new QFilter("isagree", "=", true)});
    }

    /** Whether the user has agreed to the privacy policy; with signing switched off, every user has. */
    public static boolean isUserAgree(long userId) {
        return kd.ai.gai.core.util.AgentAppParamsUtils.privacyAgreementNotSign() || QueryServiceHelper.exists(ENTITY_USER_AGREEMENT,
                new QFilter[]{new QFilter("user", "=", userId), new QFilter("isagree", "=", true)});
    }
}
