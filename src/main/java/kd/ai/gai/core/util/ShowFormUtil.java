package kd.ai.gai.core.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Opening forms from the product's pages.
 */
public final class ShowFormUtil {

    private ShowFormUtil() {
    }

    /** Opens a form in place of the current one, under the given caption. */
    public static void showFormInCurrentForm(IFormView view, String formId, String caption) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        view.showForm(parameter);
    }

    /**
     * The page id of a bill opened from a main view: the same for the same form and record, so
     * that opening a record again shows the page already open.
     */
    public static String getBillPageId(IFormView mainView, String formId, String pk) {
        return (mainView == null ? "" : mainView.getPageId()) + "_" + formId + "_" + (pk == null ? "" : pk.replace("/", ""));
    }
}
