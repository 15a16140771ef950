// Stand-in for the host's job form: dispatching a job opens its progress form, which runs the job in this process.
package kd.bos.schedule.form;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public final class JobForm {
    /** The progress form's id. */
    static final String FORM_ID = "bos_jobform";
    /** The custom parameter of the progress form that holds the JobFormInfo. */
    static final String PARAM = "jobFormInfo";

    private JobForm() {
    }

    /**
     * Opens the job's progress form from the view. The job runs there; when it ends the form
     * returns {"taskinfo": the task as JSON} to the close call-back of the info and closes.
     */
    public static void dispatch(JobFormInfo info, IFormView view) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(FORM_ID);
        p.setCaption(info.getCaption());
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam(PARAM, info);
        p.setCloseCallBack(info.getCloseCallBack());
        view.showForm(p);
    }
}
