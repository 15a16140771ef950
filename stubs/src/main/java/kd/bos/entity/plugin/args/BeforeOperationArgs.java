// Stand-in for the host's operation-step arguments (BeforeOperationArgs): the rows the operation goes on with, and why it stops.
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationArgs {
    private final List<ExtendedDataEntity> selectedRows = new ArrayList<>();
    private String cancelMessage;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
        for (int i = 0; i < dataEntities.length; i++) {
            selectedRows.add(new ExtendedDataEntity(dataEntities[i], i, 0));
        }
    }

    /** The rows the operation goes on with; plug-ins may remove rows from it. */
    public List<ExtendedDataEntity> getSelectedRows() {
        return selectedRows;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
