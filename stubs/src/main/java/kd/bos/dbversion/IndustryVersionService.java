// Stand-in for the host's product version service: versions come from the settings (version.<product>).
package kd.bos.dbversion;

import kd.bos.standin.Settings;

public final class IndustryVersionService {
    private IndustryVersionService() {
    }

    public static IndustryVersion getVersion(String product, String vendor) {
        return new IndustryVersion(product, Settings.get("version." + product));
    }

    /** A product and its version. */
    public static class IndustryVersion {
        private final String product;
        private final String version;

        public IndustryVersion(String product, String version) {
            this.product = product;
            this.version = version;
        }

        public String getProduct() {
            return product;
        }

        public String getVersion() {
            return version;
        }
    }
}
