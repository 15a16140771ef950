/*
 * For each agent being saved, collects the ids of the repos referenced from its "gai_agent_repo"
 * entry rows and records them as references held by that agent through RefrenceRelationService,
 * inside the save transaction.
 */
package kd.ai.gai.plugin.operation;

import java.util.HashSet;
import java.util.Set;

import kd.ai.gai.core.domain.dto.refrence.SaveRefrenceParam;
import kd.ai.gai.core.service.RefrenceRelationService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class GaiAgentSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] agents = e.getDataEntities();
        for (DynamicObject agent : agents) {
            DynamicObjectCollection repos = agent.getDynamicObjectCollection("gai_agent_repo");
            // The set drops duplicates when two entry rows point at the same repo; an agent with
            // no entry rows still gets a call, with an empty set.
            Set<Long> repoIds = new HashSet<Long>(repos.size());
            repos.forEach(repo -> repoIds.add(repo.getLong("repo.id")));
            // 保存智能体与知识库关联
            SaveRefrenceParam param = new SaveRefrenceParam("aikm_knl_manager", repoIds, "gai_agent", agent.getLong("id"));
            RefrenceRelationService.saveRelation(param);
        }
    }
}
