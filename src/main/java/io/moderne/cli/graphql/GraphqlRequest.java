/*
 * Sends one GraphQL query as a JSON POST to a tenant's API host and unwraps the result. response()
 * builds the request with the tenant's bearer token, an optional auth-email header, and the
 * endpoint and query parameters from setEndpoint. It turns HTTP failures and GraphQL errors into
 * CommandExceptions through fatalException and returns the value of the first data entry.
 * responseValues casts that value to a list of maps and can map each one, while responseAs
 * converts it into a class through the shared Jackson mapper. Every call to these methods issues a
 * new request, so setEndpoint must come before them to take effect.
 */
package io.moderne.cli.graphql;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.moderne.cli.CommandException;
import io.moderne.cli.ModerneColors;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.utils.HttpUtils;

import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kong.unirest.GenericType;
import kong.unirest.HttpResponse;
import kong.unirest.RequestBodyEntity;
import kong.unirest.Unirest;

import org.fusesource.jansi.Ansi;
import org.intellij.lang.annotations.Language;
import org.openrewrite.internal.lang.Nullable;

public class GraphqlRequest {
    /**
     * Shared by every instance and configured once: properties-based constructors,
     * case-insensitive names, java.time and parameter-name support, with unknown properties
     * ignored so extra response fields don't fail conversion.
     */
    private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
            .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES)
            .build()
            .registerModules(
                    new JavaTimeModule(),
                    new ParameterNamesModule()
            )
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    private final @Language("graphql") String query;
    private final String variables;
    private final Tenant tenant;
    @Nullable
    private final String authEmail;
    /**
     * These defaults hold unless setEndpoint is called, and fatalException reads them too.
     */
    private String endpoint = "/graphql";
    private Map<String, Object> queryParams = Collections.emptyMap();

    public GraphqlRequest(@Language("graphql") String query, String variables, Tenant tenant) {
        this(query, variables, tenant, null);
    }

    public GraphqlRequest(@Language("graphql") String query, String variables, Tenant tenant, @Nullable String authEmail) {
        this.query = query;
        this.variables = variables;
        this.tenant = tenant;
        this.authEmail = authEmail;
    }

    public <U, R> List<R> responseValues(
            Function<Map<String, U>, R> map) {
        // Each element of the returned list is passed to map in order, and the results are
        // collected into a new list.
        return this.<U>responseValues().stream().map(map).collect(Collectors.toList());
    }

    /**
     * The top-level value must be a JSON array, while element types are only checked when used,
     * and a null response gives null.
     */
    public <R> List<Map<String, R>> responseValues() {
        //noinspection unchecked
        return (List<Map<String, R>>) response();
    }

    public GraphqlRequest setEndpoint(
            String endpoint,
            Map<String, Object> queryParams
    ) {
        // A relative endpoint gets a leading slash, for example "graphql" becomes "/graphql".
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }
        this.endpoint = endpoint;
        this.queryParams = queryParams;
        return this;
    }

    @Nullable
    public <R> R response() {
        // Applies the tenant's SSL-skip setting before any request goes out.
        HttpUtils.maybeSkipSsl(tenant.isSkipSsl());
        String url = HttpUtils.urlWithPath(tenant.getApiHost(), endpoint);
        RequestBodyEntity request = Unirest
                .post(url)
                .queryString(queryParams)
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + tenant.getApiToken())
                .body(graphqlPostBody(query, variables));
        // The header is sent only when the four-argument constructor got a non-null email.
        if (authEmail != null) {
            request = request.header("x-moderne-authemail", authEmail);
        }
        HttpResponse<GraphqlResponse<Map<String, Object>>> response = request
                .asObject(new GenericType<GraphqlResponse<Map<String, Object>>>() {
        });
        if (!response.isSuccess()) {
            // An HTTP 401 gets its own message pointing to token configuration, and every other
            // non-success status uses the generic fatal message.
            if (response.getStatus() == 401) {
                throw new CommandException("Invalid API Token", Ansi.ansi().a("Check your API Token with ").bold().a("mod config moderne").boldOff().toString());
            }
            throw fatalException(String.format("Received a HTTP %d response while calling %s.", response.getStatus(), url));
        }
        @Nullable
        GraphqlResponse<Map<String, Object>> responseBody = response.getBody();
        // An empty body is not an error and yields null.
        if (responseBody == null) {
            return null;
        }
        // All GraphQL error messages go into one exception, one " - message" line each, even when
        // data was also returned.
        if (responseBody.getErrors() != null && !responseBody.getErrors().isEmpty()) {
            String errors = responseBody.getErrors().stream()
                    .map(GraphqlResponse.Error::getMessage)
                    .map(msg -> String.format(" - %s", msg))
                    .collect(Collectors.joining("\n"));
            throw fatalException(String.format("Received GraphQL errors on response while calling %s.\n%s", url, errors));
        }
        // The result is the first value in data's iteration order, for example {repositories:
        // [...]} yields that list.
        Map<String, Object> data = responseBody.getData();
        if (data == null) {
            return null;
        }
        //noinspection unchecked
        return (R) data.values().iterator().next();
    }

    public CommandException fatalException(String message) {
        // Rebuilds the failing URL on the API host that response() called, appending query
        // parameters unescaped. For example endpoint "/x" with {a=1} gives "/x?a=1".
        String path = endpoint;
        if (!queryParams.isEmpty()) {
            StringJoiner joiner = new StringJoiner("&", "?", "");
            for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
                joiner.add(entry.getKey() + "=" + entry.getValue());
            }
            path = path + joiner.toString();
        }
        String url = HttpUtils.urlWithPath(tenant.getApiHost(), path);
        // The explorer link points at the tenant's web host instead of the API host. The query and
        // the variables are each quoted, escaped and Base64-encoded, and the rebuilt API url is
        // appended. The curl hint reuses the exact post body.
        return new CommandException(message,
                "Run in the API Explorer:\n" +
                    ModerneColors.Grey.highlight(
                        HttpUtils.urlWithPath(tenant.getHost(), "/graphql") +
                        "?query=" + new String(Base64.getEncoder().encode(("\"" + query.replace("\"", "\\\"").replace("\n", "\\n") + "\"").getBytes())) +
                        "&variables=" + new String(Base64.getEncoder().encode(("\"" + variables.replace("\"", "\\\"") + "\"").getBytes())) +
                        "&url=" + url
                    ),
                "Reproduce the GraphQL request with curl:\n" +
                    ModerneColors.Grey.highlight(String.format("curl -H 'Authorization: Bearer %s' -H 'Content-Type: application/json' -X POST -d '%s' %s",
                            tenant.getApiToken(),
                            graphqlPostBody(query, variables),
                            url)));
    }

    private static String graphqlPostBody(@Language("graphql") String query, String variables) {
        // Each newline and the whitespace after it collapse to one space, and double quotes are
        // escaped, so "query {\n  a\n}" becomes "query { a }". The variables are inserted as raw
        // JSON and left out when they are an empty string.
        String encodedQuery = query.replaceAll("\\n\\s*", " ").replace("\"", "\\\"");
        return String
                .format("{  \"query\": \"%s\"" + (variables.isEmpty() ? "" : ", \"variables\": %s") + "}",
                        encodedQuery,
                        variables);
    }

    /**
     * A null response gives null, and any other value, usually nested maps and lists, is bound to
     * type by OBJECT_MAPPER.
     */
    public <T> T responseAs(Class<T> type) {
        Object response = response();
        if (response == null) {
            return null;
        }
        return OBJECT_MAPPER.convertValue(response, type);
    }
}
