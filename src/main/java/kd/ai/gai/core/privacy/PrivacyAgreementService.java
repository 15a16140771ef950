/*
 * Loads an agreement's HTML text from the classpath folder /privacy/, named by the type's key, and
 * looks up its version in /privacy/versions.properties under the same key. It returns both wrapped
 * in a PrivacyAgreement.
 */
package kd.ai.gai.core.privacy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.ai.gai.core.privacy.model.PrivacyAgreement;
import kd.ai.gai.core.privacy.model.PrivacyAgreementType;

/**
 * The agreement texts shipped with the product (privacy/&lt;key&gt;.html) and their versions.
 */
public final class PrivacyAgreementService {
    private static final String FOLDER = "/privacy/";

    private PrivacyAgreementService() {
    }

    /**
     * Returns null for a null type or when either resource is absent. The version is null when the
     * properties file has no entry for the key. Read failures surface as IllegalStateException.
     */
    public static PrivacyAgreement getPrivacyAgreement(PrivacyAgreementType type) {
        if (type == null) {
            return null;
        }
        try (InputStream text = PrivacyAgreementService.class.getResourceAsStream(FOLDER + type.getKey() + ".html");
             InputStream versions = PrivacyAgreementService.class.getResourceAsStream(FOLDER + "versions.properties")) {
            if (text == null || versions == null) {
                return null;
            }
            Properties props = new Properties();
            props.load(versions);
            // For example, USER_PRIVACY_POLICY reads /privacy/userAgreement.html as UTF-8 and the
            // property userAgreement.
            return new PrivacyAgreement(type, new String(text.readAllBytes(), StandardCharsets.UTF_8),
                    props.getProperty(type.getKey()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
