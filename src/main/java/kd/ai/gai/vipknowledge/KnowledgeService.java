package kd.ai.gai.vipknowledge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The official knowledge skill: the preset task flow that asks the vendor's knowledge service, and
 * the questions it suggests.
 */
public final class KnowledgeService {
    /** The number of the preset task flow of the knowledge skill. */
    private static final String VIP_KNOWLEDGE_PROCESS_NUMBER = "gai_vip_knowledge";
    private static final String SUGGESTED_ASK_ENTRY = "entryentity_suggestedask";

    private KnowledgeService() {
    }

    /** The id of the knowledge skill's task flow, or null when it is not installed. */
    public static String getVipKnowledgeSkillIdStr() {
        DynamicObject row = QueryServiceHelper.queryOne(GaiFormIdEnum.GAI_PROCESS.getId(), "id",
                new QFilter[]{new QFilter("number", "=", VIP_KNOWLEDGE_PROCESS_NUMBER)});
        return row == null ? null : String.valueOf(row.getLong("id"));
    }

    /** The questions the knowledge skill suggests, in their order; empty when it is not installed. */
    public static List<SuggestedAskData> getSuggestedAskData() {
        List<SuggestedAskData> asks = new ArrayList<>();
        DynamicObject process = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_PROCESS.getId(),
                new QFilter[]{new QFilter("number", "=", VIP_KNOWLEDGE_PROCESS_NUMBER)});
        if (process == null) {
            return asks;
        }
        for (DynamicObject row : process.getDynamicObjectCollection(SUGGESTED_ASK_ENTRY)) {
            String question = row.getString("question");
            if (StringUtils.isNotEmpty(question)) {
                SuggestedAskData ask = new SuggestedAskData();
                ask.setQuestion(question);
                asks.add(ask);
            }
        }
        return asks;
    }

    /** The knowledge skill with its task flow's name and number, or null when there is no such flow. */
    public static Skill getVipKnowledgeSkill(String skillId) {
        if (StringUtils.isEmpty(skillId)) {
            return null;
        }
        Skill skill = new Skill();
        skill.setId(skillId);
        skill.setType(Skill.Type.PROCESS);
        List<Skill> skills = GaiUtils.buildSkillList(Collections.singletonList(skill));
        return skills.isEmpty() ? null : skills.get(0);
    }
}
