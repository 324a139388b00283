/*
 * Runs one set of checks against both the CSV and the database ExternalSchema, each built fresh
 * for every test by schemas, so the two stores must agree on users, roles, memberships and
 * passwords. Values are compared as sets, which ignores order.
 */
package com.elnenor.externalsecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmelix.external.auth.ExternalSchema;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Runs the CSV and the database schema against the module's files/ folder, where surefire points
 * externalsecurity.basePath, and the PostgreSQL database loaded from files/external_security.sql, whose mapping
 * columns are the quoted "userName" and "roleName".
 */
class ExternalSecurityImplTest {

	/**
	 * Both implementations must read identical data for the shared assertions to hold.
	 */
	static Stream<ExternalSchema> schemas() {
		return Stream.of(new ExternalSecurityCSVImpl(), new ExternalSecurityDBImpl());
	}

	/**
	 * Collects one key across all rows into a set; a row missing the key contributes null.
	 */
	private static Set<Object> column(List<Map<String, Object>> rows, String key) {
		return rows.stream().map(row -> row.get(key)).collect(Collectors.toSet());
	}

	@ParameterizedTest
	@MethodSource("schemas")
	void listsUsersAndRoles(ExternalSchema schema) {
		List<Map<String, Object>> users = schema.getAllUsers();
		assertEquals(Set.of("jdoe", "asmith", "bwong"), column(users, "userName"));
		assertEquals(Set.of("Doe", "Smith", "Wong"), column(users, "lastName"));
		assertEquals(Set.of("0", "1"), column(users, "adminOption"));

		List<Map<String, Object>> roles = schema.getAllRoles();
		assertEquals(Set.of("hr", "sales", "admin"), column(roles, "name"));
		// Each role row is expected to carry its own email address.
		assertEquals(Set.of("hr@mail.example", "sales@mail.example", "admin@mail.example"), column(roles, "email"));
	}

	@ParameterizedTest
	@MethodSource("schemas")
	void selectsUsersOfARoleAndRolesOfAUser(ExternalSchema schema) {
		// Set.of rejects duplicates, so a name returned twice fails the check.
		assertEquals(Set.of("jdoe", "asmith"), Set.of(schema.selectUsersOfRole("sales", "Default")));
		assertEquals(Set.of("hr", "sales"), Set.of(schema.selectRolesOfUser("jdoe", "Default")));
		// Unknown names must yield empty arrays, not null.
		assertEquals(0, schema.selectUsersOfRole("nobody", "Default").length);
		assertEquals(0, schema.selectRolesOfUser("nobody", "Default").length);
	}

	@ParameterizedTest
	@MethodSource("schemas")
	void authenticatesAgainstTheStoredPassword(ExternalSchema schema) {
		assertTrue(schema.authenticate("jdoe", "jdoe-secret", null, false, null, null));
		// Another user's password must not authenticate jdoe.
		assertFalse(schema.authenticate("jdoe", "asmith-secret", null, false, null, null));
		assertFalse(schema.authenticate("nobody", "jdoe-secret", null, false, null, null));
	}
}
