/*
 * Lists the agreement kinds, each tied to a string key that both names its resource files and lets
 * fromKey map a key back to its kind.
 */
package kd.ai.gai.core.privacy.model;

/**
 * The kinds of agreement, by the key the forms pass.
 */
public enum PrivacyAgreementType {
    TENANT_PRIVACY_AGREEMENT("tenantAgreement"),
    USER_PRIVACY_POLICY("userAgreement"),
    USER_PRIVACY_POLICY_M("userAgreementMobile");

    private final String key;

    PrivacyAgreementType(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * Scans the constants in order. An unknown or null key yields null, because equals on a null
     * argument is false.
     */
    public static PrivacyAgreementType fromKey(String key) {
        for (PrivacyAgreementType type : values()) {
            if (type.key.equals(key)) {
                return type;
            }
        }
        return null;
    }
}
