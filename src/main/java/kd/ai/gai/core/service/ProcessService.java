package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.dto.Process;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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
            skills.add(skill(row, row.getLong("id"), skills.size()));
        }
        return skills;
    }

    /** The task flows with the given ids as skills, in the order of the ids; ids of no flow are skipped. */
    public static List<Skill> getProcessByIds(List<Long> ids) {
        List<Skill> skills = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            return skills;
        }
        Map<Long, DynamicObject> rows = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_PROCESS.getId(), "id,number,name",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            rows.put(row.getLong("id"), row);
        }
        for (Long id : ids) {
            DynamicObject row = rows.get(id);
            if (row == null) {
                continue;
            }
            skills.add(skill(row, id, skills.size()));
        }
        return skills;
    }

    /**
     * The enabled task flows that call an operation (gai_operation) of the app as skills, in
     * number order; groupIds, when given, keeps the flows of those groups only.
     */
    public static List<Skill> getProcessListDataByAppid(String appId, Long[] groupIds) {
        List<Skill> skills = new ArrayList<>();
        if (appId == null || appId.trim().isEmpty()) {
            return skills;
        }
        Set<Long> operations = new HashSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("gai_operation", "id,appid",
                new QFilter[]{new QFilter("appid", "=", appId.trim())})) {
            operations.add(row.getLong("id"));
        }
        if (operations.isEmpty()) {
            return skills;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("enable", "=", EnableEnum.YES.getKeyStr()));
        if (groupIds != null) {
            filters.add(new QFilter("group_id", "in", Arrays.asList(groupIds)));
        }
        for (DynamicObject row : BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_PROCESS.getId(), "id,number,name,flow,enable",
                filters.toArray(new QFilter[0]), "number")) {
            Flow flow = JsonUtil.fromBase64String(row.getString("flow"));
            if (flow == null || flow.getActions() == null || flow.getActions().stream().noneMatch(action ->
                    action instanceof JavaPluginAction && operations.contains(((JavaPluginAction) action).getActionId()))) {
                continue;
            }
            skills.add(skill(row, row.getLong("id"), skills.size()));
        }
        return skills;
    }

    /** The fields of a task flow that an export carries and an import writes back. */
    private static final String[] EXPORT_FIELDS = {"number", "name", "desc", "servicedesc", "flow", "enable", "publish"};

    /**
     * The task flows with the given ids as an export: one object per flow with its fields (the
     * stored flow text unchanged) and its group's number and name.
     */
    public static JSONArray assemblyExportProcess(Object[] processIds) {
        JSONArray result = new JSONArray();
        if (processIds == null || processIds.length == 0) {
            return result;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(processIds,
                BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROCESS.getId()).getDynamicObjectType());
        for (DynamicObject row : rows) {
            JSONObject process = new JSONObject(true);
            for (String field : EXPORT_FIELDS) {
                process.put(field, row.getString(field));
            }
            DynamicObject group = row.getDynamicObject("group");
            if (group != null) {
                JSONObject groupJson = new JSONObject(true);
                groupJson.put("number", group.getString("number"));
                groupJson.put("name", group.getString("name"));
                process.put("group", groupJson);
            }
            result.add(process);
        }
        return result;
    }

    /**
     * Imports the task flows of an export. A flow whose number is already taken is skipped on an
     * increment import and overwritten otherwise; new flows belong to the given org. The flow text
     * is rewritten to carry the id of the record it is stored in. Returns successCount and
     * ingoreCount.
     */
    public static Map<String, Integer> importProcessWithResult(String content, String importType, boolean increment, long createOrg) {
        int success = 0;
        int ignored = 0;
        JSONArray processes = JSON.parseArray(content);
        for (int i = 0; processes != null && i < processes.size(); i++) {
            JSONObject process = processes.getJSONObject(i);
            String number = process.getString("number");
            DynamicObject row = BusinessDataServiceHelper.loadSingle(GaiFormIdEnum.GAI_PROCESS.getId(),
                    new QFilter[]{new QFilter("number", "=", number)});
            if (row != null && increment) {
                ignored++;
                continue;
            }
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_PROCESS.getId());
                row.set("id", kd.bos.id.ID.genLongId());
                row.set("createorg", createOrg);
                row.set("org", createOrg);
                row.set("useorg", createOrg);
                row.set("creator", RequestContext.get().getCurrUserId());
                row.set("createtime", new java.util.Date());
            }
            row.set("number", number);
            row.set("name", new LocaleString(process.getString("name")));
            row.set("desc", process.getString("desc"));
            row.set("servicedesc", process.getString("servicedesc"));
            row.set("enable", process.getString("enable"));
            row.set("publish", process.getBooleanValue("publish"));
            row.set("modifier", RequestContext.get().getCurrUserId());
            row.set("modifytime", new java.util.Date());
            JSONObject group = process.getJSONObject("group");
            if (group != null) {
                DynamicObject groupRow = BusinessDataServiceHelper.loadSingle("gai_process_group",
                        new QFilter[]{new QFilter("number", "=", group.getString("number"))});
                row.set("group", groupRow);
            }
            String flowText = process.getString("flow");
            if (flowText != null && !flowText.isEmpty()) {
                Flow flow = JsonUtil.fromBase64String(flowText);
                if (flow != null) {
                    flow.setId(row.getLong("id"));
                    flow.setNumber(number);
                    flowText = JsonUtil.toBase64String(flow);
                }
            }
            row.set("flow", flowText);
            SaveServiceHelper.save(new DynamicObject[]{row});
            success++;
        }
        Map<String, Integer> result = new HashMap<>(2);
        result.put("successCount", success);
        result.put("ingoreCount", ignored);
        return result;
    }

    /**
     * Removes what refers to the given task flows before they are deleted: their places as
     * assistant skills, the references they make and the backups of their upgrade.
     */
    public static void deleteProcessRefOperation(Object[] processIds) {
        if (processIds == null || processIds.length == 0) {
            return;
        }
        Set<Long> ids = new HashSet<>();
        for (Object id : processIds) {
            ids.add(Long.valueOf(id.toString()));
        }
        DeleteServiceHelper.delete("gai_skill", new QFilter[]{new QFilter("skillid", "in", ids),
                new QFilter("skilltype", "=", Skill.Type.PROCESS.name())});
        RefrenceRelationService.deleteAllRelation(GaiFormIdEnum.GAI_PROCESS.getId(), ids);
        DeleteServiceHelper.delete("gai_process_backup", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** A process skill of the process row, with its id and place in the list. */
    private static Skill skill(DynamicObject row, long id, int order) {
        Skill skill = new Skill();
        skill.setId(String.valueOf(id));
        skill.setType(Skill.Type.PROCESS);
        skill.setNumber(row.getString("number"));
        skill.setName(row.getString("name"));
        skill.setOrder(order);
        return skill;
    }
}
