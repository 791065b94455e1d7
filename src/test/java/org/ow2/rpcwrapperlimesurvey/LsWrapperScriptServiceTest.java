/*
 * Tests the LimeSurvey script service end to end against a Python server started once for the
 * whole class. start launches that server, takes its address from the first line it prints, and
 * gets the service from a component manager. The one service instance is shared by every test, and
 * init re-binds it to the same host and admin credentials before each one. Most tests check the
 * "result" or "error" entry of the map each service call returns, and the last one checks the
 * parser alone, with no server.
 */
package org.ow2.rpcwrapperlimesurvey;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.ow2.rpcwrapperlimesurvey.internal.LsResponseBody;
import org.ow2.rpcwrapperlimesurvey.internal.LsResponseParser;
import org.ow2.rpcwrapperlimesurvey.script.LsWrapperScriptService;
import org.xwiki.component.embed.EmbeddableComponentManager;
import org.xwiki.script.service.ScriptService;

/**
 * Runs each job through {@code $services.limesurvey}, joined by the component manager as XWiki does,
 * against the LimeSurvey stand-in of stubs/.
 */
public class LsWrapperScriptServiceTest {

    private static Process server;

    private static String host;

    private static LsWrapperScriptService ls;

    @BeforeAll
    public static void start() throws Exception {
        server = new ProcessBuilder("python3", "stubs/limesurvey.py", "0", "admin", "secret").start();
        // readLine blocks until the script prints its address, so no test runs before the server
        // is listening.
        host = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        EmbeddableComponentManager cm = new EmbeddableComponentManager();
        cm.initialize(LsWrapperScriptServiceTest.class.getClassLoader());
        // The service is looked up by role and hint, as a wiki page's $services.limesurvey lookup
        // would find it.
        ls = cm.getInstance(ScriptService.class, "limesurvey");
    }

    @AfterAll
    public static void stop() {
        // Stops the Python server so that it does not outlive the test run.
        server.destroy();
    }

    @BeforeEach
    public void init() {
        ls.init(host, "admin", "secret");
    }

    @Test
    public void loginAddSurveyLogout() {
        Map<String, Object> login = ls.login("alice", "any");
        assertNull(login.get("error"));
        assertNotNull(login.get("result"));
        assertEquals("4242", ls.addSurvey("Alice's survey", 4242, "en", "G").get("result"));
        ls.logout();

        // An empty title is expected to be refused with an error and no result.
        Map<String, Object> faulty = ls.addSurvey("", 0, "en", "G");
        assertEquals("Faulty parameters", faulty.get("error"));
        assertNull(faulty.get("result"));
    }

    @Test
    public void importSurvey() {
        // The new survey id comes back as a string of digits.
        assertTrue(((String) ls.importSurvey("<survey/>".getBytes(), "lss", "Imported", 0).get("result"))
            .matches("\\d+"));
        assertEquals("Invalid extension", ls.importSurvey(new byte[1], "exe", "Imported", 0).get("error"));
    }

    @Test
    public void createUserThenGetUserIdByUsername() {
        Object uid = ls.createUser("DB", "bob", "bob@example.org", "Bob").get("result");
        assertNotNull(uid);
        // Both calls must give the same uid, which is the uid returned by list_users for the entry
        // whose users_name is bob.
        assertEquals(uid, ls.getUserIdByUsername("bob").get("result"));
        assertEquals("Invalid username", ls.getUserIdByUsername("nobody").get("error"));
    }

    @Test
    public void transferSurveyOwner() {
        int surveyId = Integer.parseInt((String) ls.addSurvey("Shared", 0, "en", "S").get("result"));
        int uid = Integer.parseInt((String) ls.createUser("DB", "carol", "carol@example.org", "Carol").get("result"));
        // The result holds the server's JSON result as text, not as a parsed object.
        assertEquals("{\"owner_id\":true}", ls.transferSurveyOwner(surveyId, uid).get("result"));
    }

    @Test
    public void genericCall() {
        ls.createUser("DB", "dave", "dave@example.org", "Dave");
        assertTrue(ls.call("list_users", JsonNodeFactory.instance.arrayNode()).contains("\"users_name\":\"dave\""));
    }

    @Test
    public void callsRunAsTheLoggedInUserUntilLogout() throws InterruptedException {
        ls.login("erin", "any");
        // Another script user's init, on another thread, keeps erin's session.
        Thread other = new Thread(() -> ls.init(host, "admin", "secret"));
        other.start();
        other.join();
        // The refusal shows the call still ran with erin's session and not the admin's.
        assertEquals("Permission denied.", ls.getUserIdByUsername("admin").get("error"));
        ls.logout();
        // After logout no session is kept, so the call runs as the admin again.
        assertEquals("1", ls.getUserIdByUsername("admin").get("result"));
    }

    @Test
    public void unservedEndpointGivesNullBody() {
        // This path does not answer with a JSON-RPC body, so post returns a null body.
        ls.setEndpoint(host + "/index.php");
        assertEquals("Error: response body is null", ls.getUserIdByUsername("admin").get("error"));
    }

    @Test
    public void rpcErrorIsReported() {
        LsResponseBody body = new LsResponseBody();
        body.error = "unknown method";
        Map<String, Object> map = LsResponseParser.parseToMap(body);
        // The parser prefixes the RPC error with "Error:" and no space.
        assertEquals("Error:unknown method", map.get("error"));
        assertNull(map.get("result"));
    }
}
