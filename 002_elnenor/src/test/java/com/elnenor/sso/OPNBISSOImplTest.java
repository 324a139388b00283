/*
 * Serves OPNBISSOImpl through Host.serve on a free port and posts JSON bodies to it over HTTP.
 * Host hands each request to the plug-in, writes back the returned map as JSON, and answers 401
 * when it returns null. An Admin with the expected token gets the token echoed in a tokens header.
 * Any other named user is answered with option maps and assigned roles instead.
 */
package com.elnenor.sso;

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

class OPNBISSOImplTest {

    /**
     * Started once before all tests and stopped after them; every request goes to this instance.
     */
    private static Server server;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port; Host.serve has already started the server
        // when it returns.
        server = Host.serve(new OPNBISSOImpl(), 0);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static HttpResponse<String> post(String body) throws Exception {
        // Since port 0 was requested, the real port has to be read back from the first connector.
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/sso"))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void adminWithKnownTokenLogsIn() throws Exception {
        HttpResponse<String> response = post("{\"userName\":\"Admin\",\"token\":\"YOUR_SSO_TOKEN\",\"deptCode\":\"Sales\"}");

        assertEquals(200, response.statusCode());
        // The token comes back in a header named tokens, with the same value that was sent.
        assertEquals("YOUR_SSO_TOKEN", response.headers().firstValue("tokens").orElse(null));
        JSONObject json = new JSONObject(response.body());
        assertEquals("Admin", json.getString("userName"));
        assertEquals("Sales", json.getString("deptCode"));
        // requestValues is itself a JSON string inside the body, so it is parsed a second time.
        assertEquals("YOUR_SSO_TOKEN", new JSONObject(json.getString("requestValues")).getString("token"));
        assertFalse(json.has("userOptions"));
    }

    @Test
    void adminTokenIsReadFromItsSetting() throws Exception {
        // The server was started before this property is set, so the test requires the plug-in to
        // read it on each request.
        System.setProperty("sso.adminToken", "t0k3n");
        try {
            assertEquals("t0k3n", post("{\"userName\":\"Admin\",\"token\":\"t0k3n\"}").headers().firstValue("tokens").orElse(null));
            // Once the setting is present, the default token no longer grants the header.
            assertFalse(post("{\"userName\":\"Admin\",\"token\":\"YOUR_SSO_TOKEN\"}").headers().firstValue("tokens").isPresent());
        } finally {
            // Cleared even on failure, so the other tests see the default token again.
            System.clearProperty("sso.adminToken");
        }
    }

    @Test
    void otherUserIsProvisionedWithOptions() throws Exception {
        HttpResponse<String> response = post("{\"userName\":\"jdoe\",\"token\":\"t1\"}");

        assertEquals(200, response.statusCode());
        // Users other than Admin get no tokens header.
        assertFalse(response.headers().firstValue("tokens").isPresent());
        JSONObject json = new JSONObject(response.body());
        assertEquals("jdoe", json.getString("userName"));
        assertEquals("/jdoe", json.getJSONObject("userOptions").getString("homeFolder"));
        assertEquals("0", json.getJSONObject("roleOptions").getString("adminOption"));
        // Roles come as one comma-separated string of name;email pairs.
        assertEquals("Administrator;admin@mail.example,Test2;test2@mail.example", json.getString("assignedRole"));
    }

    @Test
    void bodyWithoutUserNameIsRefused() throws Exception {
        // Without a userName the plug-in returns null, which Host turns into 401.
        assertEquals(401, post("{\"token\":\"YOUR_SSO_TOKEN\"}").statusCode());
    }
}
