/*
 * Checks the LDAP-backed ExternalSchemaImpl against an in-memory UnboundID directory that is
 * started once, on a free loopback port, and filled from an LDIF file before any test runs. Most
 * tests share one schema whose p properties point at that port. Tests that change a setting either
 * build their own instance or restore the static attribute maps afterwards. An access-log handler
 * keeps a running count of open directory connections, so a test can check that lookups close what
 * they open.
 */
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * Runs the LDAP schema against the directory stand-in, served in-process on a free port, where ldap.providerUrl
 * is pointed.
 */
class ExternalSchemaImplTest {

	/**
	 * Created in startDirectory and shut down in stopDirectory; every test in the class talks to
	 * this one server.
	 */
	private static InMemoryDirectoryServer directory;
	/**
	 * Shared by the tests that leave settings alone; it is built only after the server listens,
	 * because its URL needs the port.
	 */
	private static ExternalSchemaImpl schema;
	/** Connections to the directory that are open, counted from its access log. */
	private static final AtomicInteger openConnections = new AtomicInteger();

	@BeforeAll
	static void startDirectory() throws Exception {
		// Two base DNs are allowed; each entry in the LDIF and each entry added later must sit
		// under one of them.
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com", "ou=system");
		// Port 0 lets the system choose a free port, bound to loopback only; the null socket
		// factory gives plain, unencrypted LDAP.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
		// The access log emits one record per connection event, so this handler is where the
		// connection count is kept.
		config.setAccessLogHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Matching relies on the exact text of the access-log line, including the bracket
				// and the spaces around the word.
				if (record.getMessage().contains("] CONNECT ")) {
					openConnections.incrementAndGet();
				} else if (record.getMessage().contains("] DISCONNECT ")) {
					openConnections.decrementAndGet();
				}
			}

			// Nothing is buffered, so there is nothing to flush or close.
			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		directory = new InMemoryDirectoryServer(config);
		// The true flag clears the directory before import; the path is relative to the working
		// directory, so the tests must run from a sibling folder of stubs.
		directory.importFromLDIF(true, "../stubs/ldap/directory.ldif");
		// The listen port is known only once listening starts, so the schema is built after this.
		directory.startListening();
		schema = schemaAtTheDirectory();
	}

	/**
	 * Returns a fresh instance each time, so a test can change its settings without touching the
	 * shared schema; only ldap.providerUrl is set here.
	 */
	private static ExternalSchemaImpl schemaAtTheDirectory() {
		ExternalSchemaImpl schema = new ExternalSchemaImpl();
		// localhost resolves to the loopback address the listener is bound to.
		schema.p.setProperty("ldap.providerUrl", "ldap://localhost:" + directory.getListenPort());
		return schema;
	}

	@AfterAll
	static void stopDirectory() {
		// The true flag also closes any client connections that are still open.
		directory.shutDown(true);
	}

	/**
	 * Compares names without regard to order and collapses duplicates; List.of throws if any name
	 * is null.
	 */
	private static Set<String> sorted(String[] names) {
		return new TreeSet<>(List.of(names));
	}

	@Test
	void getAllUsersMapsAttributesOptionsAndDefaults() {
		List<Map<String, Object>> users = schema.getAllUsers();

		// Collected into a set, so a fourth user or a user missing its userName would fail the
		// check.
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
	void selectUsersOfRoleReadsItsMembers() throws Exception {
		// An unknown role must give an empty array, not null.
		assertEquals(Set.of("asmith", "jdoe"), sorted(schema.selectUsersOfRole("sales", "Default")));
		assertArrayEquals(new String[0], schema.selectUsersOfRole("nobody", "Default"));

		// every connection that the lookups opened is closed again
		for (int i = 0; i < 50 && openConnections.get() > 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(0, openConnections.get());
	}

	@Test
	void selectRolesOfUserFindsTheRolesNamingIt() {
		assertEquals(Set.of("hr", "sales"), sorted(schema.selectRolesOfUser("jdoe", "Default")));
		assertArrayEquals(new String[0], schema.selectRolesOfUser("nobody", "Default"));
	}

	@Test
	void authenticateBindsAsTheUser() {
		// The second call also passes true and a department, and must still accept the right
		// password.
		assertTrue(schema.authenticate("jdoe", "jdoe-secret", null, false, null, null));
		assertTrue(schema.authenticate("jdoe", "jdoe-secret", null, true, null, "Default"));
		assertFalse(schema.authenticate("jdoe", "wrong", null, false, null, null));
		// An empty password must be refused, because an LDAP simple bind with an empty password
		// counts as an unauthenticated bind and succeeds.
		assertFalse(schema.authenticate("jdoe", "", null, false, null, null));
	}

	@Test
	void authenticateBindsWithTheConfiguredUserIdAttribute() throws Exception {
		// Uses its own instance, so setting userUid to cn does not change how the shared schema
		// binds.
		ExternalSchemaImpl byCn = schemaAtTheDirectory();
		byCn.p.setProperty("userUid", "cn");
		// The added entry is named by cn and has no uid, so the bind succeeds only if the user id
		// attribute is taken from userUid.
		directory.add("dn: cn=Carl Jones,ou=users,dc=example,dc=com", "objectClass: inetOrgPerson", "cn: Carl Jones",
				"sn: Jones", "userPassword: carl-secret");
		try {
			assertTrue(byCn.authenticate("Carl Jones", "carl-secret", null, false, null, null));
		} finally {
			// Deleted even on failure, so getAllUsers in other tests still sees exactly three
			// users.
			directory.delete("cn=Carl Jones,ou=users,dc=example,dc=com");
		}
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
		// Loads the bundled property file through the class loader; if the resource were missing,
		// getResourceAsStream would return null and load would throw.
		p.load(ExternalSchemaImpl.class.getClassLoader().getResourceAsStream("ldapProperties.properties"));
		p.setProperty("department", "departmentNumber");
		p.setProperty("role.department", "ou");
		try {
			// setUserProperties is static and rebuilds the shared mapping tables, so the finally
			// block puts back the shared schema's properties for the tests that follow.
			ExternalSchemaImpl.setUserProperties(p);
			assertEquals("departmentNumber", ExternalSchemaImpl.LDAP_USERS_MAPPED_ATTR.get("department"));
			// Users read department from the department key and roles from role.department, so the
			// two can map to different attributes.
			assertEquals("ou", ExternalSchemaImpl.LDAP_ROLES_MAPPED_ATTR.get("department"));
		} finally {
			ExternalSchemaImpl.setUserProperties(schema.p);
		}
	}
}
