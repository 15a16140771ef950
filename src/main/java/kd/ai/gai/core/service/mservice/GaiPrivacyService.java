package kd.ai.gai.core.service.mservice;

import java.util.Date;

import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.privacy.model.PrivacyAgreementType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The product's micro-service "ai.gai.GaiPrivacyService": whether the tenant and the current user
 * have signed the agreements, and signing them.
 */
public class GaiPrivacyService {

    public Boolean isTenantAgree() {
        return GptPrivacyHelper.isTenantAgree(RequestContext.get().getTenantId());
    }

    public Boolean isUserAgree() {
        return GptPrivacyHelper.isUserAgree(RequestContext.get().getCurrUserId());
    }

    /**
     * Records the current user's answer to an agreement ("tenantAgreement" for the tenant, a user
     * agreement otherwise); a user who does not sign withdraws an earlier signature. The answer
     * comes back.
     */
    public Boolean signPrivacyAgreement(String agreementType, Boolean sign) {
        boolean agree = Boolean.TRUE.equals(sign);
        long user = RequestContext.get().getCurrUserId();
        boolean tenant = PrivacyAgreementType.TENANT_PRIVACY_AGREEMENT == PrivacyAgreementType.fromKey(agreementType);
        if (!tenant && !agree) {
            DeleteServiceHelper.delete("gai_user_agreement", new QFilter[]{new QFilter("user", "=", user)});
            return false;
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(tenant ? "gai_tenant_agreement" : "gai_user_agreement");
        if (tenant) {
            row.set("tenantid", RequestContext.get().getTenantId());
        }
        Date now = new Date();
        row.set("user", user);
        row.set("isagree", agree);
        row.set("agreetime", now);
        row.set("agreetimestamp", now.getTime());
        SaveServiceHelper.save(new DynamicObject[]{row});
        return agree;
    }
}
