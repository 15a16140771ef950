// Stand-in for the host's import context: the import page, the bill imported into and the import's options (importtype, KeyFields ...).
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class ImportContext {
    /** The import page; plug-ins read it by reflection, as they do on the host. */
    private final IFormView view;
    private final String billFormId;
    private final Map<String, Object> option = new HashMap<>();

    public ImportContext(IFormView view, String billFormId) {
        this.view = view;
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public void addOption(String key, Object value) {
        option.put(key, value);
    }
}
