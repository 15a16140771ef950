package kd.ai.gai.core.service.agent;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.agent.tool.model.AuthType;

import org.apache.commons.lang3.StringUtils;

/**
 * The authentication of a tool's calls, by the {@code authtype} of its configuration: the service
 * key of {@code serviceConfig} goes into a header or the query; for {@code oauthConfig} a
 * client-credentials token is fetched from its {@code token_url}, and for
 * {@code cosmicAccessTokenConfig} the platform's access token from the platform's token service at
 * its {@code token_url}; either token is sent as the Authorization header.
 */
final class ToolAuth {

    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private ToolAuth() {
    }

    /**
     * Adds what the configuration's authentication asks to the headers or the query parameters
     * of a call.
     *
     * @throws IllegalStateException when a token cannot be had
     */
    static void apply(JSONObject config, Map<String, String> headers, Map<String, String> query) {
        String type = config == null ? null : config.getString("authtype");
        if (AuthType.SERVICE.getType().equalsIgnoreCase(type)) {
            JSONObject service = config.getJSONObject("serviceConfig");
            if (service != null && StringUtils.isNotBlank(service.getString("paramName"))) {
                String value = StringUtils.defaultString(service.getString("paramValue"));
                ("query".equalsIgnoreCase(service.getString("location")) ? query : headers).put(service.getString("paramName"), value);
            }
        } else if (AuthType.OAUTH.getType().equalsIgnoreCase(type)) {
            JSONObject oauth = config.getJSONObject("oauthConfig");
            StringBuilder form = new StringBuilder("grant_type=client_credentials");
            for (String key : new String[]{"client_id", "client_secret", "scope"}) {
                String value = oauth == null ? null : oauth.getString(key);
                if (StringUtils.isNotBlank(value)) {
                    form.append('&').append(key).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
                }
            }
            headers.put("Authorization", "Bearer " + token(oauth, "application/x-www-form-urlencoded", form.toString()));
        } else if (AuthType.COSMIC_ACCESS_TOKEN.getType().equalsIgnoreCase(type)) {
            JSONObject access = config.getJSONObject("cosmicAccessTokenConfig");
            JSONObject body = new JSONObject(true);
            for (String key : new String[]{"client_id", "client_secret", "username", "accountId"}) {
                body.put(key, access == null ? null : access.getString(key));
            }
            headers.put("Authorization", "Bearer " + token(access, "application/json", body.toJSONString()));
        }
    }

    /** Posts the credentials to the section's token_url and answers the access_token it gets. */
    private static String token(JSONObject section, String contentType, String payload) {
        String url = section == null ? null : section.getString("token_url");
        if (StringUtils.isBlank(url)) {
            throw new IllegalStateException("token URL is empty");
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim())).timeout(Duration.ofSeconds(30))
                .header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(payload, StandardCharsets.UTF_8)).build();
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            JSONObject answer = null;
            try {
                answer = JSON.parseObject(response.body());
            } catch (RuntimeException e) {
                // not JSON: no token in it
            }
            String token = answer == null ? null : answer.getString("access_token");
            if (response.statusCode() / 100 != 2) {
                throw new IllegalStateException("token service answered HTTP " + response.statusCode());
            } else if (StringUtils.isBlank(token)) {
                throw new IllegalStateException("token service answered no access_token");
            }
            return token;
        } catch (IllegalArgumentException | IOException e) {
            throw new IllegalStateException("token request failed: " + StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName()), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("token request interrupted", e);
        }
    }
}
