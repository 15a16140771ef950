/*
 * Holds an agreement kind together with its HTML content and version string, as assembled by
 * PrivacyAgreementService. All fields are final, and the version may be null.
 */
package kd.ai.gai.core.privacy.model;

/**
 * An agreement's text (HTML) and version.
 */
public class PrivacyAgreement {
    private final PrivacyAgreementType type;
    private final String content;
    private final String version;

    public PrivacyAgreement(PrivacyAgreementType type, String content, String version) {
        this.type = type;
        this.content = content;
        this.version = version;
    }

    public PrivacyAgreementType getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getVersion() {
        return version;
    }
}
