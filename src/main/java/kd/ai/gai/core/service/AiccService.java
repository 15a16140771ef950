package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The model-service instances registered in aicc_service: which are enabled, and how to reach one.
 */
public final class AiccService {
    private static final String ENTITY = "aicc_service";

    private AiccService() {
    }

    private static DynamicObject[] enabled() {
        return BusinessDataServiceHelper.load(ENTITY, "id,number,name,llm,url,apikey,modeltags,enable,limit,agentids",
                new QFilter[]{new QFilter("enable", "=", "1")}, "number");
    }

    /** The numbers of the enabled model-service instances. */
    public static List<String> getAiccInstanceList() {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : enabled()) {
            numbers.add(row.getString("number"));
        }
        return numbers;
    }

    /** The enabled chat-model instances as maps (see queryLlmAiccService): neither embedding nor rerank models. */
    public static List<Map<String, Object>> getLlmList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : enabled()) {
            String llm = row.getString("llm") == null ? "" : row.getString("llm");
            if (!EMBEDDING_MODELS.contains(kd.ai.gai.core.enuz.LLM.parse(llm))
                    && !llm.toLowerCase(java.util.Locale.ROOT).contains("rerank")) {
                list.add(toMap(row));
            }
        }
        return list;
    }

    /** The embedding models the product knows: an instance of one of them vectorises text and does not chat. */
    public static final java.util.Set<kd.ai.gai.core.enuz.LLM> EMBEDDING_MODELS = java.util.EnumSet.of(
            kd.ai.gai.core.enuz.LLM.AZURE_EMBEDDING_ADA_002, kd.ai.gai.core.enuz.LLM.BAIDU_EMBEDDING_V1);

    /** Every enabled instance as a map, whatever its model's task. */
    public static List<Map<String, Object>> getServiceList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject row : enabled()) {
            list.add(toMap(row));
        }
        return list;
    }

    /**
     * An enabled instance by number: number, name, llm (the model key), url, apikey, modelTags;
     * an empty map when there is none.
     */
    public static Map<String, Object> queryLlmAiccService(String number) {
        if (number == null) {
            return new HashMap<>();
        }
        for (DynamicObject row : enabled()) {
            if (number.equals(row.getString("number"))) {
                return toMap(row);
            }
        }
        return new HashMap<>();
    }

    private static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", row.getPkValue());
        map.put("number", row.getString("number"));
        map.put("name", row.getString("name"));
        map.put("llm", row.getString("llm"));
        map.put("url", row.getString("url"));
        map.put("apikey", row.getString("apikey"));
        map.put("modelTags", row.getString("modeltags"));
        // configured when its API address is set; a limited instance serves only the agents it names
        map.put("active", row.getString("url") != null && !row.getString("url").isEmpty());
        map.put("limit", row.getBoolean("limit"));
        map.put("agentIdsTag", row.getString("agentids"));
        return map;
    }
}
