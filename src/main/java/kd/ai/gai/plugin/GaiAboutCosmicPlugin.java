/*
 * Before data binding, fills the about form's "version" field with the cosmic_ai industry version,
 * prefixed with "V".
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.bos.dbversion.IndustryVersionService;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 关于星瀚版本界面扩展
 *
 */
public class GaiAboutCosmicPlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 界面填写版本号
        String version = IndustryVersionService.getVersion("cosmic_ai", "kingdee").getVersion();
        this.getModel().setValue("version", String.format("V%s",version));
    }
}
