/*
 * Starts the standalone assistant form by running the shared initialisation as soon as new data is
 * created.
 */
package kd.ai.gai.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;

public class GaiAssistantPlugin extends AbstractGaiAssistantPlugin{

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView formView = this.getView();
        assistantFormInit(formView,null,10000L);
    }
}
