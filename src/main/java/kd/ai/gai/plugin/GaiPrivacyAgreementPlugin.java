/*
 * Shows a service or privacy agreement and records the user's answer. The agreementType show
 * parameter selects the text, the title and which buttons appear. Filling the content also caches
 * the agreement version in the page cache, and every saved record later reads it from there.
 * Clicks on the agree, cancel-agreement and mobile toggle controls store or delete agreement
 * records through saveAgreementStatus, return a marker to the parent form and then close this
 * form. GptPrivacyHelper.isUserAgree supplies the current user's state, both for choosing buttons
 * and for the mobile toggle.
 */
package kd.ai.gai.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.privacy.PrivacyAgreementService;
import kd.ai.gai.core.privacy.model.PrivacyAgreement;
import kd.ai.gai.core.privacy.model.PrivacyAgreementType;
import kd.ai.gai.core.util.AgentAppParamsUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class GaiPrivacyAgreementPlugin extends AbstractFormPlugin {

    /**
     * Tenant agreements are appended as new records. User agreements are appended on consent, and
     * all of that user's records are deleted on withdrawal.
     */
    private static final String ENTITY_TENANT_AGREEMENT = "gai_tenant_agreement";
    private static final String ENTITY_USER_AGREEMENT = "gai_user_agreement";

    private static final String BTN_AGREE = "btnok";
    private static final String BTN_DISAGREE = "btncancel";
    private static final String BTN_AGREEMENT_CANCEL = "btnagreementcancel";
    private static final String BTN_CLOSE = "btnclose";
    private static final String AGREEMENT_TYPE = "agreementType";
    private static final String TENANT_AGREEMENT = "tenantAgreement";
    private static final String USER_AGREEMENT = "userAgreement";

    /**
     * Mobile variant of the user agreement. It changes label texts instead of buttons, and its
     * clicks are saved as USER_AGREEMENT.
     */
    private static final String USER_AGREEMENT_M = "userAgreementMobile";

    private static final String AGREEMENT_CONTENT = "agreement";
    private static final String AGREEMENT_VERSION = "version";
    /**
     * Page-cache key for the version of the shown agreement, written by fillAgreementContent and
     * read when saving.
     */
    private static final String PRIVACY_AGREEMENT_VERSION = "privacy_version";
    private static final String PARAM_AGREEMENT_TYPE = "agreementType";

    private static final String AGREE_OR_NO_FLEX = "agree_or_no_flex";
    private static final String AGREE_OR_NO_LABEL = "agree_or_no_label";
    private static final String LABEL_AP_MOBILE = "labelap";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_AGREE, BTN_AGREEMENT_CANCEL, AGREE_OR_NO_FLEX, AGREE_OR_NO_LABEL);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        final FormShowParameter fsp = getView().getFormShowParameter();
        final String agreementType = (String) fsp.getCustomParam(PARAM_AGREEMENT_TYPE);
        final boolean fillAgreementResult = this.fillAgreementContent(agreementType);
        this.pageProviderByType(agreementType);
        // Runs after pageProviderByType, so it overrides that setup. A missing type or a missing
        // agreement leaves only the close button; for example, a type with no stored agreement
        // still gets its title but cannot be agreed to.
        if (StringUtils.isEmpty(agreementType) || !fillAgreementResult) {
            getView().setVisible(true, BTN_CLOSE);
            getView().setVisible(false, BTN_AGREE, BTN_DISAGREE, BTN_AGREEMENT_CANCEL);
        }
        final OperationStatus status = fsp.getStatus();
        // A view-only opening also ends with just the close button, whatever the type chose
        // before.
        if (status == OperationStatus.VIEW) {
            getView().setVisible(true, BTN_CLOSE);
            getView().setVisible(false, BTN_AGREE, BTN_DISAGREE, BTN_AGREEMENT_CANCEL);
        }
    }

    private void pageProviderByType(final String agreementType) {
        // Only null returns early. An empty or unknown type falls to the default branch and
        // changes nothing.
        if (agreementType == null) {
            return;
        }
        final long currUserId = RequestContext.get().getCurrUserId();
        switch (agreementType) {
            case TENANT_AGREEMENT:
                getView().setFormTitle(new LocaleString("服务协议"));
                getView().setVisible(true, BTN_AGREE, BTN_DISAGREE);
                getView().setVisible(false, BTN_CLOSE, BTN_AGREEMENT_CANCEL);
                break;
            case USER_AGREEMENT:
                getView().setFormTitle(new LocaleString("隐私政策"));
                // A user who already consented sees cancel-agreement and close. Anyone else sees
                // agree and disagree.
                final boolean isUserAgree = GptPrivacyHelper.isUserAgree(currUserId);
                getView().setVisible(isUserAgree, BTN_AGREEMENT_CANCEL, BTN_CLOSE);
                getView().setVisible(!isUserAgree, BTN_AGREE, BTN_DISAGREE);
                break;
            case USER_AGREEMENT_M:
                final boolean isUserAgreeM = GptPrivacyHelper.isUserAgree(currUserId);

                // 标签
                final Label label = (Label) getControl(AGREE_OR_NO_LABEL);
                // The labels name the action a tap will perform: withdraw when consent exists,
                // agree otherwise.
                label.setText(isUserAgreeM ? new LocaleString("解除协议").toString() : new LocaleString("同意协议").toString());
                final Label labelAp = (Label) getControl(LABEL_AP_MOBILE);
                labelAp.setText(isUserAgreeM ? new LocaleString("取消").toString() : new LocaleString("暂不签署").toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        final Control source = (Control) evt.getSource();
        final String key = source.getKey();
        final FormShowParameter fsp = getView().getFormShowParameter();
        final String agreementType = (String) fsp.getCustomParam(PARAM_AGREEMENT_TYPE);
        // Every key, handled or not, ends with the form closing below.
        switch (key) {
            case BTN_AGREE:
                // 保存状态
                this.saveAgreementStatus(agreementType, true);
                break;
            case BTN_AGREEMENT_CANCEL:
                // 用户解除协议
                if (USER_AGREEMENT.equals(agreementType)) {
                    this.saveAgreementStatus(USER_AGREEMENT, false);
                }
                break;
            case AGREE_OR_NO_FLEX:
            case AGREE_OR_NO_LABEL:
                // Toggles the current state. For example, isUserAgreeM true saves false, which
                // deletes the user's records and returns userDisagree; otherwise consent is saved
                // and userAgree is returned.
                final boolean isUserAgreeM = GptPrivacyHelper.isUserAgree(RequestContext.get().getCurrUserId());
                this.saveAgreementStatus(USER_AGREEMENT, !isUserAgreeM);
                break;
            default:
                break;
        }
        getView().close();
    }

    /**
     * 保存协议状态
     *
     * @param agreementType 类型
     * @param isAgree       是否同意
     */
    private void saveAgreementStatus(String agreementType, boolean isAgree) {
        // Tenant records are always inserted anew, for both consent and refusal. The version comes
        // from the page cache and is null if no agreement content was found.
        if (TENANT_AGREEMENT.equals(agreementType)) {
            final DynamicObject tenantAgreement = BusinessDataServiceHelper.newDynamicObject(ENTITY_TENANT_AGREEMENT);
            tenantAgreement.set("tenantid", RequestContext.get().getTenantId());
            tenantAgreement.set("user", RequestContext.get().getCurrUserId());
            tenantAgreement.set("isagree", isAgree);
            final Date agreetime = new Date();
            tenantAgreement.set("agreetime", agreetime);
            tenantAgreement.set("agreetimestamp", agreetime.getTime());
            final Object customParam = getView().getPageCache().get(PRIVACY_AGREEMENT_VERSION);
            tenantAgreement.set(AGREEMENT_VERSION, customParam);

            SaveServiceHelper.save(new DynamicObject[]{tenantAgreement});
            // The parent gets tenantAgree on consent and null on refusal.
            getView().returnDataToParent(isAgree ? "tenantAgree" : null);
        } else if (USER_AGREEMENT.equals(agreementType)) {
            // With signing turned off, nothing is saved or returned to the parent, but click still
            // closes the form.
            if (AgentAppParamsUtils.privacyAgreementNotSign()) {
                return;
            }
            final long currUserId = RequestContext.get().getCurrUserId();
            // 不同意表示需要删除条数据
            if (!isAgree) {
                // Deletes every agreement row of this user, not only the latest, before telling
                // the parent.
                DeleteServiceHelper.delete(ENTITY_USER_AGREEMENT, new QFilter[]{new QFilter("user", "=", currUserId)});
                getView().returnDataToParent("userDisagree");
                return;
            }
            // Consent inserts a new row without removing earlier ones, and stores both the date
            // and its millisecond value.
            final DynamicObject userAgreement = BusinessDataServiceHelper.newDynamicObject(ENTITY_USER_AGREEMENT);
            userAgreement.set("user", currUserId);
            userAgreement.set("isagree", true);
            final Date agreetime = new Date();
            userAgreement.set("agreetime", agreetime);
            userAgreement.set("agreetimestamp", agreetime.getTime());
            final Object customParam = getView().getPageCache().get(PRIVACY_AGREEMENT_VERSION);
            userAgreement.set(AGREEMENT_VERSION, customParam);

            SaveServiceHelper.save(new DynamicObject[]{userAgreement});
            getView().returnDataToParent("userAgree");
        }
    }

    /**
     * 填写协议内容到页面
     * @param agreementType 类型
     * @return true/false
     */
    private boolean fillAgreementContent(final String agreementType) {
        if (StringUtils.isEmpty(agreementType)) {
            return false;
        }
        // The type string is mapped through PrivacyAgreementType.fromKey. A null agreement leaves
        // the content unset, and the caller then shows only the close button.
        final PrivacyAgreement agreement = PrivacyAgreementService.getPrivacyAgreement(
                PrivacyAgreementType.fromKey(agreementType));
        if (agreement == null) {
            return false;
        }
        final Html agreementHtml = (Html) this.getControl(AGREEMENT_CONTENT);
        agreementHtml.setConent(agreement.getContent());
        // 缓存版本
        getView().getPageCache().put(PRIVACY_AGREEMENT_VERSION, agreement.getVersion());
        return true;
    }
}
