/*
 * Opens a bill form on a given view, either as a new record or as an existing record identified by
 * a primary key. It reuses the form id, show type and target key held by ShowFormAction. operate
 * builds a BillShowParameter from those values, together with this action's own status, key and
 * optional caption.
 */
package kd.ai.gai.plugin.card.action;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class ShowBillAction extends ShowFormAction {

    /**
     * The pk id.
     * 如果有表单pk传入，就用这个的pkId打开这个表单，无则是新建这个表单
     */
    private Object pkId;

    /**
     * The operation status.
     * 如果有表单状态传入，就打开这个表单的动作，无则是新建这个表单动作
     */
    private OperationStatus operationStatus;
    //自定义标题
    private String title;

    /**
     * 初始化基础表单action
     *
     * @param formId   表单id
     * @param showType 表单打开方式
     */
    public ShowBillAction(String formId, ShowType showType) {
        super(formId, showType);
        // Without a key, the bill always opens in add-new status.
        this.operationStatus = OperationStatus.ADDNEW;
    }

    public ShowBillAction(String formId, ShowType showType, Object pkId, OperationStatus operationStatus) {
        super(formId, showType);
        this.pkId = pkId;
        //新建状态传过来，改为查看，因为传进来的是pkid，那么就是打开已有的，所以要改成查看
        if (operationStatus == OperationStatus.ADDNEW)
            operationStatus = OperationStatus.VIEW;
        // Only ADDNEW is rewritten; any other status passed in, including null, is kept as given.
        this.operationStatus = operationStatus;
    }

    public ShowBillAction(String formId, ShowType showType, Object pkId, OperationStatus operationStatus, String title) {
        super(formId, showType);
        this.pkId = pkId;
        this.title = title;
        //新建状态传过来，改为查看，因为传进来的是pkid，那么就是打开已有的，所以要改成查看
        if (operationStatus == OperationStatus.ADDNEW)
            operationStatus = OperationStatus.VIEW;
        this.operationStatus = operationStatus;
    }

    @Override
    public void operate(IFormView view) {
        showForm(view);
    }

    private void showForm(IFormView view) {
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(formId);
        billShowParameter.getOpenStyle().setShowType(showType);
        billShowParameter.setStatus(operationStatus);
        if (!StringUtils.isEmpty(title)) {
            billShowParameter.setCaption(title);
        }
        if (StringUtils.isNotEmpty(targetKey))
            billShowParameter.getOpenStyle().setTargetKey(targetKey);
        // A page id is set only when a key is present, so new bills get no explicit page id from
        // this action.
        if (pkId != null) {
            billShowParameter.setPkId(pkId);
            billShowParameter.setPageId(getBillPageId(view));
        }
        view.showForm(billShowParameter);
    }

    //使用currentView的PageId 保证不同tab页面中的打开格式不同
    private String getBillPageId(IFormView currentView) {
        // Slashes are stripped from the key before the parts are joined. For page id "p1", form
        // "gai_tool" and key "10/20", the result is "p1_gai_tool_1020". The same view, form and
        // key always yield the same id.
        String pkValue = pkId.toString().replace("/", "");
        return currentView.getPageId() + "_" + formId + "_" + pkValue;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
