/*
 * Adds fields to the "entryentity" list by letting the user pick them from the chosen source
 * business object. The toolbar item add_from_other checks that a source object is chosen and that
 * the user may view it. It then opens the gai_field_chose modal with the entity's appId and
 * number. When the modal closes under the fieldChose action, each returned field is appended as a
 * row with srcfieldkey and fieldname. Whenever any row has a source field key, on load or after
 * adding fields, the source business object field is disabled.
 */
package kd.ai.gai.plugin.search;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.ai.gai.core.Constant;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GaiStructDataImportPlugin extends AbstractFormPlugin {
    private  static  final Logger log = LoggerFactory.getLogger(GaiStructDataImportPlugin.class);
    private static final String KEY_ADV_CON_BAR = "advcontoolbarap";
    private static final String KEY_SRC_BIZ_OBJ = "srcbizobject";

    private static final String KEY_ADD_FROM_OTHER = "add_from_other";
    private static final String AC_FIELD_CHOSE = "fieldChose";
    private static final String PAGE_ID_FIELD_CHOSE = "gai_field_chose";




    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on the advanced toolbar's items are routed to itemClick below.
        this.addItemClickListeners(new String[] {KEY_ADV_CON_BAR});
    }



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 自定义字段初始化时。如果已经存在字段。不允许用户修改业务来源对象
        DynamicObjectCollection  entryDoCollection = getModel().getEntryEntity("entryentity");

        // The loop does not stop at the first match; each row with a non-empty srcfieldkey
        // disables the same field again, with the same effect.
        for (int i = 0; i < entryDoCollection.size(); i++) {
            DynamicObject entryDO = (DynamicObject) entryDoCollection.get(i);

            if (ObjectUtils.isNotEmpty(entryDO.get("srcfieldkey"))) {
                getView().setEnable(Boolean.FALSE,KEY_SRC_BIZ_OBJ);
            }
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        if (StringUtils.equals(KEY_ADD_FROM_OTHER,evt.getItemKey())) {
            showFieldChoseModal();
        }

    }

    /**
     * 展示字段选择模态框
     */
    private void showFieldChoseModal() {

        // 校验是否填写了业务来源对象
        DynamicObject srcDO = (DynamicObject) getModel().getValue(KEY_SRC_BIZ_OBJ);
        if (ObjectUtils.isEmpty(srcDO)) {
            this.getView().showErrorNotification("请先选择业务来源对象");
            return;
        }

        // The value at index 0 of the chosen source object is used as the entity number for the
        // metadata lookup and the permission check.
        String entityNum = srcDO.getString(0);
        RequestContext context = RequestContext.get();
        long userId = context.getCurrUserId();
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNum);
        String appId = mainType.getAppId();
        // View permission on the entity, within its own app, is needed before its fields can be
        // listed.
        boolean hasPermission = PermissionServiceHelper.hasViewPermission(userId, appId,entityNum);
        if (!hasPermission) {
            log.info("权限验证不通过,当前用户:{},appId:{},entityNum:{}",userId,appId,entityNum);
            getView().showErrorNotification("当前用户无该业务对象权限");
            return;
        }

        FormShowParameter showParam = new FormShowParameter();
        Map<String, Object> customParams = showParam.getCustomParams();
        customParams.put("appId", appId);
        // The picker's PropertyProvider reads "entity" to load the entity's metadata.
        customParams.put("entity", entityNum);
        log.info(Constant.RepoSchema.LOG_PREFIX  +"字段选择模态框打开,传入参数:[{}]", JSON.toJSONString(customParams));

        showParam.setFormId(PAGE_ID_FIELD_CHOSE);
        showParam.setCaption("选择字段");

        showParam.getOpenStyle().setShowType(ShowType.Modal);
        // The action id lets closedCallBack pick out this modal's return from other callbacks.
        showParam.setCloseCallBack(new CloseCallBack(this , AC_FIELD_CHOSE));

        this.getView().showForm(showParam);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        if (StringUtils.equals(actionId, AC_FIELD_CHOSE)) {
            Object returnData = evt.getReturnData();

            // A null or empty return leaves the rows untouched; this covers closing without OK and
            // also OK with nothing selected.
            if (ObjectUtils.isEmpty(returnData)) {
                log.info(Constant.RepoSchema.LOG_PREFIX + "字段选择模态框关闭,没有点击确定按钮关闭,不做处理");
                return;
            }
            log.info(Constant.RepoSchema.LOG_PREFIX + "字段选择模态框关闭,将选择的字段写入自定义字段列表");
            String resDataJsonStr = JSON.toJSONString(returnData);
            log.info(Constant.RepoSchema.LOG_PREFIX + "选择的字段:[{}]",resDataJsonStr);
            // Round-tripping through JSON turns the returned list of maps into a JSONArray that
            // can be read by key.
            JSONArray resDataJsonArr = JSON.parseArray(resDataJsonStr);

            for (int i = 0; i < resDataJsonArr.size(); i++) {
                JSONObject resDataJsonObj = resDataJsonArr.getJSONObject(i);
                // Each field gets a new appended row; the picker's fieldShowName is not used here.
                int rowIndex = getModel().createNewEntryRow("entryentity");
                getModel().setValue("srcfieldkey", resDataJsonObj.getString("fieldKey"), rowIndex);
                getModel().setValue("fieldname", resDataJsonObj.getString("fieldName"), rowIndex);
            }

            // 当前有字段。则不能修改业务来源对象
            if (!resDataJsonArr.isEmpty()) {
                getView().setEnable(Boolean.FALSE,KEY_SRC_BIZ_OBJ);
            }

        }

    }

}
