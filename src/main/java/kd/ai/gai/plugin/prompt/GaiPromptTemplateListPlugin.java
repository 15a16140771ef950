package kd.ai.gai.plugin.prompt;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.service.AiccService;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * List plugin of the prompt templates, and base of the prompt list: knows the names of the model
 * services the rows name by number.
 */
public class GaiPromptTemplateListPlugin extends AbstractListPlugin {

    /**
     * The enabled model-service instances, number to name; a new map on each call.
     */
    protected Map<String, String> getLlmService() {
        Map<String, String> services = new HashMap<>();
        for (Map<String, Object> service : AiccService.getLlmList()) {
            services.put((String) service.get("number"), (String) service.get("name"));
        }
        return services;
    }
}
