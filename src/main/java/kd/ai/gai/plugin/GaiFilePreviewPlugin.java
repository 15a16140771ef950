/*
 * Previews an attachment described entirely by the form's custom show parameters. Once data is
 * bound, those parameters are logged and handed unchanged to the view's attachment preview.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GaiFilePreviewPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(GaiFilePreviewPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        log.info("gai预览文件：{}",params);
        getView().previewAttachment(params);
    }
}
