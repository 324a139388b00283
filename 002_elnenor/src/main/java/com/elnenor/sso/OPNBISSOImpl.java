/*
 * Reads a JSON body holding userName and token from the servlet request and returns a map
 * describing that user to the SSOSecurity caller. When the name is Admin and the token matches the
 * sso.adminToken system property, the map carries only identity fields and the token is echoed in
 * a response header. Any other request gets the same identity fields plus fixed user options, role
 * options and a role assignment. The constructor adds one file handler to the class-wide static
 * logger, so each new instance adds one more handler.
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
    /**
     * The log file path is this folder plus "sso.log". If the folder does not exist, FileHandler
     * throws IOException.
     */
    private static final String LOG_FOLDER = "C:/ELNENOR4/logs/";


    public OPNBISSOImpl() {

        try {
            // The second argument true opens the file in append mode, so earlier log lines are
            // kept.
            Handler filehandler = new FileHandler(LOG_FOLDER + "sso.log" , true);
            filehandler.setLevel(Level.ALL);
            filehandler.setFormatter(new SimpleFormatter());
            logger.addHandler(filehandler);
        } catch (IOException e) {
            // A failure to open the file is only logged, so construction still succeeds and
            // logging continues through the logger's other handlers.
            logger.severe(e.getMessage());
        }
    }

    @Override
    public Map<String, Object> authenticate(ServletRequest request, ServletResponse response, String extraInfoIN) {
        logger.info("Inside SSO");
        HttpServletResponse res;

        Map<String, Object> rtObj = null;
        String userName = null;
        String userToken = null;

        String requestBody = null;

        Map<String, Object> userOptions;
        Map<String, Object> roleOptions;
        try {
            // IOUtils.toString without a charset decodes the stream with the platform default
            // encoding.
            requestBody = IOUtils.toString(request.getInputStream());
            JSONObject jsonObj = new JSONObject(requestBody);
            userName = jsonObj.getString("userName");
            userToken = jsonObj.getString("token");


            userOptions = new HashMap<String, Object>();
            userOptions.put("firstName", userName);
            userOptions.put("lastName", userName);
            userOptions.put("userName", userName);
            userOptions.put("status", "Active");
            userOptions.put("password", "");
            userOptions.put("email", "user@mail.example");
            // The home folder is the user name with a leading slash, so "jdoe" becomes "/jdoe".
            userOptions.put("homeFolder", "/" + userName);
            userOptions.put("backupUserId", "1");
            userOptions.put("managerUserId", "1");
            userOptions.put("adhocOption", "1");
            userOptions.put("dashboardOption", "1");
            userOptions.put("alertsOption", "1");
            userOptions.put("reportOption", "1");
            userOptions.put("mergeReportOption", "1");
            userOptions.put("resourceOption", "1");
            userOptions.put("quickRunOption", "1");
            userOptions.put("mappingOption", "1");
            userOptions.put("messageOption", "1");
            userOptions.put("datasetOption", "1");
            userOptions.put("parameterOption", "1");
            userOptions.put("annotationOption", "1");
            userOptions.put("notificationOption", "1");
            userOptions.put("requestOption", "1");
            // Every *Option flag in both maps is "1" except adminOption, which is "0".
            userOptions.put("adminOption", "0");
            userOptions.put("scheduleOption", "1");
            userOptions.put("userType", "INT");
            userOptions.put("default_dashboard", null);
            userOptions.put("landing_page", "Documents/Reports");
            userOptions.put("locale", "en");
            userOptions.put("timezone", "SYSTEM");
            userOptions.put("notification", "1");
            userOptions.put("theme", "Default");
            userOptions.put("department", "Default");
            logger.info("Inside userOptions SSO");
            roleOptions = new HashMap<String, Object>();
            roleOptions.put("description", "");
            roleOptions.put("email", "user@mail.example");
            roleOptions.put("dashboardOption", "1");
            roleOptions.put("alertsOption", "1");
            roleOptions.put("reportOption", "1");
            roleOptions.put("mergeReportOption", "1");
            roleOptions.put("adhocOption", "1");
            roleOptions.put("resourceOption", "1");
            roleOptions.put("quickRunOption", "1");
            roleOptions.put("mappingOption", "1");
            roleOptions.put("messageOption", "1");
            roleOptions.put("datasetOption", "1");
            roleOptions.put("parameterOption", "1");
            roleOptions.put("annotationOption", "1");
            roleOptions.put("notificationOption", "1");
            roleOptions.put("requestOption", "1");
            roleOptions.put("adminOption", "0");
            roleOptions.put("scheduleOption", "1");
            roleOptions.put("department", "Default");

            logger.info("Inside roleOptions SSO");

            // Known admin token, the setting sso.adminToken: return only the user name, otherwise provision user and role options
            if(userName.equals("Admin") && userToken.equals(System.getProperty("sso.adminToken", "YOUR_SSO_TOKEN"))){
                logger.info(userName + "|");
                rtObj = new HashMap<String, Object>();
                rtObj.put("userName", userName);
                // Optional
                if(jsonObj.has("deptCode")){rtObj.put("deptCode", jsonObj.getString("deptCode"));}
                // The cast throws ClassCastException for a non-HTTP response, and that exception
                // is not caught here.
                res = (HttpServletResponse) response;
                res.setHeader("tokens",userToken);
                // requestValues holds the JSON re-serialized by JSONObject, not the raw body, so
                // key order and spacing can differ from the request.
                if(requestBody != null){rtObj.put("requestValues", jsonObj.toString());}
                return rtObj;
            } else{

                /* RETURN DUMMY */
                rtObj = new HashMap<String, Object>();
                /* RETURN OBJECT */
                rtObj.put("userName", userName);
                // This branch is taken for any name other than Admin, and for Admin with a token
                // that does not match.
                logger.info( userName);
                //Optional
                if(jsonObj.has("deptCode")){rtObj.put("deptCode", jsonObj.getString("deptCode"));}
                if(requestBody != null){rtObj.put("requestValues", jsonObj.toString());}
                rtObj.put("userOptions",userOptions);
                rtObj.put("roleOptions",roleOptions);
                // The role assignment is a single string of two comma-separated entries, each made
                // of a name and an address joined by a semicolon.
                rtObj.put("assignedRole", "Administrator;admin@mail.example,Test2;test2@mail.example");
                return rtObj;
            }
        } catch (IOException e) {
            // The stack trace goes to standard error, not to the sso.log handler.
            e.printStackTrace();
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }
}
