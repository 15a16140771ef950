/*
 * Calls a cloud platform whose base address comes from the "cloudUrl" app setting, over one shared
 * java.net.http client, and builds signed headers for later calls to its services. Both HTTP
 * methods read the setting on every call, return early without a request when it is empty, and
 * send the current user's id taken from the request context. Failures do not escape the HTTP
 * methods: the relation check turns them into false, and the code request turns them into an
 * unsuccessful CloudPlatformResult that carries the message. getHeader does no I/O; it signs the
 * given parameters together with the moment it runs.
 */
package kd.ai.gai.vipknowledge.cloud;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.n2aparam.N2aParamConfig;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Talks to the vendor's cloud platform (at the cloudUrl of the app settings): whether the current
 * user has bound a cloud account, and a one-time code that lets the user call a cloud service.
 */
public final class CloudPlatFormAuth {
    private static final Log log = LogFactory.getLog(CloudPlatFormAuth.class);
    /**
     * One client serves every call. Its 10-second limit covers only opening the connection, while
     * each request below sets its own 30-second limit on the whole exchange.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private CloudPlatFormAuth() {
    }

    /** Whether the current user has bound a cloud account; false when the platform cannot be asked. */
    public static boolean hasCloudUserRelation() {
        String cloudUrl = N2aParamConfig.getAppConfigInfo().getString("cloudUrl");
        // With no address configured, the user counts as unbound and nothing is sent.
        if (StringUtils.isEmpty(cloudUrl)) {
            return false;
        }
        try {
            // The numeric user id is turned into text and URL-encoded as a query parameter, so
            // user 1001 gives ".../cloud/relation?userId=1001".
            HttpRequest request = HttpRequest.newBuilder(URI.create(cloudUrl + "/cloud/relation?userId="
                    + URLEncoder.encode(String.valueOf(RequestContext.get().getCurrUserId()), StandardCharsets.UTF_8)))
                    .timeout(Duration.ofSeconds(30)).GET().build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // Both a 200 status and a true "bound" field are needed. getBooleanValue reads a
            // missing field as false, so a 200 reply with body {} counts as unbound. A body that
            // does not parse ends in the catch below.
            return response.statusCode() == 200 && JSON.parseObject(response.body()).getBooleanValue("bound");
        } catch (IOException | RuntimeException e) {
            // The failure is logged at warn level and answered with false, so an unreachable
            // platform looks to callers like an unbound user.
            log.warn("cloud relation of user {}: {}", RequestContext.get().getCurrUserId(), e.getMessage());
            return false;
        } catch (InterruptedException e) {
            // send clears the interrupt flag when it throws; setting it again lets code further up
            // still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Asks the platform for a code that lets the current user call the target service in a chat session. */
    public static CloudPlatformResult identity2codeByCloudPlatform(String target, String chatSessionId) {
        String cloudUrl = N2aParamConfig.getAppConfigInfo().getString("cloudUrl");
        if (StringUtils.isEmpty(cloudUrl)) {
            // No request is made, and the missing setting is reported in the result's message
            // rather than by an exception.
            return new CloudPlatformResult(false, "cloud platform address is not set", null);
        }
        JSONObject body = new JSONObject();
        body.put("target", target);
        body.put("userId", String.valueOf(RequestContext.get().getCurrUserId()));
        body.put("sessionId", chatSessionId);
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(cloudUrl + "/cloud/identity2code"))
                    .timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toJSONString(), StandardCharsets.UTF_8)).build();
            HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200 becomes a failure whose message names the status, for
            // example "cloud platform answered 503". The body is not read in that case.
            if (response.statusCode() != 200) {
                return new CloudPlatformResult(false, "cloud platform answered " + response.statusCode(), null);
            }
            JSONObject answer = JSON.parseObject(response.body());
            // On a 200 reply, the platform's own success flag, message and data are passed
            // through. A missing "success" reads as false, and data is whatever JSON value came
            // back under "data".
            return new CloudPlatformResult(answer.getBooleanValue("success"), answer.getString("message"), answer.get("data"));
        } catch (IOException | RuntimeException e) {
            // I/O errors and parse errors become a failed result whose message is the exception's
            // message.
            return new CloudPlatformResult(false, e.getMessage(), null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new CloudPlatformResult(false, e.getMessage(), null);
        }
    }

    /**
     * The headers of a call to a cloud service: the target, a timestamp, and a SHA-256 signature of
     * the parameters in key order with the timestamp.
     */
    public static Map<String, String> getHeader(JSONObject appConfig, TreeMap<String, String> params) {
        // One timestamp feeds both the signed text and the X-Timestamp header, so the two always
        // agree.
        String timestamp = String.valueOf(System.currentTimeMillis());
        StringBuilder text = new StringBuilder();
        // A TreeMap iterates in ascending key order, so the signed text does not depend on the
        // order in which the caller added entries. For example, params {b=2, a=1} at time 123 give
        // "a=1&b=2&timestamp=123".
        params.forEach((k, v) -> text.append(k).append('=').append(v).append('&'));
        text.append("timestamp=").append(timestamp);
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "text/event-stream");
        // String.valueOf turns a missing target into the text "null" instead of failing.
        headers.put("X-Target", String.valueOf(appConfig.getString("target")));
        headers.put("X-Timestamp", timestamp);
        headers.put("X-Signature", sha256(text.toString()));
        return headers;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // "%02x" keeps leading zeros, so every 32-byte digest becomes exactly 64 lowercase
                // hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this checked exception is wrapped as an
            // unchecked one rather than declared.
            throw new IllegalStateException(e);
        }
    }
}
