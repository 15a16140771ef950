package kd.ai.gai.core.service.agent;

import kd.ai.gai.core.domain.dto.agent.annotations.FormAnnotation;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * Opens the forms that answers of the chat point to.
 */
public final class AnnotationService {
    private AnnotationService() {
    }

    /**
     * Opens the form of an annotation from a view: on its record when it names one, with its
     * caption, custom parameters and show type (a new main tab when none or an unknown one).
     */
    public static void showFormByAnnotation(IFormView view, FormAnnotation annotation) {
        FormShowParameter parameter;
        if (StringUtils.isNotEmpty(annotation.getPkId())) {
            BillShowParameter billParameter = new BillShowParameter();
            billParameter.setPkId(annotation.getPkId());
            parameter = billParameter;
        } else {
            parameter = new FormShowParameter();
        }
        parameter.setFormId(annotation.getFormId());
        if (StringUtils.isNotEmpty(annotation.getCaption())) {
            parameter.setCaption(annotation.getCaption());
        }
        if (annotation.getCustomParams() != null) {
            annotation.getCustomParams().forEach(parameter::setCustomParam);
        }
        parameter.getOpenStyle().setShowType(showType(annotation.getShowType()));
        view.showForm(parameter);
    }

    private static ShowType showType(String name) {
        for (ShowType type : ShowType.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return ShowType.MainNewTabPage;
    }
}
