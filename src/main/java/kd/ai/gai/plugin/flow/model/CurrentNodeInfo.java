/*
 * Holds the node being edited as an integer node id and node type plus a page id; the values are
 * set once by the constructor, which takes them in the order nodeId, nodeType, pageId, and are
 * read only through getters.
 */
package kd.ai.gai.plugin.flow.model;

public class CurrentNodeInfo {

    private int nodeId;
    private String pageId;
    private int nodeType;

    public CurrentNodeInfo(int nodeId, int nodeType, String pageId) {
        this.nodeId = nodeId;
        this.nodeType = nodeType;
        this.pageId = pageId;
    }

    public int getNodeId() {
        return this.nodeId;
    }

    public int getNodeType() {
        return this.nodeType;
    }

    public String getPageId() {
        return pageId;
    }
}
