/*
 * Runs the release-channel dialog. On new data it sets a default avatar URL and builds the channel
 * card entry through ReleaseChannel, and after binding it selects the first channel. On the dook
 * operation it checks name, opening speech, avatar and selected channel in turn. It then saves a
 * new, disabled gai_gpt_assistant_config record and returns the entered values plus the saved
 * primary key as JSON to the parent view before closing.
 */
package kd.ai.gai.plugin.ass;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 发布渠道弹框插件
 */
public class ReleaseChannelPlugin extends AbstractFormPlugin {

    /**
     * Keys of the JSON string returned to the parent, alongside name, openingspeech, picture and
     * pkId.
     */
    public static final String CHOOSE_TYPE = "chooseType";
    public static final String CHOOSE_PARAMS = "chooseParams";
    private static final String AI_GAI_PLUGIN = "ai-gai-plugin";
    private static final String ENTRYENTITY = "entryentity";
    private static final String NAME = "name";
    private static final String OPENINGSPEECH = "openingspeech";
    private static final String DOOK = "dook";
    private static final String PICTURE = "picture";
    private static final String GAI_GPT_ASSISTANT_CONFIG = "gai_gpt_assistant_config";

    /**
     * 创建数据后
     *
     * @param e 创建数据的事件对象
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // getHost drops a trailing slash so that joining it with this path, which starts with "/",
        // gives a single separator.
        this.getModel().setValue("picturefield", this.getHost() + "/kingdee/gai/images/pc/tool/avatar.png");
        ReleaseChannel releaseChannel = new ReleaseChannel(this.getModel(), this.getView());
        releaseChannel.createCardEntry();
    }

    /**
     * 绑定数据后，默认选中1条数据
     *
     * @param e 绑定数据后
     */
    @Override
    public void afterBindData(EventObject e) {
        CardEntry contractInfoEntity = (CardEntry) this.getView().getControl(ENTRYENTITY);
        // Selects row 0, the H5 channel, so a channel is selected by default.
        contractInfoEntity.selectRows(0);
    }

    private String getHost() {
        RequestContext requestContext = RequestContext.get();
        String host = requestContext.getClientFullContextPath();
        if (!StringUtils.isEmpty(host) && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * 操作后
     *
     * @param aro 参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs aro) {
        String key = aro.getOperateKey();
        if (DOOK.equals(key)) {
            String name = (String) this.getModel().getValue(NAME);
            String openingspeech = (String) this.getModel().getValue(OPENINGSPEECH);
            // The checks stop at the first failure and show a single tip; the dialog stays open so
            // the user can correct the input.
            if (StringUtils.isBlank(name)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入助手名称。", "RelChannelPlugin_1", AI_GAI_PLUGIN));
                return;
            }
            if (StringUtils.isBlank(openingspeech)) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入助手简介。", "RelChannelPlugin_2", AI_GAI_PLUGIN));
                return;
            }

            String picture = (String) this.getModel().getValue("picturefield");
            if (StringUtils.isBlank(picture)) {
                this.getView().showTipNotification(ResManager.loadKDString("请上传头像。", "RelChannelPlugin_4", AI_GAI_PLUGIN));
                return;
            }


            CardEntry cardEntry = (CardEntry) this.getControl(ENTRYENTITY);
            int[] selectRows = cardEntry.getSelectRows();
            // The user can clear the card selection, so an empty selection is rejected before
            // index 0 is read.
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择发布渠道。", "RelChannelPlugin_3", AI_GAI_PLUGIN));
                return;
            }
            // Only the first selected row counts: row 0 gives type "C" and any other row gives
            // "B".
            int selectRow = selectRows[0];
            JSONObject params = new JSONObject();
            Object value = this.getModel().getValue("picturefield");
            params.put(CHOOSE_TYPE, selectRow == 0 ? "C" : "B");
            params.put(NAME, name);
            params.put(OPENINGSPEECH, openingspeech);
            params.put(PICTURE, value);

            DynamicObject entryObject = this.buildSaveObject(params);
            // If save returns no objects, nothing is returned to the parent and the dialog stays
            // open.
            Object[] save = SaveServiceHelper.save(new DynamicObject[]{entryObject});
            if (save.length > 0) {
                DynamicObject entryObjectSave = (DynamicObject) save[0];
                // pkId is added only after saving, because the parent needs the primary key
                // generated for the new record along with the entered values.
                params.put("pkId", entryObjectSave.getPkValue());
                this.getView().returnDataToParent(params.toJSONString());
                this.getView().close();
            }

        }
    }

    /**
     * Builds a new config record. type comes from chooseType, enable is "0" so the record starts
     * disabled, and creator and modifier are both the current user. createtime and modifytime come
     * from separate Date objects, so they can differ by a few milliseconds.
     */
    private DynamicObject buildSaveObject(JSONObject jsonObject) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(GAI_GPT_ASSISTANT_CONFIG);
        DynamicObject entryObject = new DynamicObject(dataEntityType);
        entryObject.set("type", jsonObject.get(CHOOSE_TYPE));
        entryObject.set(NAME, jsonObject.get(NAME));
        entryObject.set(OPENINGSPEECH, jsonObject.get(OPENINGSPEECH));
        entryObject.set(PICTURE, jsonObject.get(PICTURE));
        entryObject.set("enable", "0");
        entryObject.set("createtime", new Date());
        entryObject.set("modifytime", new Date());
        entryObject.set("modifier", RequestContext.get().getCurrUserId());
        entryObject.set("creator", RequestContext.get().getCurrUserId());
        return entryObject;
    }
}
