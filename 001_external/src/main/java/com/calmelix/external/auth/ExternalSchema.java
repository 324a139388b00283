package com.calmelix.external.auth;

import java.util.List;
import java.util.Map;

/**
 * An interface implemented by external authentication services.
 */
public interface ExternalSchema {
    /**
     * The key values expected in the Map of each user object.
     */
    final static String[] usersKeys = {"firstName", "lastName", "status", "password", "email", "homeFolder", "backupUserId", "managerUserId", "dashBoardOption", "alertsOption", "olapAnalyticsOption", "reportOption", "mergerReportOption", "flyReportOption", "resourceOption", "quickrunOption", "mappingOption", "messageOption", "datasetOption", "listOfValuesOption", "parameterOption", "annotationOption", "notificationOption", "requestOption", "recurringOption", "adminOption", "scheduleOption", "userType", "default_Dashboard", "landing_Page", "locale", "timezone", "notification", "department"};

    /**
     * The key values expected in the Map of each role.
     */
    final static String[] rolesKeys = {"name", "dashBoardOption", "alertsOption", "olapAnalyticsOption", "reportOption", "mergerReportOption", "flyReportOption", "resourceOption", "quickrunOption", "mappingOption", "messageOption", "datasetOption", "listOfValuesOption", "parameterOption", "annotationOption", "notificationOption", "requestOption", "recurringOption", "adminOption", "scheduleOption", "department"};

    /**
     * The key values expected for each user role link.
     */
    final static String[] userRoleKeys = {"userName", "department"};

    /**
     * @return List of all user details present in external data source. The schema for each user's attributes is
     * defined by usersKeys.
     */
    List<Map<String, Object>> getAllUsers();


    /**
     * @return List of all role details present in external data source. The schema for each role's attributes is
     * defined by rolesKeys.
     */
    List<Map<String, Object>> getAllRoles();


    /**
     * @param roleName   Name of the role whose users need to be returned.
     * @param department Department grouping this role & user belongs to.
     * @return All users who have roleName role in their set.
     */
    String[] selectUsersOfRole(String roleName, String department);

    /**
     * @param userName   Name of the user whose roles need to be returned.
     * @param department Department grouping this user belongs to.
     * @return All roles that are present in userName's set.
     */
    String[] selectRolesOfUser(String userName, String department);

    /**
     * @param username        Username of the user to log into the server.
     * @param password        Password passed by the user.
     * @param encryptedBytes  Password as a set of bytes.
     * @param binaryPasswordY Flag indicating whether the password is given as bytes.
     * @param clientIP        User's IP address.
     * @param locale          User's locale.
     * @return true if user authenticated successfully
     */
    boolean authenticate(String username, String password, byte[] encryptedBytes, boolean binaryPasswordY, String clientIP, String locale);

    /**
     * @return Comma separated list of the role attributes that may be updated; empty when none may be.
     */
    default String rolesUpdatableOptions() {
        return "";
    }

    /**
     * @return Comma separated list of the user attributes that may be updated; empty when none may be.
     */
    default String usersUpdatableOptions() {
        return "";
    }
}
