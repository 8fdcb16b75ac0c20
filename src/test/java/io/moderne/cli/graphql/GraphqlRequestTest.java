/*
 * Runs GraphqlRequest against the stub API server, which is started once for the class on a free
 * local port and accepts the token secret. Successful calls are read as maps, through a row mapper
 * and onto records. Each failure must surface as CommandException: a rejected token, GraphQL
 * errors in the body, and an HTTP error status, whose details carry an explorer link and a curl
 * command.
 */
package io.moderne.cli.graphql;

import com.sun.net.httpserver.HttpServer;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.Tenant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;

import kong.unirest.Unirest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.ApiServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GraphqlRequestTest {
    static final String BY_ORIGIN = "query($origin: String) {\n    repositories(origin: $origin) { origin path branch }\n}";
    static HttpServer server;
    static String api;
    static Tenant tenant;

    record Repository(String origin, String path, String branch) {
    }

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port, which is read back from the bound address to
        // build the API URL.
        server = ApiServer.start(0, "secret");
        api = "http://127.0.0.1:" + server.getAddress().getPort();
        // The app host differs from the API host so the failure details can show each one in its
        // place.
        tenant = new Tenant("http://app.test/", api, "secret", false);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void responseValuesWithVariablesAndAuthEmail() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The stub server runs in this JVM and logs each request to System.out, so capturing
        // stdout shows the auth-email header it received; the finally block restores stdout even
        // if the call throws.
        System.setOut(new PrintStream(log, true));
        List<Map<String, String>> rows;
        try {
            rows = new GraphqlRequest(BY_ORIGIN, "{\"origin\": \"gitlab.com\"}", tenant, "me@test").responseValues();
        } finally {
            System.setOut(stdout);
        }
        assertEquals(List.of(Map.of("origin", "gitlab.com", "path", "acme/tools", "branch", "main")), rows);
        assertTrue(log.toString().contains("POST /graphql auth-email: me@test"));

        List<String> paths = new GraphqlRequest("{ repositories(branch: \"main\") { path } }", "", tenant)
                .responseValues((Map<String, String> row) -> row.get("path"));
        assertEquals(List.of("acme/widgets", "acme/tools"), paths);
    }

    @Test
    void skipSslTenantTurnsVerificationOffAfterAnEarlierRequest() {
        // This first request builds Unirest's client with verification on, so the skipping tenant
        // must reset it before its own call.
        new GraphqlRequest(BY_ORIGIN, "", tenant).response();
        Tenant skipping = new Tenant(tenant.getHost(), api, "secret", true);
        assertEquals(3, new GraphqlRequest(BY_ORIGIN, "", skipping).<List<?>>response().size());
        // Unirest's config is global, so verification stays off for later tests; the stub speaks
        // plain HTTP, so they are unaffected.
        assertFalse(Unirest.config().isVerifySsl());
    }

    @Test
    void responseAsMapsRowsOntoRecords() {
        Repository[] repositories = new GraphqlRequest(BY_ORIGIN, "{\"origin\": \"gitlab.com\"}", tenant)
                .responseAs(Repository[].class);
        assertArrayEquals(new Repository[]{new Repository("gitlab.com", "acme/tools", "main")}, repositories);
    }

    @Test
    void failuresBecomeCommandExceptions() {
        // A token other than secret gets a 401 from the stub, which must become this message plus
        // a hint naming the config command.
        CommandException invalid = assertThrows(CommandException.class,
                () -> new GraphqlRequest(BY_ORIGIN, "", new Tenant(tenant.getHost(), api, "wrong", false)).response());
        assertEquals("Invalid API Token", invalid.getMessage());
        assertTrue(invalid.getDetails().get(0).contains("mod config moderne"));

        CommandException errors = assertThrows(CommandException.class,
                () -> new GraphqlRequest("{ repositories { nope none } }", "", tenant).response());
        assertTrue(errors.getMessage().startsWith("Received GraphQL errors on response while calling " + api + "/graphql.\n - "));
        // Both unknown fields give an error, so the header line plus one " - " line per error
        // makes three lines.
        assertEquals(3, errors.getMessage().lines().count());
    }

    @Test
    void failedStatusNamesTheExplorerLinkAndCurlLine() {
        // The stub answers only POST /graphql, so this endpoint gets a 404; the parameter a=1 must
        // appear in both the explorer link and the curl target.
        GraphqlRequest request = new GraphqlRequest(BY_ORIGIN, "", tenant).setEndpoint("nothing", Map.of("a", 1));
        CommandException failed = assertThrows(CommandException.class, request::response);
        assertEquals("Received a HTTP 404 response while calling " + api + "/nothing.", failed.getMessage());
        assertTrue(failed.getDetails().get(0).contains("http://app.test/graphql?query="));
        assertTrue(failed.getDetails().get(0).contains("&url=" + api + "/nothing?a=1"));
        assertTrue(failed.getDetails().get(1).contains("-X POST -d '{  \"query\": \"query($origin: String) { repositories"));
        assertTrue(failed.getDetails().get(1).contains("}\"}' " + api + "/nothing?a=1"));
    }
}
