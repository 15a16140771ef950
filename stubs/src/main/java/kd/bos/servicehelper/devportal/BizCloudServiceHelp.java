// Stand-in for the host's business cloud service: clouds are stored rows (bos_devportal_bizcloud).
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public final class BizCloudServiceHelp {
    private BizCloudServiceHelp() {
    }

    /** The stored cloud with the id, or null when there is none. */
    public static DynamicObject getBizCloudByID(String cloudId) {
        return Store.get().load("bos_devportal_bizcloud", cloudId);
    }
}
