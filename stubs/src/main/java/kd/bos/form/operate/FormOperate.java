// Stand-in for the host's form operation: an operation key of a given type run on a view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate {
    private String operateKey;
    private String type;
    private transient IFormView view;
    private OperateOption option = OperateOption.create();
    private kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedData;
    private kd.bos.entity.datamodel.ListSelectedRow listFocusRow;
    private final java.util.Map<String, Object> parameter = new java.util.HashMap<>();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    /** On a list: the rows selected when the operation ran. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    /** On a list: the row that had the focus when the operation ran, or null. */
    public kd.bos.entity.datamodel.ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }

    public void setListFocusRow(kd.bos.entity.datamodel.ListSelectedRow listFocusRow) {
        this.listFocusRow = listFocusRow;
    }

    /** The operation's parameters, which plug-ins may add to before it runs. */
    public java.util.Map<String, Object> getParameter() {
        return parameter;
    }
}
