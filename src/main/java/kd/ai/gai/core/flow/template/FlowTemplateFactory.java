package kd.ai.gai.core.flow.template;

import java.util.Optional;

import kd.ai.gai.core.engine.json.JsonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The flow templates (gai_process_template): the list the designer offers and the flow of one
 * template.
 */
public final class FlowTemplateFactory {

    private static final String ENTITY_TEMPLATE = "gai_process_template";
    private static final String KEY_FLOW = "flow";

    private FlowTemplateFactory() {
    }

    /**
     * The enabled templates with number, name, description, preset flag and group (name and
     * modification time).
     */
    public static DynamicObject[] getFlowTemplateList() {
        return BusinessDataServiceHelper.load(ENTITY_TEMPLATE,
                "number, name, servicedesc, ispreset, group, group.name, group.modifytime",
                new QFilter[]{new QFilter("enable", "=", "1")});
    }

    /**
     * The template with the id, holding its flow; empty when there is no such template or it
     * has no flow.
     */
    public static Optional<FlowTemplate> getTemplateById(Long id) {
        if (id == null) {
            return Optional.empty();
        }
        DynamicObject templateDO = BusinessDataServiceHelper.loadSingle(ENTITY_TEMPLATE,
                new QFilter[]{new QFilter("id", "=", id)});
        if (templateDO == null || StringUtils.isBlank(templateDO.getString(KEY_FLOW))) {
            return Optional.empty();
        }
        FlowTemplate template = new FlowTemplate();
        template.setFlow(JsonUtil.fromBase64String(templateDO.getString(KEY_FLOW)));
        return Optional.of(template);
    }
}
