/*
 * Describes one parameter of a platform open API; childList nests further parameters, so a request
 * or response body forms a tree of these nodes.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter of a platform open API, with its children.
 */
public class CosmicOpenAPIParam {
    private String paramName;
    private String desc;
    private String paramType;
    /** The child parameters; never null. */
    private List<CosmicOpenAPIParam> childList = new ArrayList<>();

    public CosmicOpenAPIParam() {
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public List<CosmicOpenAPIParam> getChildList() {
        return childList;
    }

    /**
     * Stores the given list as is, with no null check, so the never-null rule holds only while
     * callers pass a list.
     */
    public void setChildList(List<CosmicOpenAPIParam> childList) {
        this.childList = childList;
    }
}
