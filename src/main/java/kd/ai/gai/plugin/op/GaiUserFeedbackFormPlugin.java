/*
 * Shows the chat behind a user feedback record in a custom chat control. After data binding, the
 * record's trace id selects the user message, whose assistant and user ids join the session and
 * trace ids in the control's initial config. Later events from the control are answered in
 * customEvent: a getChatItemList request returns one page of chat messages for the session id sent
 * in the request.
 */
package kd.ai.gai.plugin.op;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.GaiHistoryInitConfig;
import kd.ai.gai.core.domain.dto.agent.ChatMessageDTO;
import kd.ai.gai.core.domain.dto.agent.Message;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.enuz.ChatMessageTypeEnum;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.MessageService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @desc 用户反馈表单插件
 */
public class GaiUserFeedbackFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(GaiUserFeedbackFormPlugin.class);

    /**
     * 表单自定义控件标识Key
     */
    private static final String AI_GPT_HISTORY = "aigpthistory";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject feedbackDo = this.getModel().getDataEntity();

        String chatSessionId = feedbackDo.getString("chatsessionid");
        String chatTraceId = feedbackDo.getString("chattraceid");

        // The user-type message for this trace supplies the assistant id and user id that the chat
        // control's initial config needs.
        Message userMessage = MessageService.getAgentMessage(chatTraceId, ChatMessageTypeEnum.USER);


        GaiHistoryInitConfig gaiHistoryInitConfig = new GaiHistoryInitConfig(chatSessionId, chatTraceId, userMessage.getAssistantId(), userMessage.getUserId());


        Map<String, Object> resultMap = ResultVoHelper.buildInitial(gaiHistoryInitConfig);

        // 初始化聊天控件
        CustomControl ctrl = this.getControl(AI_GPT_HISTORY);
        ctrl.setData(resultMap);
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventArgs = e.getEventArgs();
        String eventName = e.getEventName();
        log.info("key:{} eventArgs:{} eventName:{}", key, eventArgs, eventName);

        // 主界面聊天控件
        if (key.equals(AI_GPT_HISTORY)) {
            // 获取自定义控件
            CustomControl customControl = this.getControl(AI_GPT_HISTORY);
            // 返回数据
            Map<String, Object> resultMap = new HashMap<>();
            // valueOf throws IllegalArgumentException for any name that is not a RequestActionType
            // constant, so event names must match exactly.
            RequestActionType requestActionType = RequestActionType.valueOf(eventName);
            // 解析入参
            JSONObject requestData = JSON.parseObject(eventArgs);
            // 会话ID取自请求参数id
            String chatSessionId = requestData.getString("id");
            //  聊天记录分页
            if (requestActionType == RequestActionType.getChatItemList) {
                // 分页查询条件
                PageQuery pageQuery = this.parsePageQuery(requestData);
                // 聊天分页
                PageResult<ChatMessageDTO> chatMessagePage = ChatService.getChatMessagePage(chatSessionId, pageQuery);
                // 构建返回结果
                resultMap = ResultVoHelper.buildCustomCtrlResult(ResultActionType.getChatItemList, chatMessagePage);
            }

            // Any other action type leaves resultMap empty, and nothing is sent back to the
            // control.
            if (!resultMap.isEmpty()) {
                customControl.setData(resultMap);
            }
        }
    }

    private PageQuery parsePageQuery(JSONObject requestData) {
        PageQuery pageQuery = new PageQuery();

        // Appending "" lets lastId arrive as either a number or a string; when it is absent, "0"
        // parses to 0.
        long lastId = Long.parseLong(requestData.getOrDefault("lastId", "0") + "");
        // pageSize must be a JSON integer or absent, in which case it is 20; any other type fails
        // the cast.
        int pageSize = (Integer) requestData.getOrDefault("pageSize", 20);
        // searchKey is null when the request omits it.
        String searchKey = requestData.getString("searchKey");

        pageQuery.setPageSize(pageSize);
        pageQuery.setSearchKey(searchKey);
        pageQuery.setLasId(lastId);

        return pageQuery;
    }

}
