/*
 * Before the saveprocess item runs, builds an avatar image from the template's name through
 * ImageParam.createImages and stores it in the avatar field when one is produced, so the parent's
 * beforeItemClick then proceeds with the avatar already set.
 */
package kd.ai.gai.plugin.process;

import java.util.Optional;

import kd.ai.gai.core.agent.tool.model.ImageParam;
import kd.ai.gai.plugin.GaiProcessPlugin;
import kd.bos.form.control.events.BeforeItemClickEvent;

public class GaiProcessTemplatePlugin extends GaiProcessPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("saveprocess".equals(evt.getOperationKey())) {
            handleImageForSelectedProgramme();
        }
        super.beforeItemClick(evt);
    }

    private void handleImageForSelectedProgramme() {
        String name = getModel().getValue("name").toString();
        Optional<String> images = ImageParam.createImages(name,"processtemplate");
        images.ifPresent(s -> getModel().setValue("avatar", s));
    }
}
