package com.mycompany.bugzilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;

import stubs.BugzillaServer;
import stubs.RunAction;

/**
 * Runs actions the way the agent does, by parameter name, against a Bugzilla server stand-in that
 * each test class starts on a free port.
 */
public abstract class ActionTestSupport {

    protected static BugzillaServer server;
    private static String sourcePath;

    protected static void startServer(String basePath) throws IOException {
        server = BugzillaServer.start(0, basePath);
        sourcePath = basePath;
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the action as admin over BASIC; "Name=value" parameters override the defaults. */
    protected static RunAction.Outcome run(String action, String... parameters) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put("Protocol", "http");
        values.put("Host", "localhost");
        values.put("Port", String.valueOf(server.port()));
        values.put("Source Path", sourcePath);
        values.put("user", "admin@example.com");
        values.put("password", "admin-pass");
        values.put("authType", "BASIC");
        for (String parameter : parameters) {
            int equals = parameter.indexOf('=');
            values.put(parameter.substring(0, equals), parameter.substring(equals + 1));
        }
        return RunAction.run(action, values);
    }

    /** Runs the action, checks that it succeeded and answers its Execution Output as JSON. */
    protected static JSONObject output(String action, String... parameters) {
        RunAction.Outcome outcome = run(action, parameters);
        assertEquals("Execution succeeded.", outcome.result.getDescription());
        assertTrue(outcome.result.isSucceeded());
        return new JSONObject((String) outcome.outputs.get("Execution Output"));
    }

    /** Runs the action, checks that it failed with the message in its description and no output. */
    protected static void assertFails(String message, String action, String... parameters) {
        RunAction.Outcome outcome = run(action, parameters);
        assertTrue(outcome.result.getDescription(), !outcome.result.isSucceeded()
                && outcome.result.getDescription().contains(message));
        assertNull(outcome.outputs.get("Execution Output"));
    }

    protected static int createBug(String component, String summary) {
        return output("BugzillaCreateBug", "Product=WebShop", "Component=" + component, "Summary=" + summary,
                "Version=1.0").getInt("id");
    }
}
