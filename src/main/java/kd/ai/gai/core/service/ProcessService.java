package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The task flows (gai_process) as the chat uses them.
 */
public final class ProcessService {
    private ProcessService() {
    }

    /** A task flow by number, or null when there is none. */
    public static Process getProcessByNumber(String number) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_PROCESS.getId(), "id,number,name",
                new QFilter[]{new QFilter("number", "=", number)});
        if (row == null) {
            return null;
        }
        Process process = new Process();
        process.setId(row.getLong("id"));
        process.setNumber(row.getString("number"));
        process.setName(row.getString("name"));
        return process;
    }

    /** The enabled task flows of the given groups as skills, in number order. */
    public static List<Skill> getProcessListDataByGroupIds(Long[] groupIds) {
        List<Skill> skills = new ArrayList<>();
        if (groupIds == null || groupIds.length == 0) {
            return skills;
        }
        for (DynamicObject row : BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_PROCESS.getId(), "id,number,name,group,enable",
                new QFilter[]{new QFilter("group_id", "in", Arrays.asList(groupIds)),
                        new QFilter("enable", "=", EnableEnum.YES.getKeyStr())}, "number")) {
            Skill skill = new Skill();
            skill.setId(String.valueOf(row.getLong("id")));
            skill.setType(Skill.Type.PROCESS);
            skill.setNumber(row.getString("number"));
            skill.setName(row.getString("name"));
            skill.setOrder(skills.size());
            skills.add(skill);
        }
        return skills;
    }
}
