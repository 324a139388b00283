/*
 * Serves users, roles and user-to-role links read from three CSV files under BASE_PATH, and checks
 * logins against the user file. getAllUsers and getAllRoles turn each data row into a map keyed by
 * the header row. The two select methods scan the first two columns of the mapping file, and
 * authenticate reuses getAllUsers. Every call rereads its file, and read errors are logged and
 * produce empty or partial results.
 */
package com.elnenor.externalsecurity;

import au.com.bytecode.opencsv.CSVReader;

import com.calmelix.external.auth.ExternalSchema;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ExternalSecurityCSVImpl implements ExternalSchema {

	private static final Logger logger = Logger
			.getLogger(ExternalSecurityCSVImpl.class.getName());
	
	/**
	 * File names are appended directly to this value, so a path given through the system property
	 * must end with a separator.
	 */
	private static final String BASE_PATH = System.getProperty("externalsecurity.basePath", "C:/Users/sampleuser/Downloads/ELNENOR External Security & SSO/ELNENOR External Security/files/");
	private static final String LOG_FOLDER = "C:/ELNENOR4/logs";
	
	/**
	 * Each construction attaches another file handler to the shared static logger. If the log file
	 * cannot be opened, parent handlers stay enabled, so the error goes to them.
	 */
	public ExternalSecurityCSVImpl() {
		try {
			// This block configure the logger with handler and formatter
			Handler fileHandler = new FileHandler(LOG_FOLDER + "/external_security.log", true);
			fileHandler.setLevel(Level.ALL);
			fileHandler.setFormatter(new SimpleFormatter());
			logger.setUseParentHandlers(false);
			logger.addHandler(fileHandler);
		} catch (IOException e) {
			logger.severe(e.getMessage());
		}
	}
	
	
	public List<Map<String, Object>> getAllUsers() {
		logger.info("getAllUsers");
				
		List<Map<String, Object>> ret = new ArrayList<Map<String,Object>>();
		
		try {
			CSVReader reader = new CSVReader(new FileReader(BASE_PATH + "users.csv"));
			String [] nextLine;
			boolean isHeaderLine = true;
			String [] headers= null;
			int i=0;
			// The first row supplies the keys, and each later row maps cell i to headers[i]. Rows
			// must not have more cells than the header; shorter rows just lack the remaining keys.
			// An empty file gives an empty list.
			while ((nextLine = reader.readNext()) != null) {
				if(isHeaderLine){
					isHeaderLine= false;
					headers=nextLine;
					continue;
				}
				Map<String, Object> objs = new HashMap<String, Object>();
				i=0;
				for(String val:nextLine){
					objs.put(headers[i], val);
					i++;
				}
			    ret.add(objs);
			}
			reader.close();
		} catch (IOException e) {
			logger.severe(e.getMessage());
		}
		return ret;
	}
	

	public List<Map<String, Object>> getAllRoles() {
		logger.info("getAllRoles");
				
		List<Map<String, Object>> ret = new ArrayList<Map<String,Object>>();
		
		try {
			CSVReader reader = new CSVReader(new FileReader(BASE_PATH + "roles.csv"));
			String [] nextLine;
			boolean isHeaderLine = true;
			String [] headers= null;
			int i=0;
			while ((nextLine = reader.readNext()) != null) {
				if(isHeaderLine){
					isHeaderLine= false;
					headers=nextLine;
					continue;
				}
				Map<String, Object> objs = new HashMap<String, Object>();
				i=0;
				for(String val:nextLine){
					objs.put(headers[i], val);
					i++;
				}
			    ret.add(objs);
			}
			reader.close();
		} catch (IOException e) {
			logger.severe(e.getMessage());
		}
		return ret;
	}

	
	public String[] selectUsersOfRole(String role, String department) {
		logger.info("selectUsersOfRoler:" + role);
		
		ArrayList<String> list = new ArrayList<>();
		try {
			CSVReader reader = new CSVReader(new FileReader(BASE_PATH + "user_role_mapping.csv"));
			String [] nextLine;
			boolean isHeaderLine = true;
			// Column 0 holds the user and column 1 the role, and department is not consulted. For
			// rows [u1,admin], [u2,admin] and [u3,viewer], role admin yields {u1,u2}.
			while ((nextLine = reader.readNext()) != null) {
				if(isHeaderLine){
					isHeaderLine = false;
					continue;
				}
				if(nextLine.length > 1 && role.equals(nextLine[1])){
					list.add(nextLine[0]);
				}
			}
			reader.close();
		} catch (IOException e) {
			logger.severe(e.getMessage());
		}
		return list.toArray(new String[0]);
	}

	
	public String[] selectRolesOfUser(String user, String department) {
		logger.info("selectRolesOfUser:" + user);
		
		ArrayList<String> list = new ArrayList<>();
		try {
			CSVReader reader = new CSVReader(new FileReader(BASE_PATH + "user_role_mapping.csv"));
			String [] nextLine;
			boolean isHeaderLine = true;
			while ((nextLine = reader.readNext()) != null) {
				if(isHeaderLine){
					isHeaderLine = false;
					continue;
				}
				// Mirror of selectUsersOfRole, so duplicate mapping rows produce duplicate role
				// names.
				if(nextLine.length > 1 && user.equals(nextLine[0])){
					list.add(nextLine[1]);
				}
			}
			reader.close();
		} catch (IOException e) {
			logger.severe(e.getMessage());
		}
		return list.toArray(new String[0]);
	}

	
	public boolean authenticate(String user, String password, byte []extendedCredentials, boolean userSetting, String orgId, String deptCode) {
		logger.info("authenticate"+user);
		// Succeeds on the first row whose userName and password cells exactly equal the arguments,
		// which requires both header columns. The remaining arguments are ignored.
		for(Map<String, Object> objs:getAllUsers()){
			if(objs.get("userName").equals(user) && objs.get("password").equals(password)){
				return true;
			}
		}
		return false;
	}


	public String rolesUpdatableOptions() {
		return "description,email,dashboardOption,department";
	}


	public String usersUpdatableOptions() {
		return "firstName,lastName,status,password,email,department";
	}

}
