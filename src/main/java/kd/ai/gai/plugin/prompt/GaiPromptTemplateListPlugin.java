package kd.ai.gai.plugin.prompt;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.service.AiccService;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * List plugin of the prompt templates, and base of the prompt list: knows the names of the model
 * services the rows name by number.
 */
public class GaiPromptTemplateListPlugin extends AbstractListPlugin {

    /** A list opened with the custom parameter enable (the template pickers: "1") shows only the rows of that status. */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object enable = getView().getFormShowParameter().getCustomParam("enable");
        if (enable != null) {
            e.getQFilters().add(new QFilter("enable", "=", enable));
        }
    }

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
