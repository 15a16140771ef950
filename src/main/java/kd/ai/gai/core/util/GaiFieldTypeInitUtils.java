package kd.ai.gai.core.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.service.AiccService;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;

/**
 * The items of the model and variable-type drop-downs.
 */
public final class GaiFieldTypeInitUtils {
    private GaiFieldTypeInitUtils() {
    }

    /**
     * One item per enabled model-service instance: its number as value, its name marked as a
     * configured instance as caption. The task and the record id are not used to narrow the list.
     */
    public static List<ComboItem> createLlmComboItem(String task, String id) {
        List<ComboItem> items = new ArrayList<>();
        String configured = ResManager.loadKDString("实例已配置", "GaiFieldTypeInitUtils_0", "ai-gai-core");
        for (Map<String, Object> service : AiccService.getLlmList()) {
            items.add(new ComboItem(new LocaleString(service.get("name") + "（" + configured + "）"),
                    (String) service.get("number")));
        }
        return items;
    }

    /** The model-service instances with their number and model tags (JSON [{tagKey}]). */
    @SuppressWarnings("rawtypes")
    public static List<Map> getServicesCache() {
        return new ArrayList<>(AiccService.getLlmList());
    }

    public static List<ComboItem> createVarTypeComboItem() {
        return createVarTypeComboItem(VarFieldType.COMMON_VAR_FIELD_TYPE);
    }

    public static List<ComboItem> createVarTypeComboItem(VarFieldType[] types) {
        List<ComboItem> items = new ArrayList<>(types.length);
        for (VarFieldType type : types) {
            items.add(new ComboItem(new LocaleString(type.getName()), type.getType()));
        }
        return items;
    }
}
