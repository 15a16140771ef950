package kd.ai.gai.core.service.agent;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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
