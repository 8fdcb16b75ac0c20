package io.moderne.cli.utils;

import kong.unirest.Unirest;

public class HttpUtils {
    public static String urlWithPath(String host, String path) {
        String base = host.endsWith("/") ? host.substring(0, host.length() - 1) : host;
        return base + (path.startsWith("/") ? path : "/" + path);
    }

    public static void maybeSkipSsl(boolean skipSsl) {
        // Unirest refuses a config change once its client is built, so a built client is closed
        // first; the next request builds it again.
        if (skipSsl && Unirest.config().isVerifySsl()) {
            Unirest.config().reset().verifySsl(false);
        }
    }
}
