/*
 * Reads a JSON body with userName and token from the request and accepts it only for the
 * configured user and token. On success it returns a map with the user name, an optional deptCode
 * and the parsed body, and copies the token into the tokens response header. A rejection, read
 * failure or malformed JSON all give null. The constructor attaches an appending file handler to
 * the static logger shared by all instances.
 */
package com.elnenor.sso;

import com.calmelix.external.sso.SSOSecurity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class OPNBISSOImpl implements SSOSecurity { 
	private static final Logger logger = Logger.getLogger(OPNBISSOImpl.class.getName());
	private static final String LOG_FOLDER = "C:/ELNENOR4/logs/";

	public OPNBISSOImpl() {
		try {
	        Handler fileHandler = new FileHandler(LOG_FOLDER + "sso.log", true); 
	        fileHandler.setLevel(Level.ALL); 
			fileHandler.setFormatter(new SimpleFormatter());
			logger.addHandler(fileHandler);
		} catch (IOException e) {
			// Construction still completes; records just skip the file.
			logger.severe(e.getMessage());
		}
	}
	

	@Override
	public Map<String, Object> authenticate(ServletRequest request, ServletResponse response, String extraInfoIN) {
		logger.info("Inside SSO");

		Map<String, Object> rtObj = null;
		String userName = null;
		String userToken = null;
		String requestBody = null;

		
		try {
			requestBody = IOUtils.toString(request.getInputStream());
			JSONObject jsonObj = new JSONObject(requestBody);
			// getString throws JSONException when the key is absent, which leads to the null
			// return at the end.
			userName = jsonObj.getString("userName");
			userToken = jsonObj.getString("token");
			// Only the fixed user with the configured token, the setting sso.adminToken, is accepted
			if(!(userName.equals("Admin")) || !(userToken.equals(System.getProperty("sso.adminToken", "YOUR_SSO_TOKEN")))) {
				return null;
			}
			logger.info(userName + "|");
			rtObj = new HashMap<>();
			rtObj.put("userName", userName);
			
			if(jsonObj.has("deptCode")) {
				rtObj.put("deptCode", jsonObj.getString("deptCode"));
			}
			
			HttpServletResponse res = (HttpServletResponse)response;
			
			res.setHeader("tokens", userToken);
			
			if(requestBody != null) {
				// The body is re-serialized from the parsed object, so its key order and spacing
				// may differ from the raw input.
				rtObj.put("requestValues", jsonObj.toString());
			}
			
			return rtObj;
		} catch (IOException  | JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
