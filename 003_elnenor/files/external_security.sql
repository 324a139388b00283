-- Schema of com.elnenor.externalsecurity.ExternalSecurityDBImpl: the columns its queries read, and the rows of the CSV files beside this one.
CREATE SCHEMA external_security;

CREATE TABLE external_security.users (
    firstName text,
    lastName text,
    userName text,
    status text,
    password text,
    email text,
    homeFolder text,
    backupUserId text,
    managerUserId text,
    dashboardOption text,
    alertsOption text,
    reportOption text,
    mergeReportOption text,
    resourceOption text,
    quickRunOption text,
    mappingOption text,
    messageOption text,
    datasetOption text,
    parameterOption text,
    annotationOption text,
    notificationOption text,
    requestOption text,
    adminOption text,
    scheduleOption text,
    userType text,
    default_dashboard text,
    landing_page text,
    locale text,
    timezone text,
    theme text,
    notification text,
    department text
);

INSERT INTO external_security.users (firstName, lastName, userName, status, password, email, homeFolder, backupUserId, managerUserId, dashboardOption, alertsOption, reportOption, mergeReportOption, resourceOption, quickRunOption, mappingOption, messageOption, datasetOption, parameterOption, annotationOption, notificationOption, requestOption, adminOption, scheduleOption, userType, default_dashboard, landing_page, locale, timezone, theme, notification, department) VALUES
    ('John', 'Doe', 'jdoe', 'Active', 'jdoe-secret', 'jdoe@mail.example', '/jdoe', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '0', '1', 'INT', '', '', 'en', 'SYSTEM', 'Default', '0', 'Default'),
    ('Anna', 'Smith', 'asmith', 'Active', 'asmith-secret', 'asmith@mail.example', '/asmith', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '0', '1', 'INT', '', '', 'en', 'SYSTEM', 'Default', '0', 'Default'),
    ('Ben', 'Wong', 'bwong', 'Active', 'bwong-secret', 'bwong@mail.example', '/bwong', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', 'INT', '', '', 'en', 'SYSTEM', 'Default', '0', 'Default');

CREATE TABLE external_security.roles (
    name text,
    description text,
    email text,
    dashboardOption text,
    alertsOption text,
    reportOption text,
    mergeReportOption text,
    adhocOption text,
    resourceOption text,
    quickRunOption text,
    mappingOption text,
    messageOption text,
    datasetOption text,
    parameterOption text,
    annotationOption text,
    notificationOption text,
    requestOption text,
    adminOption text,
    scheduleOption text,
    department text
);

INSERT INTO external_security.roles (name, description, email, dashboardOption, alertsOption, reportOption, mergeReportOption, adhocOption, resourceOption, quickRunOption, mappingOption, messageOption, datasetOption, parameterOption, annotationOption, notificationOption, requestOption, adminOption, scheduleOption, department) VALUES
    ('hr', 'Human resources', 'hr@mail.example', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '0', '1', 'Default'),
    ('sales', 'Sales team', 'sales@mail.example', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '0', '1', 'Default'),
    ('admin', 'Administrators', 'admin@mail.example', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', '1', 'Default');

CREATE TABLE external_security.user_role_mapping (
    "userName" text,
    "roleName" text
);

INSERT INTO external_security.user_role_mapping ("userName", "roleName") VALUES
    ('jdoe', 'hr'),
    ('jdoe', 'sales'),
    ('asmith', 'sales'),
    ('bwong', 'admin');
