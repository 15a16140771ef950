/*
 * Carries the outcome of checking one parameter reference: a status, the parameter found and its
 * node, all filled through setters.
 */
package kd.ai.gai.plugin.flow.refrence;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

/**
 * 引用参数校验结果
 */
public class RefrenceParamValidateResult {
	private Node refrenceNode;// 引用参数对应的节点
	/**
	 * Callers read this whenever the status is not NODE_NOTEXISTS, so it should be set for every
	 * other status.
	 */
	private RefrenceParam refrenceParam;// 引用参数信息
	private RefrenceParamValidateStatus status;// 引用参数状态

	public RefrenceParam getRefrenceParam() {
		return refrenceParam;
	}

	public RefrenceParamValidateStatus getStatus() {
		return status;
	}

	public Node getRefrenceNode() {
		return refrenceNode;
	}

	public void setRefrenceParam(RefrenceParam refrenceParam) {
		this.refrenceParam = refrenceParam;
	}

	public void setStatus(RefrenceParamValidateStatus status) {
		this.status = status;
	}

	public void setRefrenceNode(Node refrenceNode) {
		this.refrenceNode = refrenceNode;
	}

}
