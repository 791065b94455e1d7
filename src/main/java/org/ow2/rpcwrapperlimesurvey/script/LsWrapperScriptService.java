package org.ow2.rpcwrapperlimesurvey.script;

import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.ow2.rpcwrapperlimesurvey.LsWrapper;
import org.ow2.rpcwrapperlimesurvey.internal.LsWrapperImplementation;
import org.xwiki.component.annotation.Component;
import org.xwiki.script.service.ScriptService;

/**
 * This is a XWiki script service for {@link LsWrapperImplementation} Wrapper
 * for LimeSurvey JSON-RPC.
 */
@Component
@Named("limesurvey")
@Singleton
public class LsWrapperScriptService implements ScriptService {

    /** The managed wrapper. */
    @Inject
    private LsWrapper ls;

    /** The wrapper of each script user's thread: the one its init bound, else the managed one. */
    private final ThreadLocal<LsWrapper> bound = ThreadLocal.withInitial(() -> ls);

    /**
     * Initiate the wrapper service binding to the LS url and admin credentials.
     *
     * @param host           the server url, without trailing slash. E.g.
     *                       'https://ls.example'
     * @param adminUsername  the admin username.
     * @param adminpassword  the admin password.
     */
    public void init(String host, String adminUsername, String adminpassword) {
        // This binds a new instance for this host and admin account to the calling thread, so
        // that concurrent users of this singleton service don't share one instance.
        bound.set(new LsWrapperImplementation(host, adminUsername, adminpassword));
    }

    /**
     * Log in to the LS server.
     *
     * <p>After that, the sessionkey will be saved and used for any other call. Besides, your account will be (auto) created in LS database.</p>
     *
     * @param username the username.
     * @param password the password (not used to authenticate locally, only to create the account in LS, so you can set any value you like.
     *
     * @return a map of key-values with 'result' and 'error'.
     */
    public Map<String, Object> login(String username, String password) {
        // The auth plugin is fixed to "AuthLDAP" here, so script callers cannot choose another
        // LimeSurvey authentication plugin.
        return bound.get().login(username, password, "AuthLDAP");
    }

    /**
     * Perform any cleanup operation.
     *
     * This method must be called when done, in order to clean up the session
     * key. Otherwise, it would be reused in subsequent calls which might be of
     * other user (the admin), so it is a security issue. Moreover, the session
     * key is randomly genenerated, so it may cause errors of pretending not to
     * have enough privileges.
     */
    public void logout() {
        // This must run after each user session. Otherwise the stored session key stays on the
        // thread's wrapper and is reused by its next caller.
        bound.get().logout();
    }

    /**
     * Add a new survey in LS server.
     *
     * @param surveyTitle the title of the survey.
     * @return an array of key-values. 'result' is null in case of error or the new survey id.
     */
    public Map<String, Object> addSurvey(String surveyTitle, int surveyId, String surveyLanguage, String format) {
        return bound.get().addSurvey(surveyTitle, surveyId, surveyLanguage, format);
    }

	/**
	 * Imports a survey into the LS server.
	 * 
	 * @param importData
	 * @param importDataType
	 * @param newSurveyName
	 * @param destSurveyId
	 * @return
	 */
    public Map<String, Object> importSurvey(byte[] importData, String importDataType, String newSurveyName,
			int destSurveyId) {
        return bound.get().importSurvey(importData, importDataType, newSurveyName, destSurveyId);
    }

	/**
	 * Transfers a survey to a new owner.
	 * 
	 * @param surveyId
	 * @param newOwnerId
	 * @return
	 */
    public Map<String, Object> transferSurveyOwner(int surveyId, int newOwnerId) {
        return bound.get().transferSurveyOwner(surveyId, newOwnerId);
    }

	/**
	 * Looks up the id of a LS user.
	 * 
	 * @param username username of the user to retrieve the Id of
	 * @return
	 */
    public Map<String, Object> getUserIdByUsername(String username) {
        return bound.get().getUserIdByUsername(username);
    }

	/**
	 * Creates a LS user.
	 * 
	 * @param userType
	 * @param newUser
	 * @param newEmail
	 * @param newFullName
	 * @return
	 */
	public Map<String, Object> createUser(String userType, String newUser, String newEmail, String newFullName) {
		return bound.get().createUser(userType, newUser, newEmail, newFullName);
	}

	/**
	 * Sets the LS RPC endpoint.
	 * 
	 * @param endpoint
	 */
	public void setEndpoint(String endpoint) {
		bound.get().setEndpoint(endpoint);		
	}

	/**
	 * Generic call, returning the raw result as JSON text.
	 * 
	 * @param method
	 * @param params
	 * @return
	 */
	public String call(String method, ArrayNode params) {
		// The RPC error field is ignored and the raw result is returned as JSON text. A
		// UnirestException from the call is not caught here and goes to the caller.
		return bound.get().call(method, params).result.toString();		
	}
}
