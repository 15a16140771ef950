package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.helper.GPTLicenseHelper;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The skills (task flows and agents) of an assistant, kept in gai_skill in their order.
 */
public final class SkillService {
    private SkillService() {
    }

    /**
     * The skills of an assistant in their order, with the names and looks of their task flows and
     * agents. Skills whose flow or agent is gone are left out.
     *
     * @param assistantId  the assistant
     * @param skillType    only skills of this type; null for all
     * @param searchKey    only skills whose name or number contains it; null for all
     * @param enabledOnly  only skills whose flow or agent is enabled
     * @param checkLicense only skills the licence lets the tenant use
     */
    public static List<Skill> getList(long assistantId, Skill.Type skillType, String searchKey, boolean enabledOnly,
                                      boolean checkLicense) {
        QFilter filter = new QFilter("assistantid", "=", assistantId);
        if (skillType != null) {
            filter = filter.and(new QFilter("skilltype", "=", skillType.name()));
        }
        List<Skill> skills = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_SKILL.getId(),
                "assistantid,skillid,skilltype,order", filter.toArray(), "order,id")) {
            Skill skill = new Skill();
            skill.setId(String.valueOf(row.getLong("skillid")));
            skill.setType(Skill.Type.valueOf(row.getString("skilltype")));
            skill.setOrder(row.getInt("order"));
            skills.add(skill);
        }
        if (enabledOnly) {
            Set<Long> enabled = enabledIds(GaiFormIdEnum.GAI_PROCESS.getId(), ids(skills, Skill.Type.PROCESS));
            enabled.addAll(enabledIds(GaiFormIdEnum.GAI_AGENT.getId(), ids(skills, Skill.Type.AGENT)));
            skills = skills.stream().filter(s -> enabled.contains(Long.valueOf(s.getId()))).collect(Collectors.toList());
        }
        if (checkLicense) {
            Set<Long> licensed = GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_PROCESS.getId(), ids(skills, Skill.Type.PROCESS));
            licensed.addAll(GPTLicenseHelper.getUseBizIds(GaiFormIdEnum.GAI_AGENT.getId(), ids(skills, Skill.Type.AGENT)));
            skills = skills.stream().filter(s -> licensed.contains(Long.valueOf(s.getId()))).collect(Collectors.toList());
        }
        skills = GaiUtils.buildSkillList(skills);
        if (StringUtils.isNotEmpty(searchKey)) {
            skills = skills.stream().filter(s -> contains(s.getName(), searchKey) || contains(s.getNumber(), searchKey))
                    .collect(Collectors.toList());
        }
        return skills;
    }

    /** The skills of an assistant as configured, enabled or not, of a type and matching a search key (null for all). */
    public static List<Skill> getList(long assistantId, Skill.Type skillType, String searchKey) {
        return getList(assistantId, skillType, searchKey, false, false);
    }

    /** Replaces the skills of an assistant by the given ones, in their order; skills without a numeric id or a type are skipped. */
    public static void clearAndSaveList(long assistantId, List<Skill> skills) {
        String entity = GaiFormIdEnum.GAI_SKILL.getId();
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("assistantid", "=", assistantId)});
        List<DynamicObject> rows = new ArrayList<>();
        if (skills != null) {
            for (Skill skill : skills) {
                if (skill == null || skill.getType() == null || skill.getId() == null || !skill.getId().matches("\\d+")) {
                    continue;
                }
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
                row.set("assistantid", assistantId);
                row.set("skillid", Long.parseLong(skill.getId()));
                row.set("skilltype", skill.getType().name());
                row.set("order", rows.size());
                rows.add(row);
            }
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    private static Set<Long> ids(List<Skill> skills, Skill.Type type) {
        return skills.stream().filter(s -> s.getType() == type).map(s -> Long.valueOf(s.getId())).collect(Collectors.toSet());
    }

    private static Set<Long> enabledIds(String entity, Set<Long> ids) {
        Set<Long> enabled = new HashSet<>();
        if (ids.isEmpty()) {
            return enabled;
        }
        for (DynamicObject row : QueryServiceHelper.query(entity, "id",
                new QFilter[]{new QFilter("id", "in", ids), new QFilter("enable", "=", EnableEnum.YES.getKeyStr())})) {
            enabled.add(row.getLong("id"));
        }
        return enabled;
    }

    private static boolean contains(String text, String key) {
        return text != null && text.toLowerCase().contains(key.toLowerCase());
    }
}
