/*
 * Lists a start node's inputs for reference, dropping system inputs the config does not ask for.
 * Old mode switches on each exact input name. New mode filters the inherited list by substring
 * match on each parameter value. The two modes gate the chat history differently: the old one uses
 * isAddUserChatHistory, the new one isAddChatHistory.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

import org.apache.commons.lang3.StringUtils;

/**
 * Start类型节点
 */
public class StartNodeRefrence extends AbstractNodeRefrence {

	@Override
	public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
		Node node = this.getNode();
		List<Var> inputVarList = ((Start) node).getInputVars();
		List<RefrenceParam> refrenceParamList = new ArrayList<>(inputVarList.size());
		for (Var var : inputVarList) {
			String name = var.getName();
			RefrenceParam param;
			// Session id and chat history are both gated by isAddUserChatHistory, user input by
			// isAddUserInput.
			switch (name) {
			case "system.chat_sessionid":
			case "system.chat_history":
				if (config.isAddUserChatHistory()) {
					param = RefrenceParam.create(node, name);
					refrenceParamList.add(param);
				}
				break;
			case "system.user_input":
				if (config.isAddUserInput()) {
					param = RefrenceParam.create(node, name);
					refrenceParamList.add(param);
				}
				break;
			// Any other input is kept whenever its name is not empty.
			default:
				if (StringUtils.isNotEmpty(name)) {
					refrenceParamList.add(RefrenceParam.create(node, name));
				}
				break;
			}
		}
		return refrenceParamList;
	}

	/**
	 * 开始节点引用参数获取（支持系统参数过滤）
	 */
	@Override
	public List<RefrenceParam> getOutParamsNew(RefrenceDataConfig config) {
		// Substring matching means a value like a node-prefixed "system.user_input" is still
		// caught; blank values are always dropped.
		List<RefrenceParam> refrenceParamList = super.getOutParamsNew(config);
		return refrenceParamList.stream()
				.filter(
						refrenceParam -> {
							String paramValue = refrenceParam.getParamValue();
							if (StringUtils.isBlank(paramValue)) {
								return false;
							}
							if (paramValue.contains("system.chat_history")) {
								return config.isAddChatHistory();
							}
							if (paramValue.contains("system.chat_sessionid")
								|| paramValue.contains("system.user_chat_history")) {
								return config.isAddUserChatHistory();
							}
							if (paramValue.contains("system.user_input")) {
								return config.isAddUserInput();
							}
							return true;
						}).collect(Collectors.toList());
	}

}
