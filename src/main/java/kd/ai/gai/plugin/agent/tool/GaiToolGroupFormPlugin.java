/*
 * Prefills a new tool group. Its org comes from the "createOrg" value in the opening page's cache
 * when that value is non-blank, and otherwise from the current request's org; the parent group is
 * cleared.
 */
package kd.ai.gai.plugin.agent.tool;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GaiToolGroupFormPlugin extends AbstractFormPlugin {
    private static final String USE_ORG = "createOrg";
    private static final String PROP_ORG = "org";
    private static final String PARENT = "parent";


    @Override
    public void afterCreateNewData(EventObject e) {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        // The parent page is fetched without running its plugins, and only its page cache is read.
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);

        long useOrgId = RequestContext.get().getOrgId();
        String useOrg = parentView.getPageCache().get(USE_ORG);
        if(StringUtils.isNotBlank(useOrg)){
            useOrgId = Long.parseLong(useOrg);
        }
        this.getModel().setValue(PROP_ORG, useOrgId);
        // Setting parent to null leaves the new group with no parent group, whatever default the
        // model held.
        this.getModel().setValue(PARENT, null);
    }


}
