package kd.ai.gai.plugin.utils;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Opening pages in the main window's tabs.
 */
public final class PopAppUtils {

    private PopAppUtils() {
    }

    /**
     * Opens a form in a new tab of the main window, once per form and record: when the tab of
     * that form and pkId is still open it is brought to the front instead. A form that edits a
     * stored entity opens that record for editing; any other form gets pkId through its custom
     * parameters only.
     */
    public static void showFormOnlyOnce(IFormView view, String formId, String caption, Map<String, Object> params, Object pkId) {
        IFormView mainView = view.getMainView() == null ? view : view.getMainView();
        String pageId = mainView.getPageId() + "_" + formId + "_" + pkId;
        IFormView opened = view.getView(pageId);
        if (opened != null) {
            opened.activate();
            return;
        }
        FormConfig config = FormMetadataCache.getFormConfig(formId);
        FormShowParameter parameter;
        if (pkId != null && formId.equalsIgnoreCase(config.getEntityTypeId())) {
            BillShowParameter bill = new BillShowParameter();
            bill.setPkId(pkId);
            bill.setStatus(OperationStatus.EDIT);
            parameter = bill;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(formId);
        parameter.setPageId(pageId);
        parameter.setCaption(caption);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
