/*
 * Serves the same user, role and mapping lookups as the CSV variant, but from tables in the
 * external_security schema reached over JDBC. The constructor loads connection settings from
 * externalsecurity_db.properties under BASE_PATH. Every public query method first calls
 * getConnection, which opens one connection lazily and keeps it in a field shared by later calls.
 * Query methods copy result rows into maps or string arrays and log SQL errors instead of throwing
 * them, returning an empty, partial, null or false result depending on the method.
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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ExternalSecurityDBImpl implements ExternalSchema{
/**
 * Stays an empty Properties object when the file cannot be read, because it is assigned before the
 * file is opened.
 */
private Properties properties = null;
/**
 * Opened on first use by getConnection and reused for the life of the instance; nothing in this
 * class closes it.
 */
private Connection connection = null;

private static final Logger logger = Logger.getLogger(ExternalSecurityDBImpl.class.getName());

private static final String BASE_PATH = System.getProperty("externalsecurity.basePath", "C:/Users/sampleuser/Downloads/ELNENOR External Security & SSO/ELNENOR External Security/files/");
private static final String LOG_FOLDER = "C:/ELNENOR4/logs/";

	public ExternalSecurityDBImpl() {
		// Properties loading and logger setup share one try block, so a missing properties file
		// also skips attaching the log file handler. That error then reaches only the parent
		// handlers and the printed stack trace.
		try {
			String propFileName = "externalsecurity_db.properties";
			properties = new Properties();
			InputStream inputStream = new FileInputStream (BASE_PATH + propFileName);
			properties.load(inputStream);
			inputStream.close();
			// This block configure the logger with handler and formatter
			Handler fileHandler = new FileHandler(LOG_FOLDER + "external_security.log", true);
			fileHandler.setLevel(Level.ALL);
			fileHandler.setFormatter(new SimpleFormatter());
			logger.setUseParentHandlers(false);
			logger.addHandler(fileHandler);
		} catch (IOException e) {
			logger.severe(e.getMessage());
			e.printStackTrace();
		}
	  
	}

	
	/**
	 * Does nothing once a connection exists. On any failure, including a missing driver class or
	 * absent properties, the error is logged and connection stays null, so the next call tries
	 * again.
	 */
	private void getConnection() {
		if (connection == null) {
			logger.info("Opening connection");
			System.out.println("Opening connection");

			try {
				Class.forName(properties.getProperty("external_security_driver"));
				// The url and database name properties are joined with no separator, so the url
				// must end where the name begins: a url ending in '/' plus dbname 'sec' gives
				// '.../sec?useSSL=false'.
				String url = properties.getProperty("external_security_url")+ properties.getProperty("external_security_dbname") +
						"?" + "useSSL=false";
				System.out.println(url);
				connection = DriverManager.getConnection(url,
						properties.getProperty("external_security_username"),
						properties.getProperty("external_security_password"));

				System.out.println(connection);
			} catch (Exception e) {
				logger.severe(e.getMessage());
			}
		}
	}


	/**
	 * Function to get all users of Elnenor application
	 * 
	 * @return list of users with all their information
	 */
	public List<Map<String, Object>> getAllUsers() {
		getConnection();
		List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		try {

			// The quoted aliases keep the exact camelCase result labels that the getString calls
			// below look up.
			String sqlScript = "SELECT " + "firstName as \"firstName\", lastName as \"lastName\""
					+ ",userName as \"userName\", status, password, email," + "homeFolder as \"homeFolder\", "
					+ "backupUserId as \"backupUserId\"," + "managerUserId as \"managerUserId\","
					+ "dashboardOption as \"dashboardOption\",alertsOption as \"alertsOption\","
					+ "reportOption as \"reportOption\",mergeReportOption as \"mergeReportOption\","
					+ "resourceOption as \"resourceOption\",quickRunOption as \"quickRunOption\","
					+ "mappingOption as \"mappingOption\",messageOption as \"messageOption\","
					+ "datasetOption as \"datasetOption\",parameterOption as \"parameterOption\","
					+ "annotationOption as \"annotationOption\",notificationOption as \"notificationOption\","
					+ "requestOption as \"requestOption\",adminOption as \"adminOption\","
					+ "scheduleOption as \"scheduleOption\",userType as \"userType\", "
					+ "default_dashboard, landing_page, locale, timezone,"
					+ "theme, notification, department " + " FROM external_security.users";

			PreparedStatement statement = connection.prepareStatement(sqlScript);
			ResultSet rs = statement.executeQuery();
			while (rs.next()) {
				Map<String, Object> objs = new HashMap<String, Object>();
				objs.put("firstName", rs.getString("firstName"));
				objs.put("lastName", rs.getString("lastName"));
				objs.put("userName", rs.getString("userName"));
				objs.put("status", rs.getString("status"));
				objs.put("password", rs.getString("password"));
				objs.put("email", rs.getString("email"));
				objs.put("homeFolder", rs.getString("homeFolder"));
				objs.put("backupUserId", rs.getString("backupUserId"));
				objs.put("managerUserId", rs.getString("managerUserId"));
				objs.put("dashboardOption", rs.getString("dashboardOption"));
				objs.put("alertsOption", rs.getString("alertsOption"));
				// Not read from the table: every user map gets this key fixed to the string 0.
				objs.put("olapAnalyticsOption","0");
				objs.put("reportOption", rs.getString("reportOption"));
				objs.put("mergeReportOption", rs.getString("mergeReportOption"));
				objs.put("resourceOption", rs.getString("resourceOption"));
				objs.put("quickRunOption", rs.getString("quickRunOption"));
				objs.put("mappingOption", rs.getString("mappingOption"));
				objs.put("messageOption", rs.getString("messageOption"));
				objs.put("datasetOption", rs.getString("datasetOption"));
				objs.put("parameterOption", rs.getString("parameterOption"));
				objs.put("annotationOption", rs.getString("annotationOption"));
				objs.put("notificationOption", rs.getString("notificationOption"));
				objs.put("requestOption", rs.getString("requestOption"));
				objs.put("adminOption", rs.getString("adminOption"));
				objs.put("scheduleOption", rs.getString("scheduleOption"));
				objs.put("userType", rs.getString("userType"));
				// Key casing differs from the column on this line and the next: default_dashboard
				// is stored as default_Dashboard and landing_page as landing_Page.
				objs.put("default_Dashboard", rs.getString("default_dashboard"));
				objs.put("landing_Page", rs.getString("landing_page"));
				objs.put("locale", rs.getString("locale"));
				objs.put("timezone", rs.getString("timezone"));
				objs.put("notification", rs.getString("notification"));
				objs.put("theme", rs.getString("theme"));
				objs.put("department", rs.getString("department"));
				ret.add(objs);
			}
			rs.close();
			statement.close();
		} catch (SQLException e) {
			logger.severe(e.getMessage());
		}
		return ret;

	}


	/**
	 * Function to get all the roles of Elnenor application
	 * 
	 * @return list of roles
	 */
	public List<Map<String, Object>> getAllRoles() {
		getConnection();
		List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		// Role maps include adhocOption, which user maps do not.
		String sqlScript = "SELECT " + "name, description, email,dashboardOption as \"dashboardOption\","
				+ "alertsOption as \"alertsOption\",reportOption as \"reportOption\","
				+ "mergeReportOption as \"mergeReportOption\","
				+ "adhocOption as \"adhocOption\",resourceOption as \"resourceOption\", " + "quickRunOption as "
				+ "\"quickRunOption\"," + "mappingOption as \"mappingOption\","
				+ "messageOption as \"messageOption\",datasetOption as \"datasetOption\","
				+ "parameterOption as \"parameterOption\"," + "annotationOption as \"annotationOption\", "
				+ "notificationOption as \"notificationOption\"," + "requestOption as \"requestOption\","
				+ "adminOption as \"adminOption\",scheduleOption as \"scheduleOption\", "
				+ "department " + " FROM external_security.roles";

		try {
			PreparedStatement statement = connection.prepareStatement(sqlScript);
			ResultSet rsa = statement.executeQuery();
			while (rsa.next()) {
				Map<String, Object> objs = new HashMap<String, Object>();

				objs.put("name", rsa.getString("name"));
				objs.put("description", rsa.getString("description"));
				objs.put("email", rsa.getString("email"));
				objs.put("dashboardOption", rsa.getString("dashboardOption"));
				objs.put("alertsOption", rsa.getString("alertsOption"));
				objs.put("reportOption", rsa.getString("reportOption"));
				objs.put("mergeReportOption", rsa.getString("mergeReportOption"));
				objs.put("adhocOption", rsa.getString("adhocOption"));
				objs.put("resourceOption", rsa.getString("resourceOption"));
				objs.put("quickRunOption", rsa.getString("quickRunOption"));
				objs.put("mappingOption", rsa.getString("mappingOption"));
				objs.put("messageOption", rsa.getString("messageOption"));
				objs.put("datasetOption", rsa.getString("datasetOption"));
				objs.put("parameterOption", rsa.getString("parameterOption"));
				objs.put("annotationOption", rsa.getString("annotationOption"));
				objs.put("notificationOption", rsa.getString("notificationOption"));
				objs.put("requestOption", rsa.getString("requestOption"));
				objs.put("adminOption", rsa.getString("adminOption"));
				objs.put("scheduleOption", rsa.getString("scheduleOption"));
				objs.put("department", rsa.getString("department"));
				ret.add(objs);
			}
			rsa.close();
			statement.close();
		} catch (SQLException e) {
			logger.severe(e.getMessage());
		}
		return ret;
	}

	
	/**
	 * Returns the names of the roles mapped to a user
	 * 
	 * @param user
	 *            user name
	 * @param department
	 *            department code
	 * @return list of roles, or null on a database error
	 */
	public String[] selectRolesOfUser(String user, String department) {
		getConnection();
		ResultSet rs = null;
		List<String> s;

		// The department argument is not used, and rows are matched on the quoted userName column
		// only. No matching rows give an empty array, while a SQLException gives null.
		try {
			PreparedStatement statement = connection.prepareStatement("SELECT" + " \"roleName\" "
					+ " FROM external_security.user_role_mapping"
					+ " where \"userName\" = ?");


			statement.setString(1, user);
			rs = statement.executeQuery();

			s = new ArrayList<String>();

			while (rs.next())
				s.add(rs.getString(1));
			rs.close();
			statement.close();
			return s.toArray(new String[0]);
		} catch (SQLException e) {
			logger.severe(e.getMessage());
		}
		return null;
	}

	
	/**
	 * Inverse of selectRolesOfUser: it reads the same table, filters on roleName and returns
	 * userName values, with the same empty-array versus null outcomes. Department is ignored.
	 */
	public String[] selectUsersOfRole(String role, String department) {
		getConnection();
		ResultSet rs = null;
		List<String> s;

		try {
			PreparedStatement statement = connection.prepareStatement("SELECT" + " \"userName\" "
					+ " FROM external_security.user_role_mapping"
					+ " where \"roleName\" = ?");

			statement.setString(1, role);
			rs = statement.executeQuery();

			s = new ArrayList<String>();

			while (rs.next())
				s.add(rs.getString(1));
			rs.close();
			statement.close();
			return s.toArray(new String[0]);
		} catch (SQLException e) {
			logger.severe(e.getMessage());
		}
		return null;
	}


	public boolean authenticate(String user, String password, byte []extendedCredentials, boolean userSetting, String orgId, String deptCode) {
		getConnection();
		try {
			PreparedStatement statement = connection.prepareStatement("SELECT" + " password "
					+ " FROM external_security.users"
					+ " where userName = ?");

			statement.setString(1, user);
			ResultSet rs = statement.executeQuery();
			// Only the first row for the name is checked. No row, a null password argument or a
			// mismatch all give false. For a stored 'abc', 'abc' gives true and 'ABC' gives false,
			// because equals is case-sensitive.
			boolean authenticated = rs.next() && password != null && password.equals(rs.getString(1));
			rs.close();
			statement.close();
			return authenticated;
		} catch (SQLException e) {
			logger.severe(e.getMessage());
		}
		return false;
	}


	/**
	 * Same fixed comma-separated field lists as the CSV implementation.
	 */
	public String rolesUpdatableOptions() {
		return "description,email,dashboardOption,department";
	}


	public String usersUpdatableOptions() {
		return "firstName,lastName,status,password,email,department";
	}


}
