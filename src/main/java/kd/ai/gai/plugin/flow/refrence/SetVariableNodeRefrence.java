/*
 * A set-variable node offers no parameters for reference in old mode.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.Collections;
import java.util.List;

import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

/**
 * 设置变量节点
 */
public class SetVariableNodeRefrence extends AbstractNodeRefrence {

	@Override
	public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
		return Collections.emptyList();
	}

}
