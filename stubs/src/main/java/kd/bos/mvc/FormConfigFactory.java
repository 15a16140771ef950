// Stand-in for the host's form configuration factory: the configuration a list is opened with, or why it cannot open.
package kd.bos.mvc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.list.ListShowParameter;
import kd.bos.standin.Meta;

public final class FormConfigFactory {
    private FormConfigFactory() {
    }

    /** The list's configuration; "cancel" and "cancelMessage" say that it cannot open. */
    public static Map<String, Object> createConfig(ListShowParameter parameter) {
        Map<String, Object> config = new HashMap<>();
        config.put("formId", parameter.getFormId());
        config.put("billFormId", parameter.getBillFormId());
        Meta list = Meta.find(parameter.getFormId());
        Meta entity = Meta.find(parameter.getBillFormId());
        if (list == null || entity == null) {
            config.put("cancel", true);
            config.put("cancelMessage", "no metadata for " + (list == null ? parameter.getFormId() : parameter.getBillFormId()));
        } else {
            config.put("caption", entity.name);
        }
        return config;
    }
}
