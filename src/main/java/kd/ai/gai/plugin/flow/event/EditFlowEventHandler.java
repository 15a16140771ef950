/*
 * Switches the editor to editing the flow itself through ViewService, ignoring the event
 * arguments.
 */
package kd.ai.gai.plugin.flow.event;

import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.ViewService;

public class EditFlowEventHandler implements IEventHandler{

    @Override
    public void handleEvent(String eventArgs) {
        FlowEditingContext.get().getService(ViewService.class).setCurrentEditFlow();
    }
}
