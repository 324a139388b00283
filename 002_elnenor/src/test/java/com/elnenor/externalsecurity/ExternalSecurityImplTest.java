/*
 * Runs the same expectations against the CSV and the database ExternalSchema, so both backends
 * must hold the same three users, three roles and memberships. Each parameterized test receives a
 * fresh instance of each implementation from schemas. Further tests run the main methods, and the
 * Host command line that loads a schema by class name, with System.out swapped for a buffer, then
 * inspect the printed lines.
 */
package com.elnenor.externalsecurity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calmelix.external.auth.ExternalSchema;
import com.calmelix.external.example.Host;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * Runs the CSV and the database schema against the module's files/ folder, where surefire points
 * externalsecurity.basePath, and the PostgreSQL database loaded from files/external_security.sql.
 */
class ExternalSecurityImplTest {

    /**
     * Supplies new instances for each test that names this source; both stores must hold identical
     * data for the shared assertions to pass.
     */
    static Stream<ExternalSchema> schemas() {
        return Stream.of(new ExternalSecurityCSVImpl(), new ExternalSecurityDBImpl());
    }

    /**
     * Gathers one key from every row into a set, so order and duplicates are ignored; a row
     * without the key adds null.
     */
    private static Set<Object> column(List<Map<String, Object>> rows, String key) {
        return rows.stream().map(row -> row.get(key)).collect(Collectors.toSet());
    }

    /** Runs a main method and returns what it printed, a line an element. */
    private static List<String> printedBy(Main main) throws Exception {
        // Kept so that output can be restored even when main throws; otherwise later tests would
        // print into a dead buffer.
        PrintStream stdout = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            main.run(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // The \R pattern splits on any line break, and split drops trailing empty strings;
        // "a\nb\n" gives ["a", "b"], while no output gives one empty string.
        return Arrays.asList(buffer.toString().split("\\R"));
    }

    /**
     * Lets main methods that throw checked exceptions be passed as method references or lambdas.
     */
    private interface Main {
        void run(String[] args) throws Exception;
    }

    @ParameterizedTest
    @MethodSource("schemas")
    void listsUsersAndRoles(ExternalSchema schema) {
        List<Map<String, Object>> users = schema.getAllUsers();
        assertEquals(Set.of("jdoe", "asmith", "bwong"), column(users, "userName"));
        assertEquals(Set.of("jdoe@mail.example", "asmith@mail.example", "bwong@mail.example"), column(users, "email"));
        // Between them, the three users must carry both option values.
        assertEquals(Set.of("0", "1"), column(users, "adminOption"));

        List<Map<String, Object>> roles = schema.getAllRoles();
        assertEquals(Set.of("hr", "sales", "admin"), column(roles, "name"));
        assertEquals(Set.of("Human resources", "Sales team", "Administrators"), column(roles, "description"));
    }

    @ParameterizedTest
    @MethodSource("schemas")
    void selectsUsersOfARoleAndRolesOfAUser(ExternalSchema schema) {
        // Set.of throws on duplicate elements, so a name returned twice fails the test rather than
        // being merged.
        assertEquals(Set.of("jdoe", "asmith"), Set.of(schema.selectUsersOfRole("sales", "Default")));
        assertEquals(Set.of("hr", "sales"), Set.of(schema.selectRolesOfUser("jdoe", "Default")));
        // Unknown names must give empty arrays, not null.
        assertEquals(0, schema.selectUsersOfRole("nobody", "Default").length);
        assertEquals(0, schema.selectRolesOfUser("nobody", "Default").length);
    }

    @ParameterizedTest
    @MethodSource("schemas")
    void authenticatesAgainstTheStoredPassword(ExternalSchema schema) {
        assertTrue(schema.authenticate("jdoe", "jdoe-secret", null, false, null, null));
        // A password that belongs to another user must not match.
        assertFalse(schema.authenticate("jdoe", "asmith-secret", null, false, null, null));
        assertFalse(schema.authenticate("nobody", "jdoe-secret", null, false, null, null));
    }

    @Test
    void hostLoadsTheSchemaByNameAndRunsACommand() throws Exception {
        // Host.main creates the class by its no-argument constructor, sees it is not an
        // SSOSecurity, and runs usersOfRole with department Default, printing one name a line.
        List<String> printed = printedBy(args -> Host.main(new String[] {ExternalSecurityCSVImpl.class.getName(), "usersOfRole", "sales"}));

        // Unlike the parameterized test, this one fixes the order: jdoe first, then asmith.
        assertEquals(List.of("jdoe", "asmith"), printed);
    }

    @Test
    void csvMainPrintsUsersAndRoles() throws Exception {
        List<String> printed = printedBy(ExternalSecurityCSVImpl::main);

        // Each row is printed as its map's toString after a label, so exactly three lines per list
        // start with the brace.
        assertEquals(3, printed.stream().filter(line -> line.startsWith("Users:{")).count());
        assertEquals(3, printed.stream().filter(line -> line.startsWith("Roles:{")).count());
        // Only one user line may name jdoe.
        assertEquals(1, printed.stream().filter(line -> line.startsWith("Users:") && line.contains("userName=jdoe")).count());
    }

    @Test
    void dbMainPrintsUsersRolesAndTheCountsOfTheMapping() throws Exception {
        List<String> printed = printedBy(ExternalSecurityDBImpl::main);

        assertEquals(3, printed.stream().filter(line -> line.startsWith("Users:{")).count());
        assertEquals(3, printed.stream().filter(line -> line.startsWith("Roles:{")).count());
        // users of hr, then roles of jdoe
        assertEquals(List.of("1", "2"), printed.subList(printed.size() - 2, printed.size()));
    }
}
