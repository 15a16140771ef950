/*
 * Routes the list of third-party check services to type-specific bill forms. Clicking a record's
 * number or name opens it modally in the form named by its type's formid instead of the default
 * bill. The New operation is replaced: enabled, audited types are loaded. With one type, its form
 * opens directly; with several, a single-select lookup list is shown and closedCallBack opens the
 * chosen type's form; with none, a tip is shown. showNewForm passes the type id as a custom
 * parameter so the new bill can preset its type.
 */
package kd.ai.gai.plugin.bill;

import kd.ai.gai.plugin.card.action.ShowListAction;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GaiThirdCheckServiceListPlugin  extends AbstractListPlugin {

    /**
     * Action id that ties the lookup list's close event back to this plugin's closedCallBack.
     */
    private static final String CACKBACK_THIRDCHECK_TYPE_F7LIST = "cackback_thirdcheck-type-F7List";
    public GaiThirdCheckServiceListPlugin() {

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if( args.getFieldName().equals("number") || args.getFieldName().equals("name")) {
            // Cancelling stops the default open, since each service is shown in the form of its
            // own type.
            args.setCancel(true);
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow current = billList.getCurrentSelectedRowInfo();

            Object selectedId = current.getPrimaryKeyValue();
            // get DynamicObject
            DynamicObject dObj = BusinessDataServiceHelper.loadSingle(selectedId, "gai_thirdcheck_service");

            // type.id is the id of the record's referenced type, whose formid picks the edit form.
            DynamicObject dObjType = getThirdCheckType(dObj.get("type.id"));

            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId(dObjType.getString("formid"));
            billShowParameter.setPkId(selectedId);
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);

            this.getView().showForm(billShowParameter);
        }
    }

    private DynamicObject getThirdCheckType(Object pkTypeId) {
        return BusinessDataServiceHelper.loadSingle(pkTypeId, "gai_thirdcheck_type");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only the "new" operation key is intercepted; other operations pass through unchanged.
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        if (operateKey.equals("new")) {
            args.setCancel(true);
            // Only types with enable = 1 and status C qualify; only the id is loaded, since
            // showNewForm reloads the chosen type.
            DynamicObject[] dObjTypes = BusinessDataServiceHelper.load("gai_thirdcheck_type", "id"
                    , new QFilter[]{ new QFilter("enable", "=", "1")
                    , new QFilter("status", "=", BillStatus.C) } );

            if( dObjTypes.length == 1 ) {
                showNewForm(dObjTypes[0].getPkValue());
            }else if( dObjTypes.length > 1 ) {
                ShowListAction showListAction = new ShowListAction("gai_thirdcheck_type", "bos_listf7", ShowType.Modal);
                // Lookup mode with single select makes the list hand the selected row back to the
                // close callback.
                showListAction.getListShowParameter().setLookUp(true);
                showListAction.getListShowParameter().setMultiSelect(false);
                showListAction.getListShowParameter().setShowUsed(true);
                showListAction.getListShowParameter().setShowApproved(true);
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("580");
                inlineStyleCss.setWidth("960");
                showListAction.getListShowParameter().getOpenStyle().setInlineStyleCss(inlineStyleCss);
                showListAction.getListShowParameter().setCloseCallBack(new CloseCallBack(this,CACKBACK_THIRDCHECK_TYPE_F7LIST));
                showListAction.operate(this.getView());
            }else {
                this.getView().showTipNotification("暂无支持的机审服务类型。");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if( closedCallBackEvent.getActionId().equals(CACKBACK_THIRDCHECK_TYPE_F7LIST) ) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Null return data means the list closed without a selection, so no form opens.
            if( returnData == null ) {
                return ;
            }

            // With single select, only the first selected row is read.
            Object pkTypeId = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();

            showNewForm(pkTypeId);
        }
    }

    private void showNewForm(Object pkTypeId) {
        DynamicObject dObjType = getThirdCheckType(pkTypeId);

        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setFormId(dObjType.getString("formid"));
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        billShowParameter.setStatus(OperationStatus.ADDNEW);

        //自定义参数
        billShowParameter.setCustomParam("type", pkTypeId);

        this.getView().showForm(billShowParameter);
    }
}
