// Stand-in for the host's bill status on opening: new, edit or view.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW
}
