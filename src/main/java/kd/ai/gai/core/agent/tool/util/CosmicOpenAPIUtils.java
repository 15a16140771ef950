package kd.ai.gai.core.agent.tool.util;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIInfo;
import kd.ai.gai.core.domain.dto.agent.CosmicOpenAPIParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads the platform's open APIs (openapi_apilist) that internal MCP tools call.
 */
public final class CosmicOpenAPIUtils {

    private static final String ENTITY_OPENAPI = "openapi_apilist";

    private CosmicOpenAPIUtils() {
    }

    /**
     * The request and response parameters of an open API, read from the JSON arrays of
     * {paramName, desc, paramType, childList} it keeps; an unknown API throws.
     */
    public static CosmicOpenAPIInfo parserCosmicOpenAPIInfo(Long apiId) {
        DynamicObject api = BusinessDataServiceHelper.loadSingle(apiId, ENTITY_OPENAPI);
        if (api == null) {
            throw new KDBizException("open API " + apiId + " not found");
        }
        CosmicOpenAPIInfo info = new CosmicOpenAPIInfo();
        info.setRequest(params(api.getString("request")));
        info.setResponse(params(api.getString("response")));
        return info;
    }

    private static List<CosmicOpenAPIParam> params(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(JSON.parseArray(json, CosmicOpenAPIParam.class));
    }
}
