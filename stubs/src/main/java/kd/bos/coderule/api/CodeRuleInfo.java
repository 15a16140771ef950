// Stand-in for the host's code rule: an entity's numbers are a prefix and a zero-padded counter kept in the store.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String bizObjectId;
    private final String prefix;
    private final int length;

    public CodeRuleInfo(String bizObjectId, String prefix, int length) {
        this.bizObjectId = bizObjectId;
        this.prefix = prefix;
        this.length = length;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getLength() {
        return length;
    }
}
