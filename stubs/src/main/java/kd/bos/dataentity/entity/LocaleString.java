// Stand-in for the host's LocaleString: a multi-language text whose current locale is zh_CN.
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    private static final long serialVersionUID = 1L;
    public static final String CURRENT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String locale, String value) {
        put(locale, value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    /** A LocaleString from a map of locale to text given as an Object (as metadata maps hold it). */
    public static LocaleString fromMap(Object map) {
        LocaleString s = new LocaleString();
        if (map instanceof java.util.Map) {
            ((java.util.Map<?, ?>) map).forEach((k, v) -> s.put(String.valueOf(k), v == null ? null : String.valueOf(v)));
        }
        return s;
    }

    @Override
    public String getLocaleValue() {
        String v = get(CURRENT);
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    @Override
    public void setLocaleValue(String value) {
        put(CURRENT, value);
    }

    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    public void setLocaleValue_zh_CN(String value) {
        put("zh_CN", value);
    }

    public String getLocaleValue_en() {
        return get("en_US");
    }

    public void setLocaleValue_en(String value) {
        put("en_US", value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
