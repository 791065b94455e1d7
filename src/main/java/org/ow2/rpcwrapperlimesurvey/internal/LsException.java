package org.ow2.rpcwrapperlimesurvey.internal;

/**
 * An error of a LimeSurvey call: no response, an RPC error or a status the server refused with.
 */
public class LsException extends Exception {

    /**
     * Kept at 1 so serialized exceptions stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * @param message the error message.
     */
    public LsException(String message) {
        super(message);
    }
}
