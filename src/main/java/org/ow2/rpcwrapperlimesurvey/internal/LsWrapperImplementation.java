package org.ow2.rpcwrapperlimesurvey.internal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import javax.inject.Singleton;

import kong.unirest.Unirest;
import kong.unirest.jackson.JacksonObjectMapper;

import org.ow2.rpcwrapperlimesurvey.LsWrapper;
import org.xwiki.component.annotation.Component;

/**
 * Implementation of {@link LsWrapper} over LimeSurvey's RemoteControl 2 JSON-RPC API.
 */
@Component
@Singleton
public class LsWrapperImplementation implements LsWrapper {

    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

    /** Reads the response bodies. */
    private static final JacksonObjectMapper MAPPER = new JacksonObjectMapper();

    /** Full URL of the RPC endpoint. */
    private String endpoint;

    private String adminUsername;

    private String adminPassword;

    /** The session key used by the calls, or null when none is kept. */
    private String sessionKey;

    /**
     * Creates an unbound wrapper, for the component manager.
     */
    public LsWrapperImplementation() {
    }

    /**
     * @param host           the server url, without trailing slash.
     * @param adminUsername  the admin username.
     * @param adminPassword  the admin password.
     */
    public LsWrapperImplementation(String host, String adminUsername, String adminPassword) {
        this.endpoint = host + "/index.php/admin/remotecontrol";
        this.adminUsername = adminUsername;
        this.adminPassword = adminPassword;
    }

    @Override
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public Map<String, Object> login(String username, String password, String authPlugin) {
        // The key is kept only when the server sent no error. A refused login leaves any earlier
        // key in place.
        Map<String, Object> map = LsResponseParser.parseToMap(
            post("get_session_key", JSON.arrayNode().add(username).add(password).add(authPlugin)));
        if (map.get("error") == null) {
            sessionKey = (String) map.get("result");
        }
        return map;
    }

    @Override
    public void logout() {
        // The key is released only if one is held. It is then forgotten, so the next call logs in
        // as the admin again.
        if (sessionKey != null) {
            call("release_session_key", sessionKey, JSON.arrayNode());
            sessionKey = null;
        }
    }

    @Override
    public Map<String, Object> addSurvey(String surveyTitle, int surveyId, String surveyLanguage, String format) {
        // The RPC order differs from the Java signature: the id comes first, then the title.
        return LsResponseParser.parseToMap(call("add_survey",
            JSON.arrayNode().add(surveyId).add(surveyTitle).add(surveyLanguage).add(format)));
    }

    @Override
    public Map<String, Object> importSurvey(byte[] importData, String importDataType, String newSurveyName,
        int destSurveyId) {
        // add(byte[]) makes a binary node, which Jackson writes as base64 text.
        return LsResponseParser.parseToMap(call("import_survey",
            JSON.arrayNode().add(importData).add(importDataType).add(newSurveyName).add(destSurveyId)));
    }

    @Override
    public Map<String, Object> transferSurveyOwner(int surveyId, int newOwnerId) {
        // Ownership moves by setting owner_id among the survey properties.
        return LsResponseParser.parseToMap(call("set_survey_properties",
            JSON.arrayNode().add(surveyId).add(JSON.objectNode().put("owner_id", newOwnerId))));
    }

    @Override
    public Map<String, Object> getUserIdByUsername(String username) {
        return LsResponseParser.parseToMap(call("list_users", JSON.arrayNode().addNull().add(username)),
            (result) -> {
                // Only an exact users_name match counts. Its uid is returned as text, or null when
                // no user matches.
                for (JsonNode user : result) {
                    if (username.equals(user.path("users_name").asText())) {
                        return user.path("uid").asText();
                    }
                }
                return null;
            });
    }

    @Override
    public Map<String, Object> createUser(String userType, String newUser, String newEmail, String newFullName) {
        return LsResponseParser.parseToMap(call("create_user",
            JSON.arrayNode().add(userType).add(newUser).add(newEmail).add(newFullName)));
    }

    @Override
    public LsResponseBody call(String method, ArrayNode params) {
        // sessionKey is a field of a singleton, so all callers share it. A key kept by login
        // serves every caller until logout.
        if (sessionKey == null) {
            // No login kept: the calls run as the admin.
            sessionKey = (String) LsResponseParser.parseToMap(
                post("get_session_key", JSON.arrayNode().add(adminUsername).add(adminPassword))).get("result");
        }
        return call(method, sessionKey, params);
    }

    @Override
    public LsResponseBody call(String method, String sessionKey, ArrayNode params) {
        // The session key is always the first parameter, ahead of the method's own.
        return post(method, JSON.arrayNode().add(sessionKey).addAll(params));
    }

    /**
     * Posts a JSON-RPC request to the endpoint.
     *
     * @param method the RPC method.
     * @param params all of its parameters.
     * @return the response body, or null when the answer is not a JSON-RPC body.
     */
    private LsResponseBody post(String method, ArrayNode params) {
        // Every request carries id 1. Each reply is read from its own synchronous post, not
        // matched by id.
        ObjectNode request = JSON.objectNode().put("method", method).put("id", 1);
        request.set("params", params);
        return Unirest.post(endpoint).header("Content-Type", "application/json").body(request.toString())
            .withObjectMapper(MAPPER).asObject(LsResponseBody.class).getBody();
    }
}
