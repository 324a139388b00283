/*
 * Serves the same users, roles, user-role links and password check as the CSV variant, but from
 * tables in the external_security schema over JDBC. The constructor loads connection settings from
 * a properties file under BASE_PATH and attaches the file log handler. Each query method first
 * calls getConnection, which opens the shared connection on first use and reuses it afterwards.
 * getAllUsers and getAllRoles map every result row to a map keyed by field name, while the select
 * methods and authenticate run parameterised queries against user_role_mapping and users.
 */
package com.elnenor.externalsecurity;

import com.calmelix.external.auth.ExternalSchema;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ExternalSecurityDBImpl implements ExternalSchema{
    private static final Logger logger = Logger.getLogger(ExternalSecurityDBImpl.class.getName());
    /**
     * Resolved once at class load and overridable with the system property
     * externalsecurity.basePath. The properties file name is appended directly, so the value must
     * end with a path separator.
     */
    private static final String BASE_PATH =   System.getProperty("externalsecurity.basePath", "C:/Users/exampleuser/Downloads/ExampleBI External Security & SSO-a8deef669a3d3f689234670037bc5fb6/ExampleBI External Security & SSO/ExampleBI External Security/files/");
    /**
     * Ends with a slash, because the log file name is appended without one.
     */
    private static final String LOG_FOLDER =   "C:/ExampleBI4/logs/";
    /**
     * Filled by the constructor and read only in getConnection. It stays an empty, non-null object
     * if the properties file cannot be read.
     */
    private Properties properties= null;
    /**
     * Shared by every query method of this instance, and null until getConnection succeeds.
     */
    private Connection connection =  null;


    /**
     * Properties load before the log handler is created, so a missing properties file also skips
     * the handler setup. The error is then logged through the parent handlers, and the stack trace
     * goes to standard error.
     */
    public ExternalSecurityDBImpl(){
        try {
            //Read the Database information from externalsecurity_db.properties file   
            properties = new Properties();
            InputStream input = new FileInputStream(BASE_PATH +   "externalsecurity_db.properties"); 
            properties.load(input);
            input.close();

            // Set up logging to a file
            Handler fileHandler = new FileHandler(LOG_FOLDER+"external_security.log", true);
            fileHandler.setLevel(Level.ALL);
            fileHandler.setFormatter(new SimpleFormatter());

            // Add the file handler to the logger
            logger.setUseParentHandlers(false); 
            logger.addHandler(fileHandler);
        } catch (IOException e) {
            logger.severe(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Opens a connection only while the field is null, so a failed attempt is retried on the next
     * call and a successful one is reused for the life of the instance. Any exception, such as an
     * unknown driver class or absent properties, is only logged and leaves the field null.
     */
    private void getConnection() {
        if(connection==null) {
            logger.info("Opening connection" );
            System.out.println("Opening connection");
            
            try {
                // Loads the driver class named by external_security_driver so that it can register
                // with DriverManager.
                Class.forName(properties.getProperty("external_security_driver"));
                // Setup the connection with the DB
                String url = properties.getProperty("external_security_url")+properties.getProperty("external_security_dbname")+ "?" +
                "useSSL=false";
                System.out.println(url);
                
                connection = DriverManager.getConnection(url, properties.getProperty("external_security_username"),  properties.getProperty("external_security_password"));
                System.out.println(connection);        

            } catch (Exception e) {
                logger.severe(e.getMessage());
            }
        }
    }
    
    @Override
    public List<Map<String, Object>> getAllUsers() {
        getConnection();
        List<Map<String, Object>> list = new ArrayList<>();
        // Query for Retreving All users
        try {
            // Quoted aliases keep the camelCase labels that the getString calls below look up,
            // since quoted identifiers keep their case. Unquoted columns are read back by their
            // lowercase names.
            String sqlScript="SELECT firstName as \"firstName\", lastName as \"lastName\",userName as \"userName\", status, password, email,"
                    + "homeFolder as \"homeFolder\", backupUserId as \"backupUserId\",managerUserId as \"managerUserId\",dashboardOption as \"dashboardOption\","
                    + "alertsOption as \"alertsOption\",reportOption as \"reportOption\",mergeReportOption as \"mergeReportOption\",resourceOption as \"resourceOption\","
                    + "quickRunOption as \"quickRunOption\",mappingOption as \"mappingOption\",messageOption as \"messageOption\",datasetOption as \"datasetOption\","
                    + "parameterOption as \"parameterOption\",annotationOption as \"annotationOption\",notificationOption as \"notificationOption\","
                    + "requestOption as \"requestOption\",adminOption as \"adminOption\",scheduleOption as \"scheduleOption\","
                    + "userType as \"userType\", default_dashboard, landing_page, locale, timezone,theme, notification, department "
                    + " FROM external_security.users";
            
            PreparedStatement statement = connection.prepareStatement(sqlScript);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                row.put("firstName",  rs.getString("firstName"));
                row.put("lastName", rs.getString("lastName"));
                row.put("userName", rs.getString("userName"));
                row.put("status", rs.getString("status"));
                row.put("password", rs.getString("password"));
                row.put("email", rs.getString("email"));
                row.put("homeFolder", rs.getString("homeFolder"));
                row.put("backupUserId", rs.getString("backupUserId"));
                row.put("managerUserId", rs.getString("managerUserId"));
                row.put("dashboardOption", rs.getString("dashboardOption"));
                row.put("alertsOption", rs.getString("alertsOption"));
                // This key is not selected from the table, and every user map carries the fixed
                // value 0 for it.
                row.put("olapAnalyticsOption", "0");
                row.put("reportOption", rs.getString("reportOption"));
                row.put("mergeReportOption", rs.getString("mergeReportOption"));
                row.put("resourceOption",rs.getString("resourceOption"));
                row.put("quickRunOption", rs.getString("quickRunOption"));
                row.put("mappingOption", rs.getString("mappingOption"));
                row.put("messageOption", rs.getString("messageOption"));
                row.put("datasetOption", rs.getString("datasetOption"));
                row.put("parameterOption", rs.getString("parameterOption"));
                row.put("annotationOption", rs.getString("annotationOption"));
                row.put("notificationOption", rs.getString("notificationOption"));
                row.put("requestOption", rs.getString("requestOption"));
                row.put("adminOption", rs.getString("adminOption"));
                row.put("scheduleOption", rs.getString("scheduleOption"));
                row.put("userType",rs.getString("userType"));
                // The map keys default_Dashboard and landing_Page differ in case from their column
                // names, so consumers must use these spellings.
                row.put("default_Dashboard", rs.getString("default_dashboard"));
                row.put("landing_Page", rs.getString("landing_page"));
                row.put("locale", rs.getString("locale"));
                row.put("timezone", rs.getString("timezone"));
                row.put("notification", rs.getString("notification"));
                row.put("theme", rs.getString("theme"));
                row.put("department", rs.getString("department"));
                
                list.add(row);
                
                
            }
            rs.close();
            statement.close();
            return list;
        } catch (SQLException e) {
            logger.severe(e.getMessage());
        }
        return list;    }

    /**
     * Reads every row of roles the same way getAllUsers reads users, with the role's name under
     * the key name. On an SQLException the rows mapped so far are returned.
     */
    public List<Map<String, Object>> getAllRoles() {
        //Query for getting All the roles
        getConnection();
        List<Map<String, Object>> list = new ArrayList<>();
        String sqlScript="SELECT name, description, email,dashboardOption as \"dashboardOption\","
                + "alertsOption as \"alertsOption\",reportOption as \"reportOption\",mergeReportOption as \"mergeReportOption\",adhocOption as \"adhocOption\","
                + "resourceOption as \"resourceOption\", quickRunOption as \"quickRunOption\",mappingOption as \"mappingOption\",messageOption as \"messageOption\","
                + "datasetOption as \"datasetOption\",parameterOption as \"parameterOption\",annotationOption as \"annotationOption\", "
                + "notificationOption as \"notificationOption\",requestOption as \"requestOption\",adminOption as \"adminOption\","
                + "scheduleOption as \"scheduleOption\", department " 
                +  " FROM external_security.roles";
        try {
            PreparedStatement statement = connection.prepareStatement(sqlScript);
            ResultSet rsa = statement.executeQuery();
            while (rsa.next()) {
                Map<String, Object> row = new HashMap<>();
                row.put("name",  rsa.getString("name"));
                row.put("description",  rsa.getString("description"));
                row.put("email",  rsa.getString("email"));
                row.put("dashboardOption",  rsa.getString("dashboardOption"));
                row.put("alertsOption",  rsa.getString("alertsOption"));
                row.put("reportOption",  rsa.getString("reportOption"));
                row.put("mergeReportOption",  rsa.getString("mergeReportOption"));
                row.put("adhocOption",  rsa.getString("adhocOption"));
                row.put("resourceOption",  rsa.getString("resourceOption"));
                row.put("quickRunOption",  rsa.getString("quickRunOption"));
                row.put("mappingOption",  rsa.getString("mappingOption"));
                row.put("messageOption",  rsa.getString("messageOption"));
                row.put("datasetOption",  rsa.getString("datasetOption"));
                row.put("parameterOption",  rsa.getString("parameterOption"));
                row.put("annotationOption",  rsa.getString("annotationOption"));
                row.put("notificationOption",  rsa.getString("notificationOption"));
                row.put("requestOption",  rsa.getString("requestOption"));
                row.put("adminOption",  rsa.getString("adminOption"));
                
                row.put("scheduleOption",  rsa.getString("scheduleOption"));
                row.put("department", rsa.getString("department"));
                list.add(row);
                
                
            }
            rsa.close();
            statement.close();
            return list;
        } catch (SQLException e) {
            logger.severe(e.getMessage());
        }
        return list;    
    }

    @Override
    public String[] selectUsersOfRole(String role, String department ) {
        getConnection();
        //Query to get the users of the role
        try {
            PreparedStatement statement = connection.prepareStatement("SELECT username  FROM external_security.user_role_mapping where rolename = ?"  );
            statement.setString(1, role);
            ResultSet rs = statement.executeQuery();
            List<String> s = new ArrayList<>();
            while(rs.next()) {
                s.add(rs.getString(1));
            }
            rs.close();
            statement.close();
            return s.toArray(new String[0]);
        } catch (SQLException e) {
            logger.severe(e.getMessage());
        }

        return null;
    }

    @Override
    public String[] selectRolesOfUser(String user, String department ) {
         getConnection();
        //Query to get the roles of the user
        try {
            PreparedStatement statement = connection.prepareStatement("SELECT rolename  FROM external_security.user_role_mapping where username = ?"  );
            statement.setString(1, user);
            ResultSet rs = statement.executeQuery();
            List<String> s = new ArrayList<>();
            while(rs.next()) {
                s.add(rs.getString(1));
            }
            rs.close();
            statement.close();
            return s.toArray(new String[0]);
        } catch (SQLException e) {
            logger.severe(e.getMessage());
        }

        return null;
    }

    @Override
    public boolean authenticate(String user, String password, byte[] extendedCredentials, boolean userSetting, String orgId, String deptCode ) {
        getConnection();
        //Query to check the password of the user
        try {
            PreparedStatement statement = connection.prepareStatement("SELECT password  FROM external_security.users where username = ?"  );
            statement.setString(1, user);
            ResultSet rs = statement.executeQuery();
            // The order matters. No matching row, or a null password, gives false before getString
            // is called. If several rows share the username, only the first is compared.
            boolean authenticated = rs.next() && password != null && password.equals(rs.getString(1));
            rs.close();
            statement.close();
            return authenticated;
        } catch (SQLException e) {
            logger.severe(e.getMessage());
        }

        // Reached only after an SQLException, which is logged and treated as a failed login.
        return false;
    }    

    /**
     * Prints all users and roles, then the number of users in role hr and of roles held by jdoe.
     */
    public static void main(String args[]) {
        ExternalSecurityDBImpl ext = new ExternalSecurityDBImpl();

        List<Map<String, Object>> users = ext.getAllUsers();
        Iterator<Map<String, Object>> iter = users.iterator();
        while(iter.hasNext()) {
            System.out.println("Users:"+iter.next());
        }

        List<Map<String, Object>> roles = ext.getAllRoles();
        Iterator<Map<String, Object>> iterroles = roles.iterator();
        while(iterroles.hasNext()) {
            System.out.println("Roles:"+iterroles.next());
        }
        String[] userofrole = ext.selectUsersOfRole("hr","Default");
        System.out.println(userofrole.length);

        userofrole = ext.selectRolesOfUser("jdoe", "Default");
        System.out.println(userofrole.length);
    }

    @Override
    public String rolesUpdatableOptions() {
        return "description,email,dashboardOption,department";
    }
    
    @Override
    public String usersUpdatableOptions() {
        return "firstName,lastName,status,password,email,department";
    }    
}
