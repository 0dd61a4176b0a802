/*
 * Decides which pages the workspace browser trusts: only https on the workspace origin, port 443,
 * with no user info. Null or unparseable URLs are untrusted.
 */
package ai.docu.doitflow;

import okhttp3.HttpUrl;

final class GatewayClient {
    static final String ORIGIN = "https://workspace.example";

    private GatewayClient() {}

    static boolean isTrustedUrl(String url) {
        if (url == null || url.length() > 8192) return false;
        HttpUrl parsed = HttpUrl.parse(url);
        return parsed != null && "https".equals(parsed.scheme()) && "workspace.example".equals(parsed.host())
                && parsed.port() == 443 && parsed.username().isEmpty() && parsed.password().isEmpty();
    }
}
