package example;

import io.moderne.cli.CommandException;
import io.moderne.cli.config.Tenant;
import io.moderne.cli.graphql.GraphqlRequest;

import kong.unirest.Unirest;

/** Arguments: the API host, the API token, a query, then optionally its variables and an auth email. */
public class GraphqlExample {
    public static void main(String[] args) {
        // The API host doubles as the web app host, and certificate checks stay on.
        Tenant tenant = new Tenant(args[0], args[0], args[1], false);
        // With only three arguments, the variables are "" as in the tests and the auth email is
        // null.
        GraphqlRequest request = new GraphqlRequest(args[2], args.length > 3 ? args[3] : "", tenant,
                args.length > 4 ? args[4] : null);
        try {
            request.responseValues().forEach(System.out::println);
        } catch (CommandException e) {
            System.out.println(e.getMessage());
            e.getDetails().forEach(System.out::println);
        } finally {
            // This runs on every path, so the shared Unirest client is closed even after a
            // failure.
            Unirest.shutDown();
        }
    }
}
