package kd.ai.gai.plugin.repo;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GaiRepoShowDbLog extends AbstractFormPlugin {

    private static final String show_testuser = "show_testuser";
    private static final String show_testtime = "show_testtime";
    private static final String show_log = "show_log";
    private static final String largetext_dblog = "largetext_dblog";

    /**
     * This method is raised after binding data.
     */
    @Override
    public void afterBindData(EventObject e) {
         // Get the form parameter
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String testuser = (String) parameter.getCustomParam(show_testuser);
        String testtime = (String) parameter.getCustomParam(show_testtime);
        String dblog = (String) parameter.getCustomParam(show_log);

        // Splice assignment
        // Concatenate the logs into a single paragraph and assign values to the form controls
        if (testuser.isEmpty() && testtime.isEmpty()) {
            this.getModel().setValue(largetext_dblog, dblog);
        } else {
            this.getModel().setValue(largetext_dblog,
                    "测试人: " + testuser +
                    "\n测试时间: " + testtime +
                    "\n检查日志: " + dblog);
        }
        // The control is refreshed so the value set in afterBindData appears on the client.
        this.getView().updateView(largetext_dblog);
    }

}
