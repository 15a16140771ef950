package kd.ai.gai.core.util;

import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * The edition of the product the tenant runs, as the licence service tells it.
 */
public final class ProductUtil {
    private static final Log log = LogFactory.getLog(ProductUtil.class);
    private static final String PRODUCT_TYPE = "producttype";

    private ProductUtil() {
    }

    /** The edition named by the licence; UNKNOWN when the licence service tells none. */
    public static ProductType getProductType() {
        try {
            Map<String, String> info = LicenseServiceHelper.getProductInfo();
            return info == null ? ProductType.UNKNOWN : ProductType.fromName(info.get(PRODUCT_TYPE));
        } catch (KDBizException e) {
            log.info("no product info: {}", e.getMessage());
            return ProductType.UNKNOWN;
        }
    }

    public static boolean isGalaxyProduct() {
        return getProductType() == ProductType.GALAXY;
    }

    /**
     * The editions: name is the key the licence and the app configuration use, desc the label.
     */
    public enum ProductType {
        GALAXY("galaxy", "Galaxy"),
        UNKNOWN("unknown", "Unknown");

        private final String name;
        private final String desc;

        ProductType(String name, String desc) {
            this.name = name;
            this.desc = desc;
        }

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        static ProductType fromName(String name) {
            for (ProductType type : values()) {
                if (type.name.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }
}
