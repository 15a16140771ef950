/*
 * Gates the home page on the tenant service agreement. When new data is created, a tenant that has
 * already agreed passes straight through. A non-admin user gets an informational box, while an
 * admin gets the gai_privacy_agreement form as a modal dialog with a close callback. If that form
 * returns tenantAgree, the AI side bar is initialized for a page id cached under the global
 * session; any other return closes the home page.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.util.GaiUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 加入隐私协议弹框
 */
public class HomePagePlugin extends AbstractFormPlugin {

    private static final String ENTITY_TENANT_AGREEMENT = "gai_tenant_agreement";
    private static final String ENTITY_USER_AGREEMENT = "gai_user_agreement";
    private static final String PARAM_AGREEMENT_TYPE = "agreementType";
    private static final String AGREEMENT_TYPE_TENANT = "tenantAgreement";
    private static final String AGREEMENT_TYPE_USER = "userAgreement";
    private static final String FORM_PRIVACY_POLICY = "gai_privacy_agreement";
    /**
     * Callback id shared by showConfirm and confirmCallBack, so the callback can recognise the
     * non-admin notice.
     */
    private static final String CONFIRM_AGREEMENT = "agreementConfirm";
    /**
     * Action id tying the agreement form's close event back to closedCallBack.
     */
    private static final String CLOSE_CALL_BACK_AGREEMENT = "agreementClose";

    @Override
    public void afterCreateNewData(EventObject e) {
        long currUserId = RequestContext.get().getCurrUserId();
        String tenantId = RequestContext.get().getTenantId();
        boolean isAdmin = PermissionServiceHelper.isAdminUser(currUserId);
        // 如果已签署则直接跳过
        if (GptPrivacyHelper.isTenantAgree(tenantId)) {
            return;
        }
        // 普通用户请联系管理员
        if (!isAdmin) {
            // The map relabels the OK button that MessageBoxOptions.OK displays.
            Map<Integer, String> btnNameMap = new HashMap<>(2);
            btnNameMap.put(MessageBoxResult.OK.getValue(),
                    ResManager.loadKDString("我知道了", "HomePagePlugin_15173808", "ai-gai-plugin"));
            getView().showConfirm(ResManager.loadKDString("未签署服务处理协议，请联系管理员。", "HomePagePlugin_0", "ai-gai-plugin"),
                    ResManager.loadKDString("您的企业还未签署苍穹大模型服务协议，请联系管理员进行签署。", "HomePagePlugin_1", "ai-gai-plugin"),
                    MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener(CONFIRM_AGREEMENT), btnNameMap);
            // Returns without opening the agreement form, so a non-admin never signs it from here.
            return;
        }
        // 需要签署
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_PRIVACY_POLICY);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_BACK_AGREEMENT));
        // Tells the agreement form that the tenant agreement, not the user agreement, is being
        // signed.
        fsp.setCustomParam(PARAM_AGREEMENT_TYPE, AGREEMENT_TYPE_TENANT);
        this.getView().showForm(fsp);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // An OK result leaves the page open; only a Cancel result from the notice closes it.
        if (CONFIRM_AGREEMENT.equals(callBackId) && MessageBoxResult.Cancel.equals(evt.getResult())) {
            getView().close();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (CLOSE_CALL_BACK_AGREEMENT.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // Anything other than the exact string tenantAgree, including null when the form
            // closes without returning data, goes to the else branch and closes the home page.
            if (returnData != null && "tenantAgree".equals(returnData)) {
                // 签署协议成功
                String rootPageId = GaiUtils.getRootPageId(this.getView());
                // If no page id was cached for this global session, the agreement still counts as
                // accepted but no side bar is initialized.
                String pageId = FlowCacheData.getCache(RequestContext.get().getGlobalSessionId(), "pageId");
                if (StringUtils.isNotEmpty(pageId)) {
                    IFormView view = SessionManager.getCurrent().getView(pageId);
                    // A fresh UUID with its four dashes removed (32 hex characters) is shared by
                    // the config and the new slide context, so both refer to the same chat.
                    String chatSessionId = UUID.randomUUID().toString().replace("-", "");
					// 初始化配置参数
					GaiInitConfig gaiInitConfig = new GaiInitConfig(true, false, SLIDEENV.MAIN);
					// The text id 10000 matches the 10000L passed to newContextInSlide just below.
					gaiInitConfig.setAssistantId("10000");
                    gaiInitConfig.setChatSessionId(chatSessionId);
                    GaiUtils.newContextInSlide(view, chatSessionId, 10000L);
                    // 初始化AI助手
					DispatchServiceHelper.invokeBizService("ai",
							"gai", "GaiService",
							"sideBarInit", new Object[]{rootPageId, JSON.toJSONString(gaiInitConfig)});
					// Clearing the cached page id after initialization means a later agreement
					// close in the same session skips the side-bar setup.
					FlowCacheData.clearCache(RequestContext.get().getGlobalSessionId(), "pageId");
                }
            } else {
                getView().close();
            }
        }
    }
}
