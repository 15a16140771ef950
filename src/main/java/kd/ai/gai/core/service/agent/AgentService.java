package kd.ai.gai.core.service.agent;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.dto.agent.Prompt;
import kd.ai.gai.core.domain.dto.agent.Repo;
import kd.ai.gai.core.domain.dto.agent.Tool;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

/**
 * The agents (gai_agent) as the chat lists and shows them.
 */
public final class AgentService {
    private AgentService() {
    }

    /**
     * One page of the enabled agents in id order: those with an id above the query's last id (all
     * for 0), whose name or number contains its search key, among its ids when it names some.
     */
    public static PageResult<AgentSample> getAgentSamplePage(PageQuery query) {
        QFilter filter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());
        if (StringUtils.isNotEmpty(query.getSearchKey())) {
            filter = filter.and(new QFilter("name", "like", "%" + query.getSearchKey() + "%")
                    .or(new QFilter("number", "like", "%" + query.getSearchKey() + "%")));
        }
        if (query.getIdList() != null && !query.getIdList().isEmpty()) {
            filter = filter.and(new QFilter("id", "in", query.getIdList()));
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_AGENT.getId(),
                "id,number,name,picture,bgcolor,prologue,description", filter.toArray(), "id");
        List<AgentSample> list = new ArrayList<>();
        for (DynamicObject row : rows) {
            if (row.getLong("id") <= query.getLasId()) {
                continue;
            }
            if (query.getPageSize() > 0 && list.size() >= query.getPageSize()) {
                break;
            }
            AgentSample agent = new AgentSample();
            agent.setAgentId(row.getLong("id"));
            agent.setNumber(row.getString("number"));
            agent.setName(row.getString("name"));
            agent.setPicture(assemblyPictureWebUrl(row.getString("picture")));
            agent.setBgColor(row.getString("bgcolor"));
            agent.setPrologue(row.getString("prologue"));
            agent.setDescription(row.getString("description"));
            list.add(agent);
        }
        PageResult<AgentSample> page = new PageResult<>();
        page.setList(list);
        page.setTotal(rows.length);
        return page;
    }

    /**
     * One page of the enabled agents in id order, as getAgentSamplePage selects them (a page size
     * below 1 takes all), each with the tools, prompts and knowledge repos it uses.
     */
    public static PageResult<Agent> getAgentPage(PageQuery query) {
        PageResult<AgentSample> samples = getAgentSamplePage(query);
        List<Agent> list = new ArrayList<>();
        for (AgentSample sample : samples.getList()) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(sample.getAgentId(), GaiFormIdEnum.GAI_AGENT.getId());
            Agent agent = new Agent();
            agent.setAgentId(sample.getAgentId());
            agent.setNumber(sample.getNumber());
            agent.setName(sample.getName());
            agent.setPicture(sample.getPicture());
            agent.setBgColor(sample.getBgColor());
            agent.setPrologue(sample.getPrologue());
            agent.setDescription(sample.getDescription());
            List<Tool> tools = new ArrayList<>();
            for (DynamicObject entry : row.getDynamicObjectCollection("gai_agent_tool")) {
                DynamicObject ref = entry.getDynamicObject("tool");
                if (ref != null) {
                    Tool tool = new Tool();
                    tool.setId(ref.getLong("id"));
                    tool.setName(ref.getString("name"));
                    tool.setNumber(ref.getString("number"));
                    tools.add(tool);
                }
            }
            List<Prompt> prompts = new ArrayList<>();
            for (DynamicObject entry : row.getDynamicObjectCollection("gai_agent_prompt")) {
                DynamicObject ref = entry.getDynamicObject("prompt");
                if (ref != null) {
                    Prompt prompt = new Prompt();
                    prompt.setId(ref.getLong("id"));
                    prompt.setName(ref.getString("name"));
                    prompt.setNumber(ref.getString("number"));
                    prompts.add(prompt);
                }
            }
            List<Repo> repos = new ArrayList<>();
            for (DynamicObject entry : row.getDynamicObjectCollection("gai_agent_repo")) {
                DynamicObject ref = entry.getDynamicObject("repo");
                if (ref != null) {
                    Repo repo = new Repo();
                    repo.setId(ref.getLong("id"));
                    repo.setName(ref.getString("name"));
                    repo.setNumber(ref.getString("number"));
                    repos.add(repo);
                }
            }
            agent.setToolList(tools);
            agent.setPromptList(prompts);
            agent.setRepoList(repos);
            list.add(agent);
        }
        PageResult<Agent> page = new PageResult<>();
        page.setList(list);
        page.setTotal(samples.getTotal());
        return page;
    }

    /**
     * An agent as the playground shows it, from its record (saved or not): key, number, name,
     * avatar address, background colour, prologue and description.
     */
    public static AgentSample trans2AgentSample(DynamicObject agentDo) {
        AgentSample agent = new AgentSample();
        Object pk = agentDo.getPkValue();
        agent.setAgentId(pk instanceof Long ? (Long) pk : null);
        agent.setNumber(agentDo.getString("number"));
        agent.setName(agentDo.getString("name"));
        String picture = agentDo.getString("picture");
        agent.setPicture(picture != null && picture.startsWith(PictureAvatarService.PRESET_DIR)
                ? UrlService.getDomainContextUrl() + picture : assemblyPictureWebUrl(picture));
        agent.setBgColor(agentDo.getString("bgcolor"));
        agent.setPrologue(agentDo.getString("prologue"));
        agent.setDescription(agentDo.getString("description"));
        return agent;
    }

    /**
     * Points an agent whose picture is a preset avatar under its former "/kingdee/" path to the
     * avatar's current path, and stores it; other pictures stay as they are.
     */
    public static void checkPictureIfPreset(DynamicObject agentDo) {
        String picture = agentDo.getString("picture");
        if (picture == null || !picture.startsWith("/kingdee/")) {
            return;
        }
        String current = PictureAvatarService.presetPath(picture.substring(picture.lastIndexOf('/') + 1));
        if (current != null) {
            agentDo.set("picture", current);
            SaveServiceHelper.update(new DynamicObject[]{agentDo});
        }
    }

    /**
     * The web address of a picture: an address stays as it is, a path of the image file service
     * becomes its download address; empty for none.
     */
    public static String assemblyPictureWebUrl(String picture) {
        if (StringUtils.isEmpty(picture)) {
            return "";
        }
        if (picture.startsWith("http://") || picture.startsWith("https://")) {
            return picture;
        }
        return UrlService.getDomainContextUrl() + "/image/download.do?path="
                + URLEncoder.encode(picture, StandardCharsets.UTF_8);
    }
}
