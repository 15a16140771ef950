package kd.ai.gai.core.agent.tool.openapi.v3.models;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * An OpenAPI 3 document: its servers, its paths in document order, and its components.
 */
public class OpenAPI {
    /** Version of the specification. */
    private String openapi;
    private JSONObject info;
    private List<Server> servers;
    /** Operations by path, in the order the document lists them. */
    private LinkedHashMap<String, Path> paths;
    private Components components;

    public String getOpenapi() {
        return openapi;
    }

    public void setOpenapi(String openapi) {
        this.openapi = openapi;
    }

    public JSONObject getInfo() {
        return info;
    }

    public void setInfo(JSONObject info) {
        this.info = info;
    }

    public List<Server> getServers() {
        return servers;
    }

    public void setServers(List<Server> servers) {
        this.servers = servers;
    }

    public Map<String, Path> getPaths() {
        return paths;
    }

    public void setPaths(LinkedHashMap<String, Path> paths) {
        this.paths = paths;
    }

    public Components getComponents() {
        return components;
    }

    public void setComponents(Components components) {
        this.components = components;
    }
}
