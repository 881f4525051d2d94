package es.lornelio.managers;

import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;

/**
 * The type Sonar qube server manager.
 */
public class SonarQubeServerManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeServerManager.class);

    private final WsClient wsClient;

    /**
     * Instantiates a new Sonar qube server manager.
     *
     * @param wsClient the ws client
     */
    public SonarQubeServerManager(final WsClient wsClient) {
        this.wsClient = wsClient;
    }

    /**
     * Gets the server version (api/server/version), such as "9.9.0.65466".
     *
     * @param wsClient the ws client
     * @return the version
     * @throws SonarQubeException the sonar qube exception
     */
    public static String getSonarQubeVersion(final WsClient wsClient) throws SonarQubeException {
        // Throwaway instance, for callers that hold only a client.
        return new SonarQubeServerManager(wsClient).getSonarQubeVersion();
    }

    /**
     * Gets the server version (api/server/version), such as "9.9.0.65466".
     *
     * @return the version
     * @throws SonarQubeException the sonar qube exception
     */
    public String getSonarQubeVersion() throws SonarQubeException {
        try {
            LOGGER.debug("Getting SonarQube version...");
            // Trimmed so that a trailing newline or blanks in the response body don't reach
            // version comparisons or report text.
            return wsClient.server().version().trim();
        } catch (final HttpException e) {
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (final Exception e) {
            throw new SonarQubeException(String.format("Error getting SonarQube version, error -> %s", e.getMessage()), e);
        }
    }
}
