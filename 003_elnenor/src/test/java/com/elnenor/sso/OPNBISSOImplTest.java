/*
 * Serves OPNBISSOImpl through Host.serve on a free port and posts JSON bodies to it. Only Admin
 * with the expected token is logged in: Host writes the plug-in's map back as JSON, and any other
 * caller gets 401 because the plug-in returns null.
 */
package com.elnenor.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
	 * Shared by all tests; started before them and stopped after.
	 */
	private static Server server;

	@BeforeAll
	static void start() throws Exception {
		server = Host.serve(new OPNBISSOImpl(), 0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	private static HttpResponse<String> post(String body) throws Exception {
		// Port 0 was requested, so the bound port is read from the first connector.
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/sso"))
				.POST(HttpRequest.BodyPublishers.ofString(body)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void adminWithKnownTokenLogsIn() throws Exception {
		HttpResponse<String> response = post("{\"userName\":\"Admin\",\"token\":\"YOUR_SSO_TOKEN\",\"deptCode\":\"Sales\"}");

		assertEquals(200, response.statusCode());
		assertEquals("YOUR_SSO_TOKEN", response.headers().firstValue("tokens").orElse(null));
		JSONObject json = new JSONObject(response.body());
		assertEquals("Admin", json.getString("userName"));
		assertEquals("Sales", json.getString("deptCode"));
		// requestValues is a JSON string nested in the body and must echo the posted userName.
		assertEquals("Admin", new JSONObject(json.getString("requestValues")).getString("userName"));
	}

	@Test
	void anyoneElseIsRefused() throws Exception {
		// Checks, in turn, a wrong user with the right token, Admin with a wrong token, and no
		// user at all.
		assertEquals(401, post("{\"userName\":\"jdoe\",\"token\":\"YOUR_SSO_TOKEN\"}").statusCode());
		assertEquals(401, post("{\"userName\":\"Admin\",\"token\":\"t1\"}").statusCode());
		assertEquals(401, post("{\"token\":\"YOUR_SSO_TOKEN\"}").statusCode());
	}

	@Test
	void adminTokenIsReadFromItsSetting() throws Exception {
		// Set after the server started, so the token must be looked up on each request.
		System.setProperty("sso.adminToken", "t0k3n");
		try {
			assertEquals(200, post("{\"userName\":\"Admin\",\"token\":\"t0k3n\"}").statusCode());
			// With the setting present, the default token is refused.
			assertEquals(401, post("{\"userName\":\"Admin\",\"token\":\"YOUR_SSO_TOKEN\"}").statusCode());
		} finally {
			// Cleared in finally so the other tests see the default again.
			System.clearProperty("sso.adminToken");
		}
	}
}
