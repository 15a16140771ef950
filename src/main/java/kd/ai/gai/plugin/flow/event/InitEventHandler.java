/*
 * Builds the initial state the flow editor receives when it opens. handleEvent serializes the
 * current Flow from ModelService into an "init" control action, together with per-node summaries
 * from getActionBaseInfoByFlow. That method looks up prompt, repository, operation and tool
 * records to fill in model names, repository names, variables and icon URLs. The handler then
 * locks the flow through ViewService and sends a second action listing flow templates, grouped by
 * their group record and sorted. Both actions are sent through the FlowActionService obtained from
 * FlowEditingContext.get().
 */
package kd.ai.gai.plugin.flow.event;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.ActionBaseInfo;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.PromptTemplateContent;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.flow.template.FlowTemplateFactory;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.FlowActionService;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state: besides the logger and constants it keeps only two static formatters.
 * getActionBaseInfoByFlow is public static, so it can be called without a handler instance.
 */
public class InitEventHandler implements IEventHandler {
    private static final Logger log = LoggerFactory.getLogger(InitEventHandler.class);
    /**
     * Entity name and field keys of the operation record read for JavaPluginAction nodes; the
     * input and output keys name entry collections, and the other keys name fields inside those
     * rows.
     */
    private static final String ENTITY_OPERATION = "gai_operation";
    private static final String KEY_ENTRYENTITY_INPUT = "input";
    private static final String KEY_ENTRYENTITY_OUTPUT = "output";
    private static final String KEY_INPUT_TYPE = "input_type";
    private static final String KEY_INPUT_NAME = "input_name";
    private static final String KEY_INPUT_DESC = "input_desc";
    private static final String KEY_IS_INPUT = "isinput";
    private static final String KEY_INPUT_VALUE = "input_value";
    private static final String KEY_OUTPUT_TYPE = "output_type";
    private static final String KEY_OUTPUT_NAME = "output_name";
    private static final String KEY_OUTPUT_DESC = "output_desc";
    /**
     * Parses the date and time separated by a space, with an optional fraction of one to three
     * digits after a decimal point; for example a seconds value followed by ".5" yields 500
     * milliseconds.
     */
    private static final DateTimeFormatter FORMATTER1 = new DateTimeFormatterBuilder()
        .appendPattern("yyyy-MM-dd HH:mm:ss")
        .optionalStart()
        .appendFraction(ChronoField.MILLI_OF_SECOND, 1, 3, true)
        .optionalEnd()
        .toFormatter();
    /**
     * Parses the text form of java.util.Date with an English locale and case-insensitive month and
     * day names; the zone name is needed to parse but is later dropped by parseTime.
     */
    private static final DateTimeFormatter FORMATTER2 = new DateTimeFormatterBuilder()
        .parseCaseInsensitive()
        .appendPattern("EEE MMM dd HH:mm:ss z yyyy") // 处理类似 Tue Apr 01 12:00:00 CST 2025
        .toFormatter(Locale.ENGLISH);

    @Override
    public void handleEvent(String eventArgs) {
        // flow
        CustomControlAction initAction = new CustomControlAction("init");
        // The whole flow model is serialized as the action value, and the summaries built from the
        // same flow go alongside it in the action base infos.
        Flow flow = FlowEditingContext.get().getService(ModelService.class).getFlow();
        initAction.setValue(JsonUtil.toJson(flow));
        List<ActionBaseInfo> actionBaseInfoList = getActionBaseInfoByFlow(flow);
        initAction.setActionBaseInfos(JsonUtil.toJson(actionBaseInfoList));
        FlowEditingContext.get().getService(FlowActionService.class).sendAction(initAction);
        // The flow is locked only after the init action has been sent; the template list is sent
        // afterwards as a separate action.
        FlowEditingContext.get().getService(ViewService.class).lockFlow();

        // reload template list
        sendProcessTemplateListAction();
    }

    /**
     * Walks the flow's actions in order and adds at most one summary per node; node types not
     * matched by any branch produce no entry. Returns an empty list, never null, when the flow has
     * no actions.
     */
    public static List<ActionBaseInfo> getActionBaseInfoByFlow(Flow flow) {
        List<ActionBaseInfo> actionBaseInfoList = new ArrayList<>();
        List<Action> actionList = flow.getActions();
        if (actionList != null && !actionList.isEmpty()) {
            for (Action action: actionList){
                if (action instanceof LLMAction) {
                    LLMAction llmAction = (LLMAction) action;
                    ActionBaseInfo actionBaseInfo = new ActionBaseInfo();
                    actionBaseInfo.setActionId(action.getId());
                    int promptType = llmAction.getPromptType();
                    // A custom prompt keeps its model and variables in a separate prompt record,
                    // so that record is loaded; any other prompt type carries them on the node
                    // itself.
                    if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
                        // 自由提示词，查询提示词信息
                        long promptId = llmAction.getLlmPromptId();
                        DynamicObject promptInfo = null;
                        // An exception from the load is logged at info level and treated the same
                        // as a missing record.
                        try {
                            QFilter[] filters = {new QFilter("id", "=", promptId)};
                            String selectProperties = "language_model, var_configs, out_var_configs, var_name, var_type, out_var_name, out_var_type";
                            promptInfo = BusinessDataServiceHelper.loadSingle("gai_prompt",
                                    selectProperties,
                                    filters);
                        } catch (Exception e) {
                            log.info("提示词不存在， promptId: {}", promptId);
                        }
                        // Skipping here means the node gets no summary at all in the returned
                        // list, not an empty one.
                        if (Objects.isNull(promptInfo)) {
                            // 设置了自由提示词，但提示词已经不存在了，略过这个action
                            continue;
                        }

                        String serviceNumber = promptInfo.getString("language_model");
                        // The prompt record stores the model number, which is mapped to its
                        // display name; an unknown number gives an empty name.
                        String serviceName = getServiceName(serviceNumber);
                        DynamicObjectCollection inputs = promptInfo.getDynamicObjectCollection("var_configs");
                        if (inputs != null) {
                            List<Var> inputVarList = new ArrayList<>(10);
                            for (DynamicObject input : inputs) {
                                // The prompt record supplies only name and type, so the
                                // description is left as an empty string.
                                Var var = new Var(input.getString("var_name"), input.getString("var_type"), "");
                                inputVarList.add(var);
                            }
                            actionBaseInfo.setInputVarList(inputVarList);
                        }
                        DynamicObjectCollection outputs = promptInfo.getDynamicObjectCollection("out_var_configs");
                        if (outputs != null) {
                            List<Var> outputVarList = new ArrayList<>(10);
                            for (DynamicObject output : outputs) {
                                Var var = new Var(output.getString("out_var_name"), output.getString("out_var_type"), "");
                                outputVarList.add(var);
                            }
                            actionBaseInfo.setOutputVarList(outputVarList);
                        }
                        actionBaseInfo.setLlmPromptLLM(serviceName);
                    } else {
                        // For a non-custom prompt the model number comes from the node and the
                        // variables from its template content.
                        String serviceName = getServiceName(llmAction.getLlm());
                        actionBaseInfo.setLlmPromptLLM(serviceName);
                        PromptTemplateContent promptTemplateContent = llmAction.getPromptTemplateContent();
                        // Without template content the variable lists stay unset while the model
                        // name is still filled in.
                        if(promptTemplateContent != null) {
                            actionBaseInfo.setInputVarList(promptTemplateContent.getInputVarList());
                            actionBaseInfo.setOutputVarList(promptTemplateContent.getOutputVarList());
                        }
                    }
                    actionBaseInfoList.add(actionBaseInfo);
                } else if(action instanceof RepoReplyAction) {
                    // 知识增强回复
                    ActionBaseInfo actionBaseInfo = setRepoReplyConfigLLM((RepoReplyAction) action);
                    actionBaseInfoList.add(actionBaseInfo);
                } else if (action instanceof RepoAction) {
                    RepoAction repoAction = (RepoAction) action;
                    List<String> repoNameList = new ArrayList<>();
                    String repoType = repoAction.getRepoType();
                    // Each repository type fills repoNameList differently; the summary below is
                    // built for every type, with an empty name list when nothing is found.
                    switch (repoType) {
                        case "select" : { // 选择的知识库
                            List<Long> repoIdList = repoAction.getRepoList();
                            if (CollectionUtils.isNotEmpty(repoIdList)) {
                                QFilter[] filters = {new QFilter("id", "in", repoIdList)};
                                DynamicObject[] repoInfoArr =  BusinessDataServiceHelper.load("gai_repo_info", "name", filters);
                                if (repoInfoArr == null || repoInfoArr.length == 0) {
                                    // This break leaves the switch, not the loop, so the summary
                                    // is still added with an empty name list.
                                    break;
                                }
                                // Names are read through toString on the raw field value, one per
                                // loaded record.
                                repoNameList.addAll(Arrays.stream(repoInfoArr).map(repoInfo -> repoInfo.get("name").toString()).collect(Collectors.toList()));
                            }
                            break;
                        }
                        case "structure" :// 结构数据库
                            Long structureRepoId = repoAction.getStructureId();
                            if (structureRepoId != null) {
                                DynamicObject structureRepoDO = BusinessDataServiceHelper.loadSingle(structureRepoId, "gai_repo_schema", "repo_name");
                                if (structureRepoDO != null) {
                                    String structureRepoName = structureRepoDO.getString("repo_name");
                                    repoNameList.add(structureRepoName);
                                }
                            }
                            break;
                        // The dynamic types add a fixed label instead of record names, and only
                        // when a mapper is configured.
                        case "dynamic" : // 已配置动态数据库(文档)
                            if (repoAction.getRepoMapper() != null) {
                                repoNameList.add("已配置动态数据库(文档)");
                            }
                            break;
                        case "meta" : // 元数据解读
                            List<String> metaRepoIdList = repoAction.getMetaIdList();
                            if (CollectionUtils.isNotEmpty(metaRepoIdList) ) {
                                // For metadata nodes the ids themselves are used as names, with no
                                // lookup.
                                repoNameList.addAll(metaRepoIdList);
                            }
                            break;
                        case "universal" : { // 通用数据库
                            List<String> universalRepoIdStrList = repoAction.getUniversalIdList();
                            // Ids are stored as strings and converted with Long.valueOf before the
                            // query, so a non-numeric id throws NumberFormatException.
                            List<Long> universalRepoIdList = universalRepoIdStrList.stream().map(Long::valueOf).collect(Collectors.toList());
                            if (CollectionUtils.isNotEmpty(universalRepoIdList)) {
                                QFilter[] filters = {new QFilter("id", "in", universalRepoIdList)};
                                DynamicObject[] repoInfoArr =  BusinessDataServiceHelper.load("aikm_knl_manager", "name", filters);
                                if (repoInfoArr == null || repoInfoArr.length == 0) {
                                    break;
                                }
                                repoNameList.addAll(Arrays.stream(repoInfoArr).map(repoInfo -> repoInfo.get("name").toString()).collect(Collectors.toList()));
                            }
                            break;
                        }
                        case "dynamic_universal" : // 已配置动态库（通用）
                            if (repoAction.getUniversalRepoMapper() != null) {
                                repoNameList.add("已配置动态数据库(通用)");
                            }
                            break;
                        // An unrecognized type leaves the name list empty, but the node still gets
                        // a summary.
                        default:
                    }

                    ActionBaseInfo actionBaseInfo = new ActionBaseInfo();
                    actionBaseInfo.setActionId(action.getId());
                    actionBaseInfo.setRepoName(repoNameList);
                    actionBaseInfo.setInputVarList(repoAction.getVarList());
                    actionBaseInfo.setOutputVarList(repoAction.getOutputVarList());
                    actionBaseInfoList.add(actionBaseInfo);
                } else if (action instanceof JavaPluginAction) {
                    JavaPluginAction javaPluginAction = (JavaPluginAction) action;
                    // The operation record is looked up by the plugin's configured operation id;
                    // the node's own id is applied separately further down.
                    long actionId = javaPluginAction.getActionId();
                    QFilter[] filters = {new QFilter("id", "=", actionId)};
                    String selectProperties = InitEventHandler.KEY_ENTRYENTITY_INPUT
                        + ", " + InitEventHandler.KEY_INPUT_NAME
                        + ", " + InitEventHandler.KEY_INPUT_TYPE
                        + ", " + InitEventHandler.KEY_INPUT_DESC
                        + ", " + InitEventHandler.KEY_IS_INPUT
                        + ", " + InitEventHandler.KEY_INPUT_VALUE
                        + ", " + InitEventHandler.KEY_ENTRYENTITY_OUTPUT
                        + ", " + InitEventHandler.KEY_OUTPUT_NAME
                        + ", " + InitEventHandler.KEY_OUTPUT_TYPE
                        + ", " + InitEventHandler.KEY_OUTPUT_DESC;
                    DynamicObject obj = BusinessDataServiceHelper.loadSingle(InitEventHandler.ENTITY_OPERATION,
                        selectProperties,
                        filters);
                    // A missing operation record drops the node from the result entirely.
                    if(obj==null) continue;

                    ActionBaseInfo actionBaseInfo = new ActionBaseInfo();
                    DynamicObjectCollection inputs = obj.getDynamicObjectCollection(InitEventHandler.KEY_ENTRYENTITY_INPUT);
                    if(inputs != null) {
                        List<Var> inputVarList = new ArrayList<>(10);
                        for(DynamicObject input:inputs) {
                            // Input rows also carry whether the variable is an input and a preset
                            // value, so the longer Var constructor is used.
                            Var var = new Var(
                                input.getString(InitEventHandler.KEY_INPUT_NAME),
                                input.getString(InitEventHandler.KEY_INPUT_TYPE),
                                input.getString(InitEventHandler.KEY_INPUT_DESC),
                                input.getBoolean(InitEventHandler.KEY_IS_INPUT),
                                input.getString(InitEventHandler.KEY_INPUT_VALUE)
                            );
                            inputVarList.add(var);
                        }
                        actionBaseInfo.setInputVarList(inputVarList);
                    }
                    DynamicObjectCollection outputs = obj.getDynamicObjectCollection(InitEventHandler.KEY_ENTRYENTITY_OUTPUT);
                    if(outputs != null) {
                        List<Var> outputVarList = new ArrayList<>(10);
                        for(DynamicObject output:outputs) {
                            Var var = new Var(
                                output.getString(InitEventHandler.KEY_OUTPUT_NAME),
                                output.getString(InitEventHandler.KEY_OUTPUT_TYPE),
                                output.getString(InitEventHandler.KEY_OUTPUT_DESC)
                            );
                            outputVarList.add(var);
                        }
                        actionBaseInfo.setOutputVarList(outputVarList);
                    }
                    actionBaseInfo.setActionId(action.getId());
                    actionBaseInfoList.add(actionBaseInfo);
                } else if (action instanceof AskUserAction) {
                    AskUserAction askUserAction = (AskUserAction) action;
                    ActionBaseInfo actionBaseInfo = new ActionBaseInfo();
                    // Ask-user nodes expose only output variables; the input list is never set.
                    actionBaseInfo.setOutputVarList(askUserAction.getOutputVarList());
                    actionBaseInfo.setActionId(action.getId());
                    actionBaseInfoList.add(actionBaseInfo);
                }else if (action instanceof ToolAction) {
                    ToolAction toolAction = (ToolAction) action;
                    ActionBaseInfo actionBaseInfo = new ActionBaseInfo();
                    // The tool's stored picture path is resolved to an icon URL; a missing tool
                    // yields an empty path.
                    String iconPath =  buildIconUrl(getToolIconPathById(toolAction.getToolId()));
                    actionBaseInfo.setIconPath(iconPath);
                    actionBaseInfo.setActionId(toolAction.getId());
                    actionBaseInfoList.add(actionBaseInfo);
                }
            }
            return actionBaseInfoList;
        }
        return actionBaseInfoList;
    }

    /**
     * 构建图标完整URL
     * @param iconPath 图标路径
     * @return 完整URL或原始路径
     */
    private static String buildIconUrl(String iconPath) {
        // Only paths with this fixed prefix are made absolute. A client context path ending in "/"
        // loses that one slash, so joining it with the prefixed path leaves a single slash between
        // them; other paths, including empty ones, are returned unchanged.
        if (StringUtils.isNotEmpty(iconPath) && iconPath.startsWith("/kingdee")) {
            String host = RequestContext.get().getClientFullContextPath();
            if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }
            return host + iconPath;
        }
        return iconPath;
    }

    private static String getToolIconPathById(Long toolId) {
        // A null or zero id skips the query and gives an empty path.
        if (toolId == null || toolId == 0L) {
            return "";
        }
        // Reads only the picture field of the tool record; returns an empty string when no record
        // matches.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("gai_tool", "picture", new QFilter[]{new QFilter("id", "=", toolId)});
        return dynamicObject == null ? "" : dynamicObject.getString("picture");
    }

    /**
     * Scans the model list from AiccService and compares each entry's number with the given one.
     * The loop does not stop at a match, so the last matching entry's name wins; with no match the
     * result is an empty string.
     */
    private static String getServiceName(String serviceNumber) {
        String serviceName = "";
        List<Map<String, Object>> serviceList = AiccService.getLlmList();
        for(Map<String, Object> service : serviceList){
            if(service.get("number").equals(serviceNumber)){
                serviceName = (String)service.get("name");
            }
        }
        return serviceName;
    }

    private static ActionBaseInfo setRepoReplyConfigLLM(RepoReplyAction action) {
        // When the node has no reply config, the summary is returned with no id, model or
        // variables set, and the caller still adds it to the list.
        RepoReplyConfig repoReplyConfig = action.getRepoReplyConfig();
        ActionBaseInfo actionBaseInfo = new ActionBaseInfo();
        if (repoReplyConfig != null) {
            actionBaseInfo.setActionId(action.getId());
            actionBaseInfo.setLlmPromptLLM(InitEventHandler.getServiceName(repoReplyConfig.getLlm()));
            actionBaseInfo.setInputVarList(action.getVarList());
            actionBaseInfo.setOutputVarList(action.getOutputVarList());
        }
        return actionBaseInfo;
    }

    private void sendProcessTemplateListAction() {
        // 加载所有模板数据
        DynamicObject[] templateDOArr = FlowTemplateFactory.getFlowTemplateList();
        // With no templates the method returns without sending any template-list action.
        if (templateDOArr == null || templateDOArr.length == 0) {
            log.info("No templates found.");
            return;
        }

        // 初始化分组映射
        Map<String, List<Map<String, Object>>> groupTemplateListMap = Maps.newHashMapWithExpectedSize(templateDOArr.length);

        // 处理每个模板数据
        for (DynamicObject templateDO : templateDOArr) {
            String groupKey = createGroupKey(templateDO);
            Map<String, Object> templateMap = createTemplateMap(templateDO);
            // Templates sharing the same group id, name and group modify time land in the same
            // list, in the order the factory returned them.
            groupTemplateListMap.computeIfAbsent(groupKey, k -> Lists.newArrayList()).add(templateMap);
        }

        // 将分组数据转换为列表
        List<Map<String, Object>> groupTemplateMapList = groupTemplateListMap.
            entrySet().
            parallelStream().
            map(entry -> createGroupMap(entry.getKey(), entry.getValue())).
            collect(Collectors.toList());

        // 排序逻辑
        groupTemplateMapList.sort((map1, map2) -> {
            // The parallel stream gives no defined order, so this sort alone fixes the final
            // order: the uncategorized group last, then the others by group modify time ascending.
            String groupName1 = (String) map1.get("groupName");
            String groupName2 = (String) map2.get("groupName");

            // The uncategorized group is recognized by its localized display name, which matches
            // the name built by createGroupKey through the same resource key.
            boolean isUncategorized1 = ResManager.loadKDString("未分类", "InitEventHandler_0", "ai-gai-plugin") .equals(groupName1);
            boolean isUncategorized2 = ResManager.loadKDString("未分类",  "InitEventHandler_0","ai-gai-plugin").equals(groupName2);

            if (isUncategorized1 && !isUncategorized2) {
                return 1; // 未分类组排在后面
            }
            if (!isUncategorized1 && isUncategorized2) {
                return -1;
            }

            // These times are the group's modify time as split out of the group key, not the
            // template's.
            String timeStr1 = (String) map1.get("modifytime");
            String timeStr2 = (String) map2.get("modifytime");
            LocalDateTime time1 = parseTime(timeStr1);
            LocalDateTime time2 = parseTime(timeStr2);

            // Groups whose time is missing or unparseable sort before dated ones; two such groups
            // compare as equal.
            if (time1 == null && time2 == null) {
                return 0;
            }
            if (time1 == null) {
                return -1; // 时间为 null 的排在前面
            }
            if (time2 == null) {
                return 1;
            }
            return time1.compareTo(time2);
        });

        // 发送自定义 Action
        CustomControlAction getFlowTemplateListAction = new CustomControlAction("getFlowTemplateList");
        // The sorted groups, each with its template list, are sent as a single JSON array.
        getFlowTemplateListAction.setValue(JsonUtil.toJson(groupTemplateMapList));
        FlowEditingContext.get().getService(FlowActionService.class).sendAction(getFlowTemplateListAction);
    }

    /**
     * 创建分组键
     */
    private String createGroupKey(DynamicObject templateDO) {
        // The group id, name and modify time are packed into one key joined by underscores;
        // createGroupMap later splits them apart again.
        Object groupObj = templateDO.get("group");
        if (groupObj != null) {
            DynamicObject groupDO = (DynamicObject) groupObj;
            return groupDO.getPkValue() + "_" + groupDO.getString("name") + "_" + groupDO.getString("modifytime");
        } else {
            // Templates without a group share one key built from a fixed id, the localized
            // uncategorized name and a fixed time string.
            return "-999" + "_" + ResManager.loadKDString("未分类", "InitEventHandler_0", "ai-gai-plugin")  + "_9999-12-31";
        }
    }

    /**
     * 创建模板数据的 Map
     */
    private Map<String, Object> createTemplateMap(DynamicObject templateDO) {
        Map<String, Object> templateMap = new HashMap<>();
        // The primary key is sent as a string, and the template's service description is sent
        // under "desc".
        templateMap.put("id", String.valueOf(templateDO.getPkValue()));
        templateMap.put("number", templateDO.getString("number"));
        templateMap.put("name", templateDO.getString("name"));
        templateMap.put("desc", templateDO.getString("servicedesc"));
        templateMap.put("ispreset",templateDO.getBoolean("ispreset"));
        return templateMap;
    }

    /**
     * 创建分组数据的 Map
     */
    private Map<String, Object> createGroupMap(String groupKey, List<Map<String, Object>> templateList) {
        Map<String, Object> groupMap = new HashMap<>();
        // 分组名称中可能含有 "_"，按首个和最后一个分隔符拆分
        int firstSeparator = groupKey.indexOf('_');
        int lastSeparator = groupKey.lastIndexOf('_');
        groupMap.put("groupId", groupKey.substring(0, firstSeparator));
        groupMap.put("groupName", groupKey.substring(firstSeparator + 1, lastSeparator));
        groupMap.put("modifytime", groupKey.substring(lastSeparator + 1));
        groupMap.put("templateList", templateList);
        return groupMap;
    }

    /**
     * 解析日期字符串
     */
    private LocalDateTime parseTime(String timeStr) {
        // Blank or null input returns null, which the comparator treats like a parse failure.
        if (timeStr == null || timeStr.trim().isEmpty()) {
            return null;
        }
        try {
            // 先尝试自定义格式
            return LocalDateTime.parse(timeStr, FORMATTER1);
        } catch (DateTimeParseException e1) {
            try {
                // 再尝试默认 Date.toString() 格式
                ZonedDateTime zoned = ZonedDateTime.parse(timeStr, FORMATTER2);
                // The zone is discarded, so values from different zones are compared by their
                // local clock time.
                return zoned.toLocalDateTime();
            } catch (DateTimeParseException e2) {
                return null; // 解析失败，返回 null
            }
        }
    }
}
