/*
 * Describes an open API of the platform as two lists of CosmicOpenAPIParam, one for the request
 * and one for the response.
 */
package kd.ai.gai.core.domain.dto.agent;

import java.util.ArrayList;
import java.util.List;

/**
 * The request and response parameters of a platform open API.
 */
public class CosmicOpenAPIInfo {
    /**
     * Both lists start empty rather than null, so a fresh instance can be iterated at once; a
     * setter given null undoes that.
     */
    private List<CosmicOpenAPIParam> request = new ArrayList<>();
    private List<CosmicOpenAPIParam> response = new ArrayList<>();

    public CosmicOpenAPIInfo() {
    }

    public List<CosmicOpenAPIParam> getRequest() {
        return request;
    }

    public void setRequest(List<CosmicOpenAPIParam> request) {
        this.request = request;
    }

    public List<CosmicOpenAPIParam> getResponse() {
        return response;
    }

    public void setResponse(List<CosmicOpenAPIParam> response) {
        this.response = response;
    }
}
