package io.moderne.cli;

import java.util.List;

/**
 * A failure to report to the user: the message, then detail lines such as hints on how to fix or
 * reproduce it.
 */
public class CommandException extends RuntimeException {
    private final List<String> details;

    public CommandException(String message, String... details) {
        super(message);
        // List.of copies the varargs into an unmodifiable list and throws if any detail is null.
        this.details = List.of(details);
    }

    public List<String> getDetails() {
        return details;
    }
}
