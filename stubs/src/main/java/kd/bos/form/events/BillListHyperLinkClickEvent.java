// Stand-in for the host's list hyperlink-click event: the field, row and selected-row info of a clicked list link.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BillListHyperLinkClickEvent extends HyperLinkClickEvent {
    private static final long serialVersionUID = 1L;
    private final ListSelectedRow currentRow;

    public BillListHyperLinkClickEvent(Object source, String fieldName, int rowIndex, ListSelectedRow currentRow) {
        super(source, fieldName, rowIndex);
        this.currentRow = currentRow;
    }

    /** The row whose link was clicked. */
    public ListSelectedRow getCurrentRow() {
        return currentRow;
    }
}
