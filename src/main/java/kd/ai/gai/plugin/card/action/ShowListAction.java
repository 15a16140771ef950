package kd.ai.gai.plugin.card.action;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;

/**
 * Opens the list of a bill in the given list form; callers adjust the list's show parameter
 * (look-up, selection, callback ...) before it opens.
 */
public class ShowListAction extends ShowFormAction {
    private final ListShowParameter listShowParameter = new ListShowParameter();

    /**
     * @param billFormId the bill whose rows are listed
     * @param listFormId the list form that shows them
     * @param showType   how the list opens
     */
    public ShowListAction(String billFormId, String listFormId, ShowType showType) {
        super(listFormId, showType);
        listShowParameter.setBillFormId(billFormId);
        listShowParameter.setFormId(listFormId);
        listShowParameter.getOpenStyle().setShowType(showType);
    }

    public ListShowParameter getListShowParameter() {
        return listShowParameter;
    }

    @Override
    public void operate(IFormView view) {
        if (StringUtils.isNotEmpty(targetKey)) {
            listShowParameter.getOpenStyle().setTargetKey(targetKey);
        }
        view.showForm(listShowParameter);
    }
}
