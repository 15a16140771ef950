/*
 * Adds no behaviour of its own: it inherits everything from GaiPromptTemplatePlugin and only
 * declares click listening and a logger.
 */
package kd.ai.gai.plugin;

import kd.ai.gai.plugin.prompt.GaiPromptTemplatePlugin;
import kd.bos.form.control.events.ClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class GaiPromptPlugin extends GaiPromptTemplatePlugin implements ClickListener {
    private static final Log logger = LogFactory.getLog(GaiPromptPlugin.class);

}
