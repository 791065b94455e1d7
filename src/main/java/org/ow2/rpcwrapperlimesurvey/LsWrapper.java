package org.ow2.rpcwrapperlimesurvey;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Map;

import kong.unirest.UnirestException;

import org.ow2.rpcwrapperlimesurvey.internal.LsResponseBody;
import org.xwiki.component.annotation.Role;

/**
 * This is an interface for a Wrapper for LimeSurvey RPC. It clarifies which
 * operations are being implemented in a way as clear as possible.
 *
 */
@Role
public interface LsWrapper {

    /**
     * Sets LS endpoint.
     *
     * @param endpoint       full URL of the RPC endpoint in the LimeSurvey
     *     server.
     */
    void setEndpoint(String endpoint);

    /**
     * Log in to the LS server with non-admin credentials.
     *
     * <p>After that, the sessionkey will be saved and used for any other call.
     * Besides, your account will be (auto) created in LS database.</p>
     *
     * @param username     the username.
     * @param password     the password (not used to authenticate locally, only to create the account in LS, so you can set any value you like.
     * @param authPlugin   the LimeSurvey authentication plugin, e.g. "AuthLDAP".
     *
     * @return a map of key-values with 'result' and 'error'.
     */
    Map<String, Object> login(String username, String password, String authPlugin);

    /**
     * Logs the current session out.
     *
     * <p>This method must be called when done, in order to clean up the session
     * key. Otherwise, it would be reused in subsequent calls which might be of
     * other user (the admin), so it is a security issue. Moreover, the session
     * key is randomly genenerated, so it may cause errors of pretending not to
     * have enough privileges.</p>
     */
    void logout();

    /**
     * Add a LS survey.
     *
     * @param surveyTitle the title of the survey.
     * @param surveyId the id of the new survey.
     * @param surveyLanguage the language of the survey.
     * @param format the survey format.
     * @return a map of key-values with 'result' and 'error'.
     */
    Map<String, Object> addSurvey(String surveyTitle, int surveyId, String surveyLanguage, String format);

    /**
     * Imports a survey from the data string.
     *
     * @param importData the survey data, base64 encoded
     * @param importDataType the file extension, lssurvey by default.
     * @param newSurveyName the title of the survey to be created.
     * @param destSurveyId the destination survey id.
     *
     * @return an array of key-values. 'result' is null in case of error or the new survey id.
     */
    Map<String, Object> importSurvey(byte[] importData, String importDataType, String newSurveyName, int destSurveyId);

    /**
     * Transfer a survey ownership.
     * 
     * @param surveyId the survey to transfer.
     * @param newOwnerId the id of the new owner.
     * @return a map of key-values with 'result' and 'error'.
     */
    Map<String, Object> transferSurveyOwner(int surveyId, int newOwnerId);

	/**
	 * Looks up the id of a LS user.
	 * 
	 * @param username the username to look up.
	 * @return a map of key-values with 'result' and 'error'.
	 */
    Map<String, Object> getUserIdByUsername(String username);

	/**
	 * Creates a LS user.
	 * 
	 * @param userType
	 * @param newUser
	 * @param newEmail
	 * @param newFullName
	 * @return a map of key-values with 'result' and 'error'.
	 */
	Map<String, Object> createUser(String userType, String newUser, String newEmail, String newFullName);

	/**
	 * Generic call method for advanced usage.
	 * 
	 * @param method
	 * @param params
	 * @return the raw response body.
	 * @throws UnirestException 
	 */
	LsResponseBody call(String method, ArrayNode params) throws UnirestException;

	/**
	 * Generic call method for advanced usage.
	 * 
	 * @param method
	 * @param sessionKey
	 * @param params
	 * @return the raw response body.
	 * @throws UnirestException 
	 */
	LsResponseBody call(String method, String sessionKey, ArrayNode params) throws UnirestException;

}
