/*
 * Gives the tests the local server's URL, the sample project key and an API token read from a
 * file, and client combines the URL and the token into a web-service client.
 */
package es.lornelio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;

/**
 * The local SonarQube that scripts/sonarqube.sh starts, and the sample project it analysed.
 */
public final class LocalSonarQube {

    /**
     * A -Dsonarcloud.url system property overrides the default localhost address.
     */
    public static final String URL = System.getProperty("sonarcloud.url", "http://localhost:9000");
    public static final String PROJECT = "sample-project";

    private LocalSonarQube() {
    }

    public static String token() {
        try {
            // The file is read again on every call and trimmed, so a trailing newline never
            // becomes part of the token.
            return Files.readString(Paths.get("target/sonarqube/token")).trim();
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception, so callers need not declare
            // it, and the message names the script that starts the server.
            throw new IllegalStateException("Start the local SonarQube first: bash scripts/sonarqube.sh start", e);
        }
    }

    public static WsClient client() {
        return WsClientFactories.getDefault().newClient(HttpConnector.newBuilder().url(URL).token(token()).build());
    }
}
