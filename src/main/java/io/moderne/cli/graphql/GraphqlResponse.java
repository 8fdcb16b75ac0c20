package io.moderne.cli.graphql;

import java.util.List;

import org.openrewrite.internal.lang.Nullable;

/**
 * A GraphQL response body, {"data": ..., "errors": [{"message": ...}]}, as Unirest's default
 * mapper reads it.
 */
public class GraphqlResponse<T> {
    /**
     * Either field may be absent from the body and then stays null; a body can carry both data and
     * errors.
     */
    @Nullable
    private T data;
    @Nullable
    private List<Error> errors;

    @Nullable
    public T getData() {
        return data;
    }

    @Nullable
    public List<Error> getErrors() {
        return errors;
    }

    public static class Error {
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
