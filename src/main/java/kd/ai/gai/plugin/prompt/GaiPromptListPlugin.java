/*
 * Replaces the list's data provider so that each loaded row shows a service name in its
 * language_model column, looked up by the stored service ID. The lookup map is static, so all
 * pages of this plugin share it; initialize fills it from getLlmService and pageRelease empties
 * it.
 */
package kd.ai.gai.plugin.prompt;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.mvc.list.ListDataProvider;

public class GaiPromptListPlugin extends GaiPromptTemplateListPlugin {

    private static Map<String, String> mapllmService = null;

    @Override
    public void initialize() {
        super.initialize();
        //变量可能已在pageRelease中被清空，为空时重新获取
        if (mapllmService == null || mapllmService.size() == 0) {
            mapllmService = getLlmService();
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Empties the shared map rather than dropping it, so any page still open keeps the same
        // map object but loses its entries until an initialize refetches them.
        mapllmService.clear();
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        BillListDataProvider billListDataProvider = new BillListDataProvider();
        args.setListDataProvider(billListDataProvider);
    }

    public static class BillListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            rows.forEach(dynamicObject -> {
                String serviceId = dynamicObject.getString("language_model");
                // An ID missing from the map gives "" rather than the raw ID. For example, a row
                // holding an ID the map has no entry for is shown blank.
                if (mapllmService.containsKey(serviceId)) {
                    String serviceName = mapllmService.get(serviceId);
                    dynamicObject.set("language_model", serviceName);
                } else {
                    //如果未配置，则置空
                    dynamicObject.set("language_model", "");
                }
            });
            return rows;
        }
    }
}
