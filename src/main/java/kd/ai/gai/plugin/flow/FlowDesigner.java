/*
 * Opens a flow for editing in a designer view. The constructor sets up the shared
 * FlowEditingContext for that view and takes the model and event services from it. initFlow
 * handles two cases. A new flow gets localized start and end names, a parameter mode and system
 * inputs. A stored flow gets its system inputs added again and its old start and end labels
 * renamed. Both cases save the flow back through the model service. Page events go to the event
 * service, and release clears the context the constructor set up.
 */
package kd.ai.gai.plugin.flow;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.enuz.field.type.VarFieldType;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.plugin.flow.services.FlowEventService;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

public class FlowDesigner {

	/**
	 * These names replace the old "start" and "end" labels on stored flows.
	 */
	private static final String INPUTS_NODE = "inputs";
	private static final String OUTPUTS_NODE = "outputs";

	private ModelService modelService;
	private FlowEditingContext flowEditingContext;
	private FlowEventService eventService;

	public FlowEditingContext getEditingContext() {
		return this.flowEditingContext;
	}

	public FlowDesigner(IFormView processView) {
		// The same view is passed as both arguments. NodePropertyDesigner passes the parent view
		// and its own view instead.
		FlowEditingContext.initContext(processView, processView);
		flowEditingContext = FlowEditingContext.get();
		modelService = flowEditingContext.getService(ModelService.class);
		eventService = flowEditingContext.getService(FlowEventService.class);
	}

	public void handleFlowEvent(String eventName, String eventArgs) {
		eventService.invokeEvent(eventName, eventArgs);
	}

	public void initFlow() {
		Flow flow = modelService.getFlow();
		if (flow == null) {
			flow = new Flow();
			flow.initNewFlow();
			// 修改开始节点和结束节点名称
			flow.getStart().setName(
					ResManager.loadKDString("输入", "GaiProcessPlugin_0", "ai-gai-plugin", new Object[0]));
			flow.getStart().setDesc(
					ResManager.loadKDString("输入", "GaiProcessPlugin_0", "ai-gai-plugin", new Object[0]));
			flow.getEnd().setName(
					ResManager.loadKDString("输出", "GaiProcessPlugin_1", "ai-gai-plugin", new Object[0]));
			flow.getEnd().setDesc(
					ResManager.loadKDString("输出", "GaiProcessPlugin_1", "ai-gai-plugin", new Object[0]));
			// The mode must be set before addSystemParams, because that method uses the mode to
			// choose its branch.
			this.setFlowParamMode(flow);
			addSystemParams(flow);
			modelService.updateFlow(flow);
		} else {
			// A stored flow keeps its mode. System parameters are added on every load, so the
			// helpers must skip entries that already exist; initSystemVar checks by name.
			addSystemParams(flow);
			compatibleWithOldData(flow);
			modelService.updateFlow(flow);
		}
	}

	/**
	 * In VARIABLE mode the start node adds its system parameter definitions. Any other mode,
	 * including a null one, falls back to system input variables.
	 */
	private void addSystemParams(Flow flow) {
		if (ParamMode.VARIABLE.name().equals(flow.getParamMode())) {
			flow.getStart().addSystemParamDefinition();
		} else {
			initSystemVar(flow);
		}
	}

	private void setFlowParamMode(Flow flow) {
		IFormView view = getEditingContext().getService(ViewService.class).getDesignerView();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		// Only a Boolean true gives PROPERTY mode. If the parameter is absent or false, the mode
		// is VARIABLE.
		Boolean isOldFlow = (Boolean) formShowParameter.getCustomParam("new_old_flow");
		if (isOldFlow != null && isOldFlow) {
			flow.setParamMode(ParamMode.PROPERTY.name());
		} else {
			flow.setParamMode(ParamMode.VARIABLE.name());
		}
	}

	/**
	 * Each missing variable is put at index 0, so new entries end up in reverse order of the
	 * checks. Starting from [x], all four missing gives [chat_environment, user_input,
	 * chat_history, chat_sessionid, x]. Variables that already exist keep their place.
	 */
	private void initSystemVar(Flow flow) {
		List<Var> inputVars = flow.getStart().getInputVars();
		if (inputVars == null) {
			// A new list is not yet attached to the start node, so the setInputVars call at the
			// end is needed to store it.
			inputVars = new ArrayList<>(10);
		}
		if (!this.containsVar(inputVars, "system.chat_sessionid")) {
			inputVars.add(0, new Var("system.chat_sessionid", VarFieldType.STRING.getType(),
					ResManager.loadKDString("会话ID", "GaiProcessPlugin_9", "ai-gai-plugin", new Object[0])));
		}
		if (!this.containsVar(inputVars, "system.chat_history")) {
			inputVars.add(0, new Var("system.chat_history", VarFieldType.STRING.getType(),
					ResManager.loadKDString("对话历史", "GaiProcessPlugin_10", "ai-gai-plugin", new Object[0])));
		}
		if (!this.containsVar(inputVars, "system.user_input")) {
			inputVars.add(0, new Var("system.user_input", VarFieldType.STRING.getType(),
					ResManager.loadKDString("用户输入", "GaiProcessPlugin_11", "ai-gai-plugin", new Object[0])));
		}
		if (!this.containsVar(inputVars, "system.chat_environment")) {
			inputVars.add(0, new Var("system.chat_environment", VarFieldType.STRING.getType(),
					ResManager.loadKDString("使用环境", "GaiProcessPlugin_24", "ai-gai-plugin", new Object[0])));
		}
		flow.getStart().setInputVars(inputVars);
	}

	/**
	 * Matches on the exact name. A null or empty list, or a blank key, gives false.
	 */
	private boolean containsVar(List<Var> inputVars, String key) {
		if (inputVars == null || inputVars.isEmpty() || StringUtils.isBlank(key)) {
			return false;
		}
		for (Var var : inputVars) {
			if (key.equals(var.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the exact old names are replaced. Both name and description become the fixed "inputs"
	 * or "outputs", and any other name is left alone.
	 */
	private void compatibleWithOldData(Flow flow) {
		if ("start".equals(flow.getStart().getName())) {
			flow.getStart().setName(INPUTS_NODE);
			flow.getStart().setDesc(INPUTS_NODE);
		}
		if ("end".equals(flow.getEnd().getName())) {
			flow.getEnd().setName(OUTPUTS_NODE);
			flow.getEnd().setDesc(OUTPUTS_NODE);
		}
	}

	public void release() {
		FlowEditingContext.release();
	}
	
	public void lockFlow() {
		this.getEditingContext().getService(ViewService.class).lockFlow();
	}
}
