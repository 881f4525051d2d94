/*
 * Translates security category keys into display names through a fixed table built once when the
 * class loads. Any key not in the table falls back to the "others" entry.
 */
package es.lornelio.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The readable names of SonarQube's security categories.
 */
public final class SonarQubeHotspotCategory {

    /**
     * Serves both as a table key and as the fallback lookup, so the entry stored under it must
     * stay in the table.
     */
    private static final String OTHERS = "others";
    /**
     * Only the static block writes this map, so after class initialisation it is only ever read.
     */
    private static final Map<String, String> CATEGORIES = new HashMap<>();

    static {
        CATEGORIES.put("buffer-overflow", "Buffer Overflow");
        CATEGORIES.put("sql-injection", "SQL Injection");
        CATEGORIES.put("rce", "Code Injection (RCE)");
        CATEGORIES.put("object-injection", "Object Injection");
        CATEGORIES.put("command-injection", "Command Injection");
        CATEGORIES.put("path-traversal-injection", "Path Traversal Injection");
        CATEGORIES.put("ldap-injection", "LDAP Injection");
        CATEGORIES.put("xpath-injection", "XPath Injection");
        CATEGORIES.put("log-injection", "Log Injection");
        CATEGORIES.put("xxe", "XML External Entity (XXE)");
        CATEGORIES.put("xss", "Cross-Site Scripting (XSS)");
        CATEGORIES.put("dos", "Denial of Service (DoS)");
        CATEGORIES.put("ssrf", "Server-Side Request Forgery (SSRF)");
        CATEGORIES.put("csrf", "Cross-Site Request Forgery (CSRF)");
        CATEGORIES.put("http-response-splitting", "HTTP Response Splitting");
        CATEGORIES.put("open-redirect", "Open Redirect");
        CATEGORIES.put("weak-cryptography", "Weak Cryptography");
        CATEGORIES.put("auth", "Authentication");
        CATEGORIES.put("insecure-conf", "Insecure Configuration");
        CATEGORIES.put("file-manipulation", "File Manipulation");
        CATEGORIES.put("encrypt-data", "Encryption of Sensitive Data");
        CATEGORIES.put("traceability", "Traceability");
        CATEGORIES.put("permission", "Permission");
        CATEGORIES.put(OTHERS, "Others");
    }

    private SonarQubeHotspotCategory() {
    }

    /**
     * Gets the readable name of a security category.
     *
     * @param securityCategoryKey the category key, as api/hotspots/search gives it
     * @return its name; an unknown key gives the name of "others"
     */
    public static String getHotspotCategory(final String securityCategoryKey) {
        // Lookup is exact and case sensitive. "sql-injection" gives "SQL Injection", while
        // "SQL-Injection", an unknown key or null gives "Others", because HashMap accepts a null
        // lookup.
        return CATEGORIES.getOrDefault(securityCategoryKey, CATEGORIES.get(OTHERS));
    }
}
