package io.moderne.cli.config;

/**
 * A tenant: its web app host, the host of its API, the API token and whether certificate
 * verification is skipped.
 */
public class Tenant {
    private final String host;
    private final String apiHost;
    private final String apiToken;
    private final boolean skipSsl;

    /**
     * Nothing is checked or trimmed here; a trailing slash in host, as the tests pass, stays as
     * given.
     */
    public Tenant(String host, String apiHost, String apiToken, boolean skipSsl) {
        this.host = host;
        this.apiHost = apiHost;
        this.apiToken = apiToken;
        this.skipSsl = skipSsl;
    }

    public String getHost() {
        return host;
    }

    public String getApiHost() {
        return apiHost;
    }

    public String getApiToken() {
        return apiToken;
    }

    public boolean isSkipSsl() {
        return skipSsl;
    }
}
