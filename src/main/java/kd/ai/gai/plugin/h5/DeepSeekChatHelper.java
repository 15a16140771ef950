/*
 * Reads the assistant id set up for the mobile DeepSeek chat. The id sits in the parameter table,
 * in the row named ai_h5_ds_assistant, with the id stored as text.
 */
package kd.ai.gai.plugin.h5;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * h5-移动端-deepseek 助手ID
 */
public class DeepSeekChatHelper {
    // 表 参数配置
    private final static String GAI_N2A_PARAM_CONFIG = "gai_n2a_param_config";
    private final static String AI_H5_DS_ASSISTANT = "ai_h5_ds_assistant";
    private final static String AI_H5_MODEL_R1 = "ai_h5_model_r1";
    private final static String AI_H5_MODEL_V3 = "ai_h5_model_v3";
    private final static String[] AI_H5_DS_MODEL = {AI_H5_MODEL_R1, AI_H5_MODEL_V3};


    /**
     * 获取 deepseek 移动端配置的助手id
     *
     * @return id
     */
    public static Long getAssId() {
        // Returns null when the row is missing, its value is blank, or the value does not parse as
        // a long; for example "123" gives 123L and "abc" gives null.
        DynamicObject load = BusinessDataServiceHelper.loadSingle(GAI_N2A_PARAM_CONFIG, new QFilter[]{new QFilter("name", "=", AI_H5_DS_ASSISTANT)});
        if (load != null) {
            String assId = load.getString("value");
            if (StringUtils.isNotBlank(assId)) {
                try {
                    return Long.parseLong(assId);
                } catch (Exception e) {
                    return null;
                }
            }
        }

        return null;
    }

}
