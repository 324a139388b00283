package com.calmelix.external.example;

import com.calmelix.external.auth.ExternalSchema;
import com.calmelix.external.sso.SSOSecurity;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;

/**
 * Example host: a stand-in for the reporting server that loads these plug-ins. It creates the plug-in named on
 * its command line, as the server does, and then runs one command of an ExternalSchema, or serves an
 * SSOSecurity over HTTP.
 * <p>
 * Usage: {@code Host CLASS COMMAND [ARGS]} for an ExternalSchema, {@code Host CLASS PORT} for an SSOSecurity.
 */
public class Host {

    public static void main(String[] args) throws Exception {
        Object plugin = Class.forName(args[0]).getDeclaredConstructor().newInstance();
        if (plugin instanceof SSOSecurity) {
            Server server = serve((SSOSecurity) plugin, Integer.parseInt(args[1]));
            System.out.println("Serving " + args[0] + " at " + server.getURI());
            server.join();
        } else {
            run((ExternalSchema) plugin, Arrays.copyOfRange(args, 1, args.length), System.out);
        }
    }

    /**
     * Runs one command of an ExternalSchema and prints its result, one user, role or name a line.
     *
     * @param args the command and its arguments; the department is Default when none is given
     */
    public static void run(ExternalSchema schema, String[] args, PrintStream out) {
        String command = args[0];
        String department = args.length > 2 ? args[2] : "Default";
        switch (command) {
            case "users":
                print(schema.getAllUsers(), out);
                break;
            case "roles":
                print(schema.getAllRoles(), out);
                break;
            case "usersOfRole":
                print(schema.selectUsersOfRole(args[1], department), out);
                break;
            case "rolesOfUser":
                print(schema.selectRolesOfUser(args[1], department), out);
                break;
            case "authenticate":
                out.println(schema.authenticate(args[1], args[2], null, false, null, null));
                break;
            case "usersUpdatableOptions":
                out.println(schema.usersUpdatableOptions());
                break;
            case "rolesUpdatableOptions":
                out.println(schema.rolesUpdatableOptions());
                break;
            default:
                throw new IllegalArgumentException("Unknown command: " + command);
        }
    }

    /**
     * Starts an HTTP server that hands each request and its response to the plug-in, and writes the map it
     * returns back as JSON, or answers 401 where it returns null.
     *
     * @param port the port to listen on; 0 takes a free one
     * @return the started server
     */
    public static Server serve(SSOSecurity sso, int port) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                Map<String, Object> result = sso.authenticate(request, response, request.getRequestURI());
                if (result == null) {
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                    return;
                }
                response.setContentType("application/json");
                response.getWriter().write(new JSONObject(result).toString());
            }
        }), "/*");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    private static void print(List<?> rows, PrintStream out) {
        print(rows == null ? null : rows.toArray(), out);
    }

    private static void print(Object[] rows, PrintStream out) {
        if (rows == null) {
            out.println("null");
            return;
        }
        for (Object row : rows) {
            out.println(row);
        }
    }
}
