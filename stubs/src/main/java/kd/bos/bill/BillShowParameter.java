// Stand-in for the host's bill show parameter: a form opened on a stored bill by key.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
        if (pkId != null && getStatus() == OperationStatus.ADDNEW) {
            setStatus(OperationStatus.EDIT);
        }
    }

    /** The status the bill opens in, which is the form's status. */
    public void setBillStatus(BillOperationStatus billStatus) {
        setStatus(OperationStatus.valueOf(billStatus.name()));
    }
}
