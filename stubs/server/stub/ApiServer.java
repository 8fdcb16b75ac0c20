// Stand-in for the tenant's API server, compiled with the tests only: POST /graphql with the one
// token it is given, executed by graphql-java against stubs/server/schema.graphqls and data.json.
package stub;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import graphql.ExecutionInput;
import graphql.GraphQL;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class ApiServer {
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Arguments: the port and the API token. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, String token) throws IOException {
        GraphQL graphql = graphql(Path.of("stubs", "server"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String authEmail = exchange.getRequestHeaders().getFirst("x-moderne-authemail");
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + (authEmail == null ? "" : " auth-email: " + authEmail));
            int status = 200;
            byte[] body = new byte[0];
            if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/graphql")) {
                status = 404;
            } else if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else {
                Map<String, Object> request = JSON.readValue(exchange.getRequestBody(), new TypeReference<>() {});
                @SuppressWarnings("unchecked")
                Map<String, Object> variables = (Map<String, Object>) request.getOrDefault("variables", Map.of());
                ExecutionInput input = ExecutionInput.newExecutionInput((String) request.get("query"))
                        .variables(variables).build();
                body = JSON.writeValueAsBytes(graphql.execute(input).toSpecification());
                exchange.getResponseHeaders().add("Content-Type", "application/json");
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Each list in the data is a query field that returns the items equal to every argument given. */
    private static GraphQL graphql(Path dir) throws IOException {
        Map<String, List<Map<String, Object>>> data = JSON.readValue(dir.resolve("data.json").toFile(), new TypeReference<>() {});
        RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring().type("Query", query -> {
            data.forEach((field, items) -> query.dataFetcher(field, env -> items.stream()
                    .filter(item -> env.getArguments().entrySet().stream()
                            .allMatch(argument -> Objects.equals(argument.getValue(), item.get(argument.getKey()))))
                    .collect(Collectors.toList())));
            return query;
        }).build();
        return GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(
                new SchemaParser().parse(Files.readString(dir.resolve("schema.graphqls"))), wiring)).build();
    }
}
