package kd.ai.gai.plugin.card.action;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Opens a form in the given way; shown in a container of the page when a target key is set.
 */
public class ShowFormAction implements NavigationAction {
    /** The form to open. */
    protected String formId;
    /** How it opens. */
    protected ShowType showType;
    /** The container it opens in, when it opens inside the page. */
    protected String targetKey;

    public ShowFormAction(String formId, ShowType showType) {
        this.formId = formId;
        this.showType = showType;
    }

    @Override
    public void operate(IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (StringUtils.isNotEmpty(targetKey)) {
            parameter.getOpenStyle().setTargetKey(targetKey);
        }
        view.showForm(parameter);
    }
}
