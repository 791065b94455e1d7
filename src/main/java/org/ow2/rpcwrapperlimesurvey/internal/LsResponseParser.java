package org.ow2.rpcwrapperlimesurvey.internal;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Converts a raw JSON-RPC response body into a checked result or an LsException, so callers see
 * one failure path for transport, RPC and status errors.
 */
public class LsResponseParser {

	/**
     * Parses the response, getting the status if the result is an object.
     * 
     * @param response
     * @return
     * @throws LsException
     */
    public static JsonNode parse(LsResponseBody response) throws LsException {
    	
        if (response == null) {
        	throw new LsException("Error: response body is null");
        }
        
        if (response.error != null) {
        	throw new LsException("Error:" + response.error);
        }
        
        JsonNode result = response.result;
        // A result that is an object carrying a "status" field is treated as a failure, and the
        // status text becomes the exception message.
        if (result.isObject() && result.get("status") != null) {
        	throw new LsException(result.get("status").asText());
        }
        return result;
    }

	/**
	 * Parses the response into a map, with text results as plain strings and
	 * other results as their JSON text.
	 * 
	 * @param response
	 * @return
	 */
	public static Map<String, Object> parseToMap(LsResponseBody response) {
		return parseToMap(response, (result) -> {
        	// A textual result is returned unquoted, while numbers, arrays and objects come back
        	// as their JSON text, e.g. 42 becomes "42".
        	return result.isTextual() ? result.textValue() : result.toString();
        });
	}

	/**
	 * Parses the response into a map with 'result' and 'error' keys.
	 * 
	 * @param response
	 * @param parseFunctional
	 * @return
	 */
	public static Map<String, Object> parseToMap(LsResponseBody response, Function<JsonNode, Object> parseFunctional){
        
    	Map<String, Object> map = new HashMap<String, Object>();
        // Both keys are always present, and exactly one of them is non-null, so callers can test
        // "error" without checking whether the key exists.
        try {
        	
        	JsonNode result = parse(response);
            
        	map.put("result", parseFunctional.apply(result));
            map.put("error", null);
        	
        } catch (LsException e) {
        	map.put("error", e.getMessage());
            map.put("result", null);
        }
        return map;
    }

}
