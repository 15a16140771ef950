/*
 * Holds at most one operation per method; parseOperationParam reads get, post, put and delete in
 * that order, and no other method of the document is kept.
 */
package kd.ai.gai.core.agent.tool.openapi.v3.models;

/**
 * The operations of one path of an OpenAPI document, by HTTP method.
 */
public class Path {
    private Operation get;
    private Operation post;
    private Operation put;
    private Operation delete;

    public Operation getGet() {
        return get;
    }

    public void setGet(Operation get) {
        this.get = get;
    }

    public Operation getPost() {
        return post;
    }

    public void setPost(Operation post) {
        this.post = post;
    }

    public Operation getPut() {
        return put;
    }

    public void setPut(Operation put) {
        this.put = put;
    }

    public Operation getDelete() {
        return delete;
    }

    public void setDelete(Operation delete) {
        this.delete = delete;
    }
}
