/*
 * Serves users, roles and user-role links from three CSV files under BASE_PATH, which are read
 * afresh on every call with nothing cached. getAllUsers and getAllRoles turn each data row into a
 * map keyed by the file's header row. The two select methods scan user_role_mapping.csv by column
 * position. authenticate reuses getAllUsers.
 */
package com.elnenor.externalsecurity;

import au.com.bytecode.opencsv.CSVReader;

import com.calmelix.external.auth.ExternalSchema;

import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class ExternalSecurityCSVImpl implements ExternalSchema{
    private static final Logger logger = Logger.getLogger(ExternalSecurityCSVImpl.class.getName());
    /**
     * Resolved once at class load, and the system property externalsecurity.basePath overrides the
     * default. File names are appended directly, so the value must end with a path separator.
     */
    private static final String BASE_PATH =   System.getProperty("externalsecurity.basePath", "C:/Users/exampleuser/Downloads/ExampleBI External Security & SSO-a8deef669a3d3f689234670037bc5fb6/ExampleBI External Security & SSO/ExampleBI External Security/files/");
    private static final String LOG_FOLDER =   "C:/ExampleBI4/logs";

    /**
     * Each construction adds another file handler to the static logger, so with two instances
     * every message is written twice. If the handler cannot be opened on a first construction,
     * parent handlers are still on and the error reaches the console.
     */
    public ExternalSecurityCSVImpl(){
        try {
            // Set up logging to a file
            Handler fileHandler = new FileHandler(LOG_FOLDER+"/external_security.log", true);
            fileHandler.setLevel(Level.ALL);
            fileHandler.setFormatter(new SimpleFormatter());

            // Add the file handler to the logger
            logger.setUseParentHandlers(false); 
            logger.addHandler(fileHandler);
        } catch (IOException e) {
            logger.severe(e.getMessage());
        }
    }

    @Override
    public List<Map<String, Object>> getAllUsers() {
        logger.info("getAllUsers" );
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            CSVReader reader = new CSVReader(new FileReader(BASE_PATH + "users.csv"));
            String[] nextLine;
            String[] header=null;
            boolean firstLine=true;
            int i=0;
            while ((nextLine = reader.readNext()) != null) {
                if(firstLine) {
                    header=nextLine;
                    firstLine=false;
                } else {
                    Map<String, Object> newLine = new HashMap<>();
                    // Fields pair with header names by position, so a shorter row leaves later
                    // keys absent. A row must not be longer than the header, and repeated header
                    // names keep the last field.
                    i=0;
                    for(String key: nextLine) {
                        newLine.put(header[i],key);
                        i++;
                    }
                    list.add(newLine);
                }
            }
            reader.close();
            return list;
        } catch (IOException e) {
            logger.severe(e.getMessage());
        }
        return list;
    }

    /**
     * Same header-to-map parsing as getAllUsers, applied to roles.csv.
     */
    public List<Map<String, Object>> getAllRoles() {
        logger.info("getAllRoles" );
        List<Map<String, Object>> list = new ArrayList<>();
        try {
            CSVReader reader = new CSVReader(new FileReader(BASE_PATH + "roles.csv"));
            String[] nextLine;
            String[] header=null;
            boolean firstLine=true;
            int i=0;
            while ((nextLine = reader.readNext()) != null) {
                if(firstLine) {
                    header=nextLine;
                    firstLine=false;
                } else {
                    Map<String, Object> newLine = new HashMap<>();
                    i=0;
                    for(String key: nextLine) {
                        newLine.put(header[i],key);
                        i++;
                    }
                    list.add(newLine);
                }
            }
            reader.close();
            return list;
        } catch (IOException e) {
            logger.severe(e.getMessage());
        }
        return list;
    }

    @Override
    public String[] selectUsersOfRole(String role, String department ) {
        logger.info("selectUsersOfRoler:" + role );

        ArrayList<String> list = new ArrayList<>();
        try {
            CSVReader reader = new CSVReader(new FileReader(BASE_PATH + "user_role_mapping.csv"));
            String[] nextLine;
            boolean firstLine=true;
            while ((nextLine = reader.readNext()) != null) {
                if(firstLine) {
                    firstLine=false;
                } else {
                    if(nextLine.length > 1 && role.equals(nextLine[1])) {
                        list.add(nextLine[0]);
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            logger.severe(e.getMessage());
        }
        return list.toArray(new String[0]);
    }

    @Override
    public String[] selectRolesOfUser(String user, String department ) {
        logger.info("selectRolesOfUser:" + user );

        ArrayList<String> list = new ArrayList<>();
        try {
            CSVReader reader = new CSVReader(new FileReader(BASE_PATH + "user_role_mapping.csv"));
            String[] nextLine;
            boolean firstLine=true;
            while ((nextLine = reader.readNext()) != null) {
                if(firstLine) {
                    firstLine=false;
                } else {
                    if(nextLine.length > 1 && user.equals(nextLine[0])) {
                        list.add(nextLine[1]);
                    }
                }
            }
            reader.close();
        } catch (IOException e) {
            logger.severe(e.getMessage());
        }
        return list.toArray(new String[0]);
    }

    @Override
    public boolean authenticate(String user, String password, byte[] extendedCredentials, boolean userSetting, String orgId, String deptCode) {
        logger.info("authenticate" +user );

        for(Map<String, Object> row: getAllUsers()) {
            if(row.get("userName").equals(user) && row.get("password").equals(password)) {
                return true;
            }
        }
        return false;
    }    


    /**
     * Prints every user map, then every role map.
     */
    public static void main(String args[]) throws IOException {
        ExternalSecurityCSVImpl ext = new ExternalSecurityCSVImpl();
        
        List<Map<String, Object>> users = ext.getAllUsers();
        Iterator<Map<String, Object>> iter = users.iterator();
        while(iter.hasNext()) {
            System.out.println("Users:"+iter.next());
        }

        users = ext.getAllRoles();
        iter = users.iterator();
        while(iter.hasNext()) {
            System.out.println("Roles:"+iter.next());
        }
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
