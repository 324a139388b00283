/*
 * Serves AIVSSOImpl through Host.serve on a free port and checks that the same user is recognised
 * from query parameters, from request headers or from a JSON body. A successful login answers 200
 * with the configured client token in both a client_token header and the JSON body; with no user
 * in any source, Host answers 401 and no token header is set.
 */
package com.quanezo.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calmelix.external.example.Host;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AIVSSOImplTest {

    /**
     * Started once before all tests and stopped after them.
     */
    private static Server server;

    @BeforeAll
    static void start() throws Exception {
        server = Host.serve(new AIVSSOImpl(), 0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Returns a builder, not a request, so tests can add headers or a POST body; without those it
     * sends a GET to /sso followed by the query.
     */
    private static HttpRequest.Builder request(String query) {
        // Port 0 was requested, so the real port comes from the first connector.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/sso" + query));
    }

    /**
     * Uses a new client per request and reads the body as a string.
     */
    private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Checks a login of jdoe in Sales, and returns the body. */
    private static JSONObject assertLoggedIn(HttpResponse<String> response) {
        assertEquals(200, response.statusCode());
        // The token must appear both as a response header and inside the body.
        assertEquals("S3CUR3T0K3N", response.headers().firstValue("client_token").orElse(null));
        JSONObject json = new JSONObject(response.body());
        assertEquals("jdoe", json.getString("userName"));
        assertEquals("Sales", json.getString("deptCode"));
        assertEquals("S3CUR3T0K3N", json.getString("client_token"));
        return json;
    }

    @Test
    void userFromParameters() throws Exception {
        // Query parameters use the names user_name and user_dept, unlike the header and JSON keys.
        assertLoggedIn(send(request("?user_name=jdoe&user_dept=Sales")));
    }

    @Test
    void userFromHeaders() throws Exception {
        // Headers use the same names as the JSON keys.
        assertLoggedIn(send(request("").header("userName", "jdoe").header("deptCode", "Sales")));
    }

    @Test
    void userFromJsonBody() throws Exception {
        JSONObject json = assertLoggedIn(send(request("")
                .POST(HttpRequest.BodyPublishers.ofString("{\"userName\":\"jdoe\",\"deptCode\":\"Sales\"}"))));

        // requestValues is a JSON string nested in the body, echoing what was posted.
        JSONObject requestValues = new JSONObject(json.getString("requestValues"));
        assertEquals("jdoe", requestValues.getString("userName"));
        assertEquals("Sales", requestValues.getString("deptCode"));
    }

    @Test
    void clientTokenIsReadFromItsSetting() throws Exception {
        // Set after the server started, so the plug-in must read it per request.
        System.setProperty("sso.clientToken", "t0k3n");
        try {
            // Only user_name is given here; the header is still expected without a department.
            assertEquals("t0k3n", send(request("?user_name=jdoe")).headers().firstValue("client_token").orElse(null));
        } finally {
            // Cleared in finally so the other tests get the default token.
            System.clearProperty("sso.clientToken");
        }
    }

    @Test
    void noUserIsRefused() throws Exception {
        HttpResponse<String> response = send(request(""));

        assertEquals(401, response.statusCode());
        // A refused request must not leak the token in a header.
        assertFalse(response.headers().firstValue("client_token").isPresent());
    }
}
