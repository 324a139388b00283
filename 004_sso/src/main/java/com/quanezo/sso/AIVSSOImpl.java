/*
 * Authenticates a single sign-on request by taking the user name, department code and token from
 * request parameters, then from headers, then from a JSON body. If a name or department is found,
 * it returns a map of those values, a client token and the request JSON, and sets the client token
 * as a response header; otherwise it returns null.
 */
package com.quanezo.sso;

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
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * SSOSecurity implementation for AIV.
 */
public class AIVSSOImpl implements SSOSecurity 
{
    private final static Logger        logger  = Logger.getLogger(AIVSSOImpl.class.getName());
    private static final String LOG_FOLDER = "D:/AIV/logs/";

    /**
     * Constructs AIVSSOImpl instance.
     */
    public AIVSSOImpl() 
    {
    	 // Adds a handler that appends to sso.log on the shared static logger; if the file cannot
    	 // be opened, the error is logged and the object is still built.
    	 try {
			 Handler fh = new FileHandler(LOG_FOLDER + "sso.log", true);
			 fh.setLevel(Level.ALL);
			 fh.setFormatter(new SimpleFormatter());
			 logger.addHandler(fh);
		 } catch (IOException e) {
			 logger.severe(e.getMessage()); 
		 }

    }

    /**
     * Implements authenticate method for SSO.
     */
    @Override
    public Map<String, Object> authenticate(ServletRequest req,
                                            ServletResponse res,
                                            String extraInfoIN) 
	{
		HttpServletRequest request = (HttpServletRequest)req;
		Map<String, Object> rtObj = null;
		String userName = request.getParameter("user_name");
		String userToken= request.getParameter("user_token");
		String userDept= request.getParameter("user_dept");
		// A header is used only when its parameter is absent, so a parameter always takes
		// precedence.
		if( userName == null )
		{
			userName = request.getHeader("userName");	
		}
		
		if( userDept == null )
		{
			userDept = request.getHeader("deptCode");	
		}
		
		if( userToken == null )
		{
			userToken = request.getHeader("userToken");	
		}
		
		String requestJson ="";
		String keyValuePairs = "";
		// The body is read only when neither name nor department was found; otherwise requestJson
		// stays empty.
		if(userName == null && userDept == null )
		{
			try {
				requestJson = IOUtils
				  .toString(req.getInputStream());

			} catch (IOException e) {
				logger.severe(e.getMessage()); 
			}
			// Simple key/value extraction from the flat JSON request body
			 keyValuePairs = requestJson.replace("{", "");
			 keyValuePairs = keyValuePairs.replace("}", "");
			 // Assumes a flat object: "{\"userName\":\"ann\"}" splits into key "\"userName\"" and,
			 // after the quotes are stripped, the value "ann".
			 String parts[] = keyValuePairs.split(",");
			 
			  for (String part : parts) {
			    String keyValue[] = part.split(":", 2);
			    if("\"userName\"".equals(keyValue[0].trim()))
			    	userName = keyValue[1].trim().replace("\"", "");
			    else if("\"deptCode\"".equals(keyValue[0].trim()))
			    	userDept = keyValue[1].trim().replace("\"", "");
			    else if("\"password\"".equals(keyValue[0].trim()))
			    	continue;
			    
			  }

		}
		if(userName != null || userDept != null )
		{
			// The token value is never logged: the log shows "****" when a token is present,
			// otherwise "null".
			logger.info(userName + "|" + (userToken != null ? "****" : null) + "|" + userDept);
			rtObj = new HashMap<>();
					
			rtObj.put("userName", userName);	
			rtObj.put("deptCode", userDept);
			// The client token is the setting sso.clientToken
			String clientToken = System.getProperty("sso.clientToken", "S3CUR3T0K3N");
			rtObj.put("client_token", clientToken);
			
			try {
				// When no body was read, the empty string makes this throw JSONException, so the
				// map has no requestValues entry.
				JSONObject rtJSON = new JSONObject(requestJson);
				rtJSON.put("userName",rtObj.get("userName"));
				rtObj.put("requestValues",rtJSON.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}  
			
			HttpServletResponse response=(HttpServletResponse)res;
			response.setHeader("client_token", clientToken);
		}
		
		return rtObj;
	}
}
