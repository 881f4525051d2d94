package es.lornelio.managers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Builds the browser URLs of a SonarQube or SonarCloud server.
 */
public final class SonarQubeURLManager {

    private static final String SONARCLOUD_URL = "https://sonarcloud.io";

    private SonarQubeURLManager() {
    }

    /**
     * True when the base URL is SonarCloud's.
     *
     * @param baseUrl the server base URL
     * @return true for SonarCloud
     */
    public static boolean isSonarCloud(final String baseUrl) {
        // A prefix match, so the base URL still counts with a trailing slash or a path. A null URL
        // is never SonarCloud.
        return baseUrl != null && baseUrl.startsWith(SONARCLOUD_URL);
    }

    /**
     * The browser URL of the open issues of a rule and severity in a project.
     *
     * @param baseUrl the server base URL
     * @param projectKey the project key
     * @param version the server version (every supported version takes the same URL)
     * @param rule the rule key
     * @param branch the branch, or empty for the main branch
     * @param severity the severity, or empty for every severity
     * @return the URL
     */
    public static String getIssuesUrlWithSeverity(final String baseUrl, final String projectKey, final String version,
                                                  final String rule, final String branch, final String severity) {
        // The trailing slash is trimmed first, so the path never starts with "//". The project key
        // is form-encoded.
        final StringBuilder url = new StringBuilder(trimSlash(baseUrl)).append("/project/issues?id=").append(encode(projectKey));
        appendFilters(url, rule, severity);
        // With no branch parameter, the browser shows the main branch.
        if (branch != null && !branch.isEmpty()) {
            url.append("&branch=").append(encode(branch));
        }
        return url.toString();
    }

    /**
     * The browser URL of the open issues of a rule and severity in several projects.
     *
     * @param baseUrl the server base URL
     * @param projectKeys the project keys
     * @param authors the authors to keep, or empty for every author
     * @param version the server version (every supported version takes the same URL)
     * @param rule the rule key
     * @param severity the severity, or empty for every severity
     * @return the URL
     */
    public static String getIssuesWithSeverityMultiProjectUrl(final String baseUrl, final List<String> projectKeys,
                                                              final List<String> authors, final String version,
                                                              final String rule, final String severity) {
        // The keys are joined before encoding, so each comma goes out as %2C. For example, a and b
        // give "projects=a%2Cb".
        final StringBuilder url = new StringBuilder(trimSlash(baseUrl)).append("/issues?projects=")
                .append(encode(String.join(",", projectKeys)));
        appendFilters(url, rule, severity);
        // authors must not be null; an empty list adds no author filter.
        if (!authors.isEmpty()) {
            url.append("&authors=").append(encode(String.join(",", authors)));
        }
        return url.toString();
    }

    private static void appendFilters(final StringBuilder url, final String rule, final String severity) {
        // Only unresolved issues are listed, whatever the rule and severity.
        url.append("&resolved=false&rules=").append(encode(rule));
        // A null or empty severity adds no filter, which shows every severity.
        if (severity != null && !severity.isEmpty()) {
            url.append("&severities=").append(severity);
        }
    }

    private static String trimSlash(final String baseUrl) {
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    private static String encode(final String value) {
        // Form encoding, so a space becomes '+'. A null value throws.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
