// Stand-in for the host's languages.
package kd.bos.lang;

public enum Lang {
    zh_CN("zh-CN"), en_US("en-US");

    private final String langTag;

    Lang(String langTag) {
        this.langTag = langTag;
    }

    /** The language tag, e.g. "zh-CN". */
    public String getLangTag() {
        return langTag;
    }
}
