package kd.ai.gai.plugin.flow.refrence;

/**
 * 引用参数状态
 */
public enum RefrenceParamValidateStatus {
	/**
	 * Only PASS means the reference is usable. The other three each produce a message.
	 */
	PASS, //引用正常
	NODE_NOTEXISTS,//节点已被删除
	NODE_NOTPARENT,//不是父节点 
	PARAM_NOTEXISTS//参数定义不存在
}
