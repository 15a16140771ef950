// Stand-in for the host's form view: what a plug-in can do to the open page.
package kd.bos.form;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/**
 * Declares what a plug-in may do to an open page: reach its model, controls, cache and related
 * views, show, hide or enable parts, open or close forms, run operations, and raise notices,
 * confirm boxes and client call-backs.
 */
public interface IFormView {
    String getPageId();

    String getEntityId();

    String getFormId();

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    IFormView getParentView();

    IFormView getMainView();

    IFormView getView(String pageId);

    IFormView getViewNoPlugin(String pageId);

    /** Brings the page to the front. */
    void activate();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void setStatus(OperationStatus status);

    void setFormTitle(LocaleString title);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, Map<String, Object> meta);

    void showForm(FormShowParameter parameter);

    void close();

    void returnDataToParent(Object data);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int duration);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int duration);

    void showErrorNotification(String msg);

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showErrMessage(String msg, String detail);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    /** A confirm box that no plug-in hears the answer of. */
    void showConfirm(String msg, MessageBoxOptions options);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener);

    void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
                     ConfirmCallBackListener listener, Map<Integer, String> buttonNames);

    void showLoading(LocaleString text);

    void hideLoading();

    void addClientCallBack(String key, int milliseconds);

    void addClientCallBack(String key);

    void openUrl(String url);

    void previewAttachment(Map<String, Object> attachment);

    void sendFormAction(IFormView view);

    void addCustomControls(String... keys);

    void createControlIndex(List<Control> controls);

    void cacheFormShowParameter();

    <T> T getService(Class<T> type);

    void addService(Class<?> type, Object service);
}
