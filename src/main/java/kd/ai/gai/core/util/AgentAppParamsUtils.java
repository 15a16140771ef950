package kd.ai.gai.core.util;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The app parameters of the agent platform.
 */
public final class AgentAppParamsUtils {
    private static final String APP_ID = "3ACHGCGWU9MJ";
    private static final String NOTSIGN = "notsign";

    private AgentAppParamsUtils() {
    }

    /** Whether signing the privacy agreement is switched off for the tenant. */
    public static boolean privacyAgreementNotSign() {
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam(APP_ID, OrgUnitServiceHelper.getRootOrgId()));
        return Boolean.parseBoolean(String.valueOf(params.get(NOTSIGN)));
    }
}
