/*
 * Shows an assistant's share details on a form and copies them as text to the client. Before
 * binding, it reads the "assistantMsg" custom parameter as a map with url, name, openingspeech and
 * skillList entries and writes them into labels, one "name：serviceDes" line per skill. The two
 * copy operations read the same parameter again, build a localized text block from it, and send
 * that text to the client as a "copyLocal" action through the view's client proxy.
 */
package kd.ai.gai.plugin.ass;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GaiAssistantSharePlugin extends AbstractFormPlugin {

    /**
     * Resource ids passed to ResManager.loadKDString together with the default texts below; the
     * _0, _1 and _2 ids pair with the URL, name and description texts.
     */
    private static final String GAI_ASSISTANT_CONFIG_PLUGIN_0 = "GaiAssistantConfigPlugin_0";
    private static final String GAI_ASSISTANT_CONFIG_PLUGIN_1 = "GaiAssistantConfigPlugin_1";
    private static final String GAI_ASSISTANT_CONFIG_PLUGIN_2 = "GaiAssistantConfigPlugin_2";
    private static final String GAI_ASSISTANT_SHARE_PLUGIN_0 = "GaiAssistantSharePlugin_0";
    /**
     * The %1s placeholders are filled by String.format with the map's url, name and openingspeech
     * values, and a null value is formatted as the text "null".
     */
    private static final String MSG_DESCRIPTION_0 = "URL地址：%1s";
    private static final String MSG_DESCRIPTION_1 = "名称：%1s";
    private static final String MSG_DESCRIPTION_2 = "描述：%1s";
    private static final String MSG_DESCRIPTION_4 = "智能体列表：";
    private static final String AI_GAI_PLUGIN = "ai-gai-plugin";

    /**
     * 绑定数据前，填充URL、名称、描述和智能体列表
     *
     * @param e 绑定数据事件
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object assistantObj = formShowParameter.getCustomParam("assistantMsg");
        // The parameter is cast to a map without a check, so the caller must pass a Map; when it
        // is absent nothing is bound and the labels keep their form defaults.
        Map<String, Object> map = (Map<String, Object>) assistantObj;
        if (map != null) {
            this.bindAssistantData(map);
        }

    }

    private void bindAssistantData(Map<String, Object> map) {
        Label url = this.getControl("url");
        url.setText((String) map.get("url"));
        Label name = this.getControl("name");
        name.setText((String) map.get("name"));
        Label describe = this.getControl("describe");
        describe.setText((String) map.get("openingspeech"));
        Object skillList = map.get("skillList");
        // skillList must be a fastjson JSONArray; when it is missing, the flexpanelap3 container
        // is hidden instead of filling agentlist.
        if (skillList != null) {
            JSONArray jsonArray = (JSONArray) skillList;
            // noneagent is hidden only for a non-empty list, so an empty array keeps it visible
            // and sets agentlist to empty text.
            if (!jsonArray.isEmpty()) {
                this.getView().setVisible(false, "noneagent");
            }
            StringBuilder skillListText = new StringBuilder();
            for (Object o : jsonArray) {
                JSONObject jsonObject = (JSONObject) o;
                skillListText.append(jsonObject.getString("name"))
                        .append("：")
                        .append(jsonObject.getString("serviceDes"));
                // Every entry ends with a newline, so two skills A/x and B/y give "A：x\nB：y\n",
                // including a trailing newline.
                this.appendEnter(skillListText);
            }
            Label agentlist = this.getControl("agentlist");
            agentlist.setText(skillListText.toString());
        } else {
            this.getView().setVisible(false, "flexpanelap3");
        }
    }

    /**
     * 操作后事件
     *
     * @param args : 参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // docopyurl copies only URL, name and description, while docopyall also appends the skill
        // list; other operation keys do nothing here.
        switch (args.getOperateKey()) {
            case "docopyurl":
                this.copyUrl(false);
                break;
            case "docopyall":
                this.copyUrl(true);
                break;
            default:
                break;
        }
    }

    /**
     * custom selects whether the skill list is appended after the three fixed lines.
     */
    private void copyUrl(boolean custom) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object assistantObj = formShowParameter.getCustomParam("assistantMsg");
        Map<String, Object> map = (Map<String, Object>) assistantObj;
        StringBuilder copyText = new StringBuilder();
        copyText.append(String.format(ResManager.loadKDString(MSG_DESCRIPTION_0, GAI_ASSISTANT_CONFIG_PLUGIN_0, AI_GAI_PLUGIN), map.get("url")));
        this.appendEnter(copyText)
                .append(String.format(ResManager.loadKDString(MSG_DESCRIPTION_1, GAI_ASSISTANT_CONFIG_PLUGIN_1, AI_GAI_PLUGIN), map.get("name")));
        this.appendEnter(copyText)
                .append(String.format(ResManager.loadKDString(MSG_DESCRIPTION_2, GAI_ASSISTANT_CONFIG_PLUGIN_2, AI_GAI_PLUGIN), map.get("openingspeech")));
        if (custom) {
            Object skillList = map.get("skillList");
            if (skillList != null) {
                JSONArray jsonArray = (JSONArray) skillList;
                // Two newlines leave a blank line before the list header, and only when the list
                // has entries. For url u, name n, description d and one skill A/x the text is
                // "URL地址：u\n名称：n\n描述：d\n\n智能体列表：\nA：x".
                if (!jsonArray.isEmpty()) {
                    this.appendEnter(copyText);
                    this.appendEnter(copyText)
                            .append(ResManager.loadKDString(MSG_DESCRIPTION_4, GAI_ASSISTANT_SHARE_PLUGIN_0, AI_GAI_PLUGIN));
                }
                for (Object o : jsonArray) {
                    JSONObject jsonObject = (JSONObject) o;
                    // Here the newline comes before each entry, so the copied text has no trailing
                    // newline, unlike the label text built in bindAssistantData.
                    this.appendEnter(copyText);
                    copyText.append(jsonObject.getString("name"))
                            .append("：")
                            .append(jsonObject.getString("serviceDes"));
                }
            }
        }
        this.copy(copyText.toString(), this.getView());
    }

    /**
     * Returns the same builder so callers can chain further appends.
     */
    private StringBuilder appendEnter(StringBuilder sb) {
        return sb.append("\n");
    }


    /**
     * 实现复制功能
     *
     * @param content 复制的内容
     * @param view    当前视图
     */
    public static void copy(String content, IFormView view) {
        // The client view proxy queues actions for the client; the copyLocal config carries the
        // pageId of the current page and a data map whose content entry holds the text.
        final IClientViewProxy proxy = (IClientViewProxy) view.getService(IClientViewProxy.class);
        Map<String, String> data = new HashMap<>(16);
        data.put("content", content);
        Map<String, Object> config = new HashMap<>(16);
        config.put("pageId", view.getPageId());
        config.put("data", data);
        proxy.addAction("copyLocal", config);
    }
}
