/*
 * Runs the registered IFlowSaveListener instances through three phases of a process save:
 * transaction begin, transaction end, and after the operation. Each phase decodes the Base64 flow
 * string on the first data entity into a Flow, wraps it with that entity and the operation options
 * in a FlowOperationManager, and calls the matching listener method. Only the begin phase depends
 * on the "flowdesignersave" option variable. It also assigns an id when the entity has none and
 * writes the flow back after the listeners have run, so the later phases decode that version.
 * Entities after the first are not handled in any phase.
 */
package kd.ai.gai.plugin.operation;

import java.util.Set;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.plugin.flow.listener.FlowOperationListenerManager;
import kd.ai.gai.plugin.flow.listener.FlowOperationManager;
import kd.ai.gai.plugin.flow.listener.IFlowSaveListener;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 智能流程 保存操作插件
 */
public class GaiProcessSaveOpPlugin extends AbstractOperationServicePlugIn{
	private static final Log logger = LogFactory.getLog(GaiProcessSaveOpPlugin.class);

	/**
	 * Holds the process flow as a Base64 string, which JsonUtil converts to and from a Flow.
	 */
	private static final String KEY_PROCESS_FLOWSTR = "flow";
	private static final String KEY_ENTRYENTITY_INPUT = "input";
	private static final String KEY_ENTRYENTITY_OUTPUT = "output";
	private static final String KEY_INPUT_TYPE = "input_type";
	private static final String KEY_INPUT_NAME = "input_name";
	private static final String KEY_INPUT_DESC = "input_desc";
	private static final String KEY_INPUT_MUSTINPUT = "input_mustinput";
	private static final String KEY_INPUT_SOURCEPARAM = "input_sourceparam";
	private static final String SEPERATOR = "#";
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Every phase reads this field, so it must be loaded with the entities.
		e.getFieldKeys().add(KEY_PROCESS_FLOWSTR);
	}
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		OperateOption operateOption = getOption();
        // Saves without this option variable skip id assignment, the begin listeners and the
        // write-back, but the end and after phases still run on the stored string.
        if (!operateOption.containsVariable("flowdesignersave")) {
            return;
        }

		DynamicObject dObjProcess = e.getDataEntities()[0];
		Flow flow = null;

		// A blank string leaves flow null, and the method returns without calling any listener.
		String flowStr = dObjProcess.get(KEY_PROCESS_FLOWSTR).toString();
		if(StringUtils.isNotBlank(flowStr)){
			flow = JsonUtil.fromBase64String(flowStr);
		}
		if(flow == null){
			return;
		}
		
		Object id = dObjProcess.getPkValue();
		// A new process has a null or zero pk. A global id is generated and set on the entity
		// before the listeners run, so the Flow they receive carries the id the row is saved with.
		if(id == null || (Long)id == 0L){
			id = DB.genGlobalLongId();
			dObjProcess.set("id", id);
		}
		
		flow.setId((Long)id);

		//流程保存 listener
		FlowOperationManager flowOperationManager = new FlowOperationManager(dObjProcess, flow, getOption());
		Set<IFlowSaveListener> listeners = FlowOperationListenerManager
				.getFlowOperationListener(IFlowSaveListener.class);
		listeners.forEach(listener -> {
			listener.beginFlowSaveTransaction(flowOperationManager, getOption());
		});

		// Re-encoding after the listeners run stores any changes they made to the Flow on the
		// entity.
		dObjProcess.set(KEY_PROCESS_FLOWSTR, JsonUtil.toBase64String(flow));
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dObjProcesses = e.getDataEntities();
		// An empty batch skips the phase, since only element 0 is read.
		if(dObjProcesses.length==0){
			return;
		}

		DynamicObject dObjProcess = dObjProcesses[0];
		Flow flow = null;
		String flowStr = dObjProcess.get(KEY_PROCESS_FLOWSTR).toString();
		if(StringUtils.isNotBlank(flowStr)){
			flow = JsonUtil.fromBase64String(flowStr);
		}
		if(flow == null){
			return;
		}

		// The Flow is decoded again from the stored string, so this phase sees what the begin
		// phase wrote back, not the same object.
		FlowOperationManager flowOperationManager = new FlowOperationManager(dObjProcess, flow, getOption());
		Set<IFlowSaveListener> listeners = FlowOperationListenerManager
				.getFlowOperationListener(IFlowSaveListener.class);
		listeners.forEach(listener -> {
			listener.endFlowSaveTransaction(flowOperationManager, getOption());
		});
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] dObjProcesses = e.getDataEntities();
		if(dObjProcesses.length==0){
			return;
		}

		DynamicObject dObjProcess = dObjProcesses[0];
		Flow flow = null;
		String flowStr = dObjProcess.get(KEY_PROCESS_FLOWSTR).toString();
		if(StringUtils.isNotBlank(flowStr)){
			flow = JsonUtil.fromBase64String(flowStr);
		}
		if(flow == null){
			return;
		}

		// Built the same way as in the end phase, but calls afterFlowSave, once the transaction
		// work is done.
		FlowOperationManager flowOperationManager = new FlowOperationManager(dObjProcess, flow, getOption());
		Set<IFlowSaveListener> listeners = FlowOperationListenerManager
				.getFlowOperationListener(IFlowSaveListener.class);
		listeners.forEach(listener -> {
			listener.afterFlowSave(flowOperationManager, getOption());
		});
	}

	
}
