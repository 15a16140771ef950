/*
 * In the business-object configuration list, a click on the repo_name hyperlink replaces the
 * default link handling by opening the linked repository record in a new main tab.
 */
package kd.ai.gai.plugin.nl2api;

import java.util.EventObject;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc 业务对象配置表单
 */
public class BizobjCfgFormListPlugin extends AbstractListPlugin {

    private static final String KEY_REPO_NAME = "repo_name";
    private static final String GAI_N2A_BIZOBJ_CFG = "gai_n2a_bizobj_cfg";
    private static final String KEY_REPO = "repo";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);


    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if (StringUtils.equalsIgnoreCase(KEY_REPO_NAME, fieldName)) {
            // Cancelling first means the list's own hyperlink handling does not run; only the form
            // opened below is shown.
            args.setCancel(true);
            BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = linkClickEvent.getCurrentRow();
            // The clicked row gives only its primary key, so the configuration record is loaded to
            // reach its repo reference. That reference's primary key becomes the id of the
            // repository form being opened.
            DynamicObject bizobjCfgDo = BusinessDataServiceHelper.loadSingle(currentRow.getPrimaryKeyValue(), GAI_N2A_BIZOBJ_CFG);
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId(GaiFormIdEnum.GAI_REPO_INFO.getId());
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bsp.setPkId(bizobjCfgDo.getDynamicObject(KEY_REPO).getPkValue());
            this.getView().showForm(bsp);
        }
    }
}
