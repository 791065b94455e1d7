package org.ow2.rpcwrapperlimesurvey.internal;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A raw JSON-RPC response body of the LimeSurvey server.
 */
public class LsResponseBody {

    /** The result of the call. */
    public JsonNode result;

    /** The error text, or null. */
    public String error;

    /** The id of the request answered. */
    public JsonNode id;
}
