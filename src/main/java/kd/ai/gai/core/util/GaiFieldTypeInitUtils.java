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
     * configured instance as caption. A task (a chat in a flow or a prompt) gets chat models only;
     * without a task every instance is offered.
     */
    public static List<ComboItem> createLlmComboItem(String task, String id) {
        List<ComboItem> items = new ArrayList<>();
        String configured = ResManager.loadKDString("实例已配置", "GaiFieldTypeInitUtils_0", "ai-gai-core");
        for (Map<String, Object> service : task == null ? AiccService.getServiceList() : AiccService.getLlmList()) {
            items.add(new ComboItem(new LocaleString(service.get("name") + "（" + configured + "）"),
                    (String) service.get("number")));
        }
        return items;
    }

    /** The model-service instances with their number and model tags (JSON [{tagKey}]). */
    @SuppressWarnings("rawtypes")
    public static List<Map> getServicesCache() {
        return new ArrayList<>(AiccService.getServiceList());
    }

    public static List<ComboItem> createVarTypeComboItem() {
        return createVarTypeComboItem(VarFieldType.COMMON_VAR_FIELD_TYPE);
    }

    private static final java.util.Set<kd.ai.gai.core.enuz.LLM> EMBEDDING_MODELS = AiccService.EMBEDDING_MODELS;

    /** One item per enabled embedding-model instance: its number as value and as caption. */
    public static List<ComboItem> createEmbeddingComboItem() {
        List<ComboItem> items = new ArrayList<>();
        for (Map<String, Object> service : AiccService.getServiceList()) {
            if (EMBEDDING_MODELS.contains(kd.ai.gai.core.enuz.LLM.parse((String) service.get("llm")))) {
                items.add(new ComboItem(new LocaleString((String) service.get("name")), (String) service.get("number")));
            }
        }
        return items;
    }

    /** The embedding-model items offered to structured repositories. */
    public static List<ComboItem> createRepoEmbeddingComboItem() {
        return createEmbeddingComboItem();
    }

    /** The number of the first enabled embedding-model instance; null when there is none. */
    public static String getFirstEnableEmbedding() {
        List<ComboItem> items = createEmbeddingComboItem();
        return items.isEmpty() ? null : items.get(0).getValue();
    }

    /** One item per enabled rerank-model instance (a model key naming "rerank"); a list the caller may extend. */
    public static List<ComboItem> createRerankComboItem() {
        List<ComboItem> items = new ArrayList<>();
        for (Map<String, Object> service : AiccService.getServiceList()) {
            Object llm = service.get("llm");
            if (llm != null && llm.toString().toLowerCase(java.util.Locale.ROOT).contains("rerank")) {
                items.add(new ComboItem(new LocaleString((String) service.get("name")), (String) service.get("number")));
            }
        }
        return items;
    }

    /**
     * The type text the designer shows for an array of the item type, e.g. "Array<Object>".
     */
    /**
     * One item per parameter type, value and caption being the type's text; ARRAY is offered as
     * one item per item type ("Array<String>", ... , "Array<Object>").
     */
    public static List<ComboItem> createParamTypeComboItem() {
        return createParamTypeComboItem(kd.ai.gai.core.flow.param.dimension.ParamType.values());
    }

    /**
     * The items of the given parameter types only (see {@link #createParamTypeComboItem()}); the
     * list may be changed by the caller.
     */
    public static List<ComboItem> createParamTypeComboItem(kd.ai.gai.core.flow.param.dimension.ParamType[] types) {
        List<ComboItem> items = new ArrayList<>();
        for (kd.ai.gai.core.flow.param.dimension.ParamType type : types) {
            if (type == kd.ai.gai.core.flow.param.dimension.ParamType.ARRAY) {
                for (kd.ai.gai.core.flow.param.dimension.ParamType item : kd.ai.gai.core.flow.param.dimension.ParamType.values()) {
                    if (item != kd.ai.gai.core.flow.param.dimension.ParamType.ARRAY) {
                        String text = buildDisplayedArrayType(item);
                        items.add(new ComboItem(new LocaleString(text), text));
                    }
                }
            } else {
                items.add(new ComboItem(new LocaleString(type.getDesc()), type.getDesc()));
            }
        }
        return items;
    }

    public static String buildDisplayedArrayType(kd.ai.gai.core.flow.param.dimension.ParamType itemType) {
        return kd.ai.gai.core.flow.param.dimension.ParamType.ARRAY.getDesc() + "<" + itemType.getDesc() + ">";
    }

    /**
     * The chat-model instance to use for a model number from elsewhere (a template): the number
     * itself when an instance here has it, otherwise the first chat-model instance (neither
     * embedding nor rerank); null when there is none.
     */
    public static String getDefaultLLMService(String number) {
        String first = null;
        for (Map<String, Object> service : AiccService.getLlmList()) {
            String llm = service.get("llm") == null ? "" : service.get("llm").toString();
            if (EMBEDDING_MODELS.contains(kd.ai.gai.core.enuz.LLM.parse(llm))
                    || llm.toLowerCase(java.util.Locale.ROOT).contains("rerank")) {
                continue;
            }
            String serviceNumber = (String) service.get("number");
            if (serviceNumber != null && serviceNumber.equals(number)) {
                return serviceNumber;
            }
            if (first == null) {
                first = serviceNumber;
            }
        }
        return first;
    }

    /**
     * The rerank-model instance to use for a model number from elsewhere (a template): the number
     * itself when an instance here has it, otherwise the first rerank instance; null when there
     * is none.
     */
    public static String getDefaultRerankService(String number) {
        List<ComboItem> items = createRerankComboItem();
        for (ComboItem item : items) {
            if (item.getValue().equals(number)) {
                return number;
            }
        }
        return items.isEmpty() ? null : items.get(0).getValue();
    }

    public static List<ComboItem> createVarTypeComboItem(VarFieldType[] types) {
        List<ComboItem> items = new ArrayList<>(types.length);
        for (VarFieldType type : types) {
            items.add(new ComboItem(new LocaleString(type.getName()), type.getType()));
        }
        return items;
    }
}
