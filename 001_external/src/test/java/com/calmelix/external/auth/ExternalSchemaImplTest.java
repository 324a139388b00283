package com.calmelix.external.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Runs the LDAP schema against the directory stand-in, served in-process on the port that the class names.
 */
class ExternalSchemaImplTest {

	private static InMemoryDirectoryServer directory;
	private static ExternalSchemaImpl schema;

	@BeforeAll
	static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com", "ou=system");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 10389, null));
		directory = new InMemoryDirectoryServer(config);
		directory.importFromLDIF(true, "../stubs/ldap/directory.ldif");
		directory.startListening();
		schema = new ExternalSchemaImpl();
	}

	@AfterAll
	static void stopDirectory() {
		directory.shutDown(true);
	}

	private static Set<String> sorted(String[] names) {
		return new TreeSet<>(List.of(names));
	}

	@Test
	void getAllUsersMapsAttributesOptionsAndDefaults() {
		List<Map<String, Object>> users = schema.getAllUsers();

		assertEquals(Set.of("jdoe", "asmith", "bwong"), users.stream().map(u -> u.get("userName")).collect(Collectors.toSet()));
		Map<String, Object> jdoe = users.stream().filter(u -> "jdoe".equals(u.get("userName"))).findFirst().get();
		assertEquals("John", jdoe.get("firstName"));
		assertEquals("Doe", jdoe.get("lastName"));
		assertEquals("jdoe@mail.example", jdoe.get("email"));
		assertEquals("1", jdoe.get("dashboardOption"));
		assertEquals("0", jdoe.get("adminOption"));
		assertEquals("/jdoe", jdoe.get("homeFolder"));
		assertEquals("Active", jdoe.get("status"));
		assertEquals("INT", jdoe.get("userType"));
		assertEquals("Default", jdoe.get("department"));
	}

	@Test
	void getAllRolesMapsNameAndDescription() {
		List<Map<String, Object>> roles = schema.getAllRoles();

		assertEquals(Set.of("hr", "sales", "admin"), roles.stream().map(r -> r.get("name")).collect(Collectors.toSet()));
		Map<String, Object> hr = roles.stream().filter(r -> "hr".equals(r.get("name"))).findFirst().get();
		assertEquals("Human resources", hr.get("description"));
		assertEquals("1", hr.get("reportOption"));
		assertEquals("Default", hr.get("department"));
	}

	@Test
	void selectUsersOfRoleReadsItsMembers() {
		assertEquals(Set.of("asmith", "jdoe"), sorted(schema.selectUsersOfRole("sales", "Default")));
		assertArrayEquals(new String[0], schema.selectUsersOfRole("nobody", "Default"));
	}

	@Test
	void selectRolesOfUserFindsTheRolesNamingIt() {
		assertEquals(Set.of("hr", "sales"), sorted(schema.selectRolesOfUser("jdoe", "Default")));
		assertArrayEquals(new String[0], schema.selectRolesOfUser("nobody", "Default"));
	}

	@Test
	void authenticateBindsAsTheUser() {
		assertTrue(schema.authenticate("jdoe", "jdoe-secret", null, false, null, null));
		assertTrue(schema.authenticate("jdoe", "jdoe-secret", null, true, null, "Default"));
		assertFalse(schema.authenticate("jdoe", "wrong", null, false, null, null));
		assertFalse(schema.authenticate("jdoe", "", null, false, null, null));
	}

	@Test
	void doesUserOrRoleExist() {
		assertTrue(schema.doesUserExist("asmith", null));
		assertFalse(schema.doesUserExist("nobody", null));
		assertTrue(schema.doesRoleExist("admin", null));
		assertFalse(schema.doesRoleExist("nobody", null));
	}

	@Test
	void roleDepartmentIsReadFromItsOwnKey() throws Exception {
		Properties p = new Properties();
		p.load(ExternalSchemaImpl.class.getClassLoader().getResourceAsStream("ldapProperties.properties"));
		p.setProperty("department", "departmentNumber");
		p.setProperty("role.department", "ou");
		try {
			ExternalSchemaImpl.setUserProperties(p);
			assertEquals("departmentNumber", ExternalSchemaImpl.LDAP_USERS_MAPPED_ATTR.get("department"));
			assertEquals("ou", ExternalSchemaImpl.LDAP_ROLES_MAPPED_ATTR.get("department"));
		} finally {
			ExternalSchemaImpl.setUserProperties(schema.p);
		}
	}
}
