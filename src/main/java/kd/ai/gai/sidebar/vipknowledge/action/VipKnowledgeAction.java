/*
 * Answers the "askKdKnowledge" sidebar action by streaming an answer from a cloud knowledge
 * service into the chat session. The request thread first gets or creates the session's context,
 * then checks the tenant's service agreement and the user's cloud account binding, pushing a
 * message and returning early if either fails. It then obtains an auth code and opens an SSE
 * request whose listener pushes each event's message and reference sources to the front end. The
 * listener's onComplete sets the volatile complete flag, which the request thread polls until it
 * is set or 180000 ms pass.
 */
package kd.ai.gai.sidebar.vipknowledge.action;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.AttType;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.n2aparam.N2aParamConfig;
import kd.ai.gai.core.sse.client.SSEClient;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.ProductUtil;
import kd.ai.gai.sidebar.vipknowledge.utils.PushMessageUtils;
import kd.ai.gai.vipknowledge.cloud.CloudPlatFormAuth;
import kd.ai.gai.vipknowledge.cloud.CloudPlatformResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.gpt.IGPTFormAction;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.license.LicenseServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class VipKnowledgeAction implements IGPTFormAction {

    private static final Log logger = LogFactory.getLog(VipKnowledgeAction.class);
    /**
     * Appended to the configured knowledgeUrl; the full endpoint also carries the auth code
     * through URL_PARAM_AUTH_CODE.
     */
    private static final String OPENAPI_COSMIC_GPT_PROMPT_CALL = "/openapi/cosmic/gpt/prompt-call";

    private static final String URL_PARAM_AUTH_CODE = "?auth_code=";

    /**
     * Markdown text pushed in place of an answer when the user has no cloud account relation; it
     * also serves as the default text passed to ResManager.loadKDString.
     */
    private static final String BIND_MSG = "**服务提示：当前账号尚未绑定金蝶云账号**\n" +
            "\n" +
            "\n" +
            "为遵守国家关于个人信息保护的相关法规，并确保您可以顺利使用金蝶官方提供的各类云服务，现需要您注册并绑定金蝶云账号\n" +
            "\n" +
            "绑定流程：\n" +
            "1.选择入口，进入绑定页面\n" +
            "\n" +
            "- 入口1：点击产品内【售后在线咨询服务】\n" +
            "\n" +
            "- 入口2：点击右上角头像 →【设置】→【第三方账号】→【绑定账号】\n" +
            "\n" +
            "\n" +
            "2.授权绑定\n" +
            "  在弹窗中勾选同意隐私协议，点击【绑定云账号】\n" +
            "\n" +
            "3.填写信息并完成绑定\n" +
            "  输入您的手机号码或邮箱，获取验证码后完成授权绑定。\n" +
            "\n" +
            "**感谢您的配合，绑定操作仅需1分钟，立即开启完整云服务体验！**";

    /**
     * Default text for the error message pushed by the SSE listener's onError.
     */
    private static final String CONNECT_MSG = "当前访问人数较多，请稍等片刻。";

    // 由SSE回调线程置位，等待循环在请求线程中读取
    private volatile boolean complete = false;

    @Override
    public Map<String, String> invokeAction(String pageId, String action, Map<String, String> map) {
        if ("askKdKnowledge".equals(action)) {
            // 获取应用参数
            JSONObject appConfig = N2aParamConfig.getAppConfigInfo();
            // The chat session id is the key both for the cached context and for the slide that a
            // new context is created in.
            String slideId = map.get("chatSessionId");
            Context context = FlowCacheData.getContext(slideId);
            if (context == null) {
                // 创建context
                GaiUtils.newContextInSlide(SessionManager.getCurrent().getView(pageId), slideId, 10000L);
                context = FlowCacheData.getContext(slideId);
            }

            // Each early return here and below leaves before the SSE request, so the wait loop is
            // reached only after a request was sent.
            if (!GptPrivacyHelper.isTenantAgree(RequestContext.get().getTenantId())) {
                PushMessageUtils.pushErrorMessage(context, "ai.gai.50003", ResManager.loadKDString("未签署苍穹大模型服务协议，请联系管理员进行签署。", "VipKnowledgeAction_3", "ai-gai-plugin"));
                return Collections.emptyMap();
            }

            // 校验当前用户是否绑定了云账号。未绑定的话，将进入绑定流程
            if (!CloudPlatFormAuth.hasCloudUserRelation()) {
                // 推送绑定教程的文字到会话框
                PushMessageUtils.pushMessage(context, ResManager.loadKDString(BIND_MSG, "VipKnowledgeAction_0", "ai-gai-plugin"), null, false, true, 0);
                return Collections.emptyMap();
            }

            // 调用云平台接口，获取授权
            CloudPlatformResult result = CloudPlatFormAuth.identity2codeByCloudPlatform(appConfig.getString("target"), slideId);
            if (!result.isSuccess()) {
                PushMessageUtils.pushErrorMessage(context, "CloudPlatFormAuth", result.getMessage());
                return Collections.emptyMap();
            }
            Object data = result.getData();
            // The result data is parsed as JSON, and its "code" field is used twice: in the header
            // params and in the endpoint's query string.
            JSONObject resp = JSON.parseObject(data.toString());

            // 构造请求头参数
            TreeMap<String, String> accParams = new TreeMap<>();
            accParams.put("auth_code", resp.getString("code"));

            // 构造sse body
            JSONObject body = buildBody(map, appConfig, context);
            SSEClient.SSEConfig config = new SSEClient.SSEConfig()
                    .endpoint(appConfig.getString("knowledgeUrl") + OPENAPI_COSMIC_GPT_PROMPT_CALL + URL_PARAM_AUTH_CODE + resp.getString("code"))
                    .requestBody(body.toJSONString()).headers(CloudPlatFormAuth.getHeader(appConfig, accParams));

            // Only the base endpoint is logged, without the auth code query string.
            logger.info("sse request:{}", appConfig.getString("knowledgeUrl") + OPENAPI_COSMIC_GPT_PROMPT_CALL);
            SSEClient client = new SSEClient(config, buildSSEEventListener(context), context);
            client.request();
        } else {
            return Collections.emptyMap();
        }

        // Only askKdKnowledge reaches this wait. The request thread loops until
        // onComplete sets complete or more than 180000 ms pass. The early returns above leave
        // before it.
        long stamp = System.currentTimeMillis();
        // Each pass calls doSomeThing, which sets complete once the timeout passes, so the loop
        // exits on onComplete or on timeout, whichever comes first.
        while (true) {
            doSomeThing(stamp);
            if (complete) {
                break;
            }
        }
        return Collections.emptyMap();
    }

    /**
     * Example: with stamp 1000, a current time of 181001 gives 180001 > 180000 and sets complete;
     * a difference of exactly 180000 does not.
     */
    private void doSomeThing(long stamp) {
        long current = System.currentTimeMillis();
        // 3分钟超时……
        if (current - stamp > 180000) {
            complete = true;
        }
    }

    /**
     * Builds the SSE request body from the user's input, license info, the product type's config
     * entry and the context's DeepSeek setting.
     */
    private static JSONObject buildBody(Map<String, String> map, JSONObject appConfig, Context context) {
        JSONObject body = new JSONObject();
        body.put("question", map.get("userInput"));

        // 获取云平台必要参数
        Map<String, String> licenseInfo = LicenseServiceHelper.getProductInfo();

        ProductUtil.ProductType productType = ProductUtil.getProductType();
        // The product id is read from the app config under the current product type's name.
        body.put("productId", appConfig.getString(productType.getName()));
        body.put("productSN", licenseInfo.get("productNo"));
        body.put("productInstanceId", licenseInfo.get("prodInstCode"));
        body.put("enableDeepseek", context.isEnableDeepSeek());
        String productversion = licenseInfo.get("productversion");
        // A blank or missing license version falls back to "7.0", so channel_level becomes product
        // description, then "|7.0|", then the localized sidebar label.
        if (StringUtils.isBlank(productversion)) {
            productversion = "7.0";
        }
        String channelLevel = productType.getDesc() + "|" + productversion + "|" + ResManager.loadKDString("侧边栏|智能助手", "VipKnowledgeAction_2", "ai-gai-plugin");
        body.put("channel_level", channelLevel);
        return body;
    }

    private SSEClient.SSEEventListener buildSSEEventListener(Context context) {
        return new SSEClient.SSEEventListener() {
            @Override
            public void onEvent(String data, int id) {
                // Each event's data is a JSON object; its message, isThink and answerEnd flags and
                // questionId are forwarded together with the event id.
                JSONObject dataObj = JSON.parseObject(data);
                logger.info("sse data:{}", dataObj);
                logger.info("sse index:{}", id);

                String message = dataObj.getString("message");
                boolean isThink = dataObj.getBooleanValue("isThink");
                boolean end = dataObj.getBooleanValue("answerEnd");
                PushMessageUtils.pushMessage(context, message, dataObj.getString("questionId"), isThink, end, id);

                // Sources are pushed after the message for every event that carries a non-empty
                // "source" array.
                sendSource(dataObj.getJSONArray("source"));
            }

            @Override
            public void onError(Throwable throwable) {
                // The error is shown to the user but complete is not set here, so the request
                // thread keeps waiting for onComplete or the timeout.
                PushMessageUtils.pushErrorMessage(context, "connect_99", ResManager.loadKDString(CONNECT_MSG, "VipKnowledgeAction_1", "ai-gai-plugin"));
                logger.warn(throwable);
            }

            @Override
            public void onComplete() {
                // Written on the SSE callback thread; volatile lets the polling request thread see
                // the change.
                complete = true;
            }

            private void sendSource(JSONArray source) {
                if (source == null || source.isEmpty()) {
                    return;
                }
                // Each source entry becomes a document item whose "order" value serves both as its
                // order and, as a string, as its fileId.
                List<ContextData.Item> items = new ArrayList<>(source.size());
                for (int i = 0; i < source.size(); i++) {
                    JSONObject jsonObject = source.getJSONObject(i);
                    String title = jsonObject.getString("title");
                    String url = jsonObject.getString("url");
                    int order = jsonObject.getInteger("order");

                    ContextData.Item item = new ContextData.Item();
                    item.setName(title);
                    item.setContent(buildContent(url));
                    item.setOrder(order);
                    item.setType(AttType.document);
                    item.setFileId(jsonObject.getInteger("order") + "");
                    item.setPreviewByCosmic(false);
                    items.add(item);
                }
                // All items are grouped under one ContextData labelled with a fixed title and tied
                // to the session, task and flow ids.
                ContextData contextData = new ContextData(context.getChatSessionId(), context.getTaskId(), context.getFlowId() + "", "参考文件", items);
                // 将消息推送给前端
                PushMessageUtils.pushChatBottom(context, contextData);
            }

            // Example: "/doc" becomes "/doc?method=autoJump" and "/doc?id=1" becomes
            // "/doc?id=1&method=autoJump".
            private String buildContent(String url) {
                String newStr = addParams(url);
                return newStr + "method=autoJump";
            }

            private String addParams(String url) {
                // Any "?" in the url is taken to mean a query string already exists, so the next
                // parameter is joined with "&".
                if (url.contains("?")) {
                    return url + "&";
                } else {
                    return url + "?";
                }
            }
        };
    }

}
