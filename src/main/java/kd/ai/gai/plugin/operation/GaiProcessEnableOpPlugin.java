/*
 * Sets each process's publish flag from its enable field when the operation's transaction begins.
 */
package kd.ai.gai.plugin.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * 智能流程 点击启用操作插件
 */
public class GaiProcessEnableOpPlugin extends AbstractOperationServicePlugIn{
	
	private static final String KEY_PUBLISH = "publish";
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Both fields must be loaded, because "enable" is read and "publish" is written on the
		// entities below.
		e.getFieldKeys().add("enable");
		e.getFieldKeys().add(KEY_PUBLISH);
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		DynamicObject[] dObjProcesses = e.getDataEntities();
		for(DynamicObject dynamicObject:dObjProcesses){
			// Only the string "1" counts as enabled; any other value sets publish to false.
			boolean bEnable = dynamicObject.getString("enable").equals("1");
			dynamicObject.set(KEY_PUBLISH, bEnable);
		}

	}
}
