/*
 * A transfer node offers no parameters and always passes validation, returning an empty list and
 * an empty message.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.ai.gai.plugin.flow.services.ModelService;

public class TransferRefrence implements INodeRefrence {
	/**
	 * Held only for subclasses through the protected getter; no method here uses it.
	 */
	private ModelService modelService;
	private Transfer transfer;

	public Transfer getTransfer() {
		return transfer;
	}

	public void setTransfer(Transfer transfer) {
		this.transfer = transfer;
	}

	protected ModelService getModelService() {
		return modelService;
	}

	public void setModelService(ModelService modelService) {
		this.modelService = modelService;
	}

	@Override
	public List<RefrenceParam> getOutRefrenceParams(RefrenceDataConfig config) {
		return Collections.emptyList();
	}

	@Override
	public String validateInRefrenceParams() {
		// An empty message means no problems.
		return "";
	}

}
