package kd.ai.gai.core.n2aparam;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.bos.dataentity.utils.StringUtils;

/**
 * The product's settings for the vendor's cloud services, kept as one JSON parameter of
 * gai_n2a_param_config: the cloud platform's address (cloudUrl), the target the platform issues
 * codes for (target), the official knowledge service's address (knowledgeUrl) and, under each
 * edition's name, the product id the knowledge service knows it by.
 */
public final class N2aParamConfig {
    /** The parameter that holds the settings. */
    public static final String APP_CONFIG_INFO = "vip_knowledge_config";

    private N2aParamConfig() {
    }

    /** The settings; empty when the parameter is not set. */
    public static JSONObject getAppConfigInfo() {
        String value = GaiParamConfigService.getConfigValue(APP_CONFIG_INFO);
        return StringUtils.isEmpty(value) ? new JSONObject() : JSON.parseObject(value);
    }
}
