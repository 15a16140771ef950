// Stand-in for the host's workflow service: showing a bill's flow chart is recorded on the page that asked.
package kd.bos.servicehelper.workflow;

import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.mvc.SessionManager;
import kd.bos.standin.FormView;

public final class WorkflowServiceHelper {
    private WorkflowServiceHelper() {
    }

    /** Shows the workflow chart of a bill from the page pageId. */
    public static void viewFlowchart(String pageId, Object billPkId, OpenStyle openStyle) {
        IFormView view = SessionManager.getCurrent().getView(pageId);
        if (view instanceof FormView) {
            ((FormView) view).record("workflow chart of bill " + billPkId
                    + (openStyle == null ? "" : " (" + openStyle.getShowType() + ")"));
        }
    }
}
