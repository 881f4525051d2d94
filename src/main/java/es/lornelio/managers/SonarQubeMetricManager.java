/*
 * Fetches the server's full metric catalogue and indexes it by metric key. The first search call
 * returns one page; when the reported total exceeds the page size, the remaining pages are
 * requested with the same request object and appended to the first response's list before the map
 * is built. The static helper wraps a given client in a throwaway manager. HTTP errors become
 * SonarQubeException through ExceptionUtils, and any other failure is wrapped with its message.
 */
package es.lornelio.managers;

import com.google.gson.Gson;

import es.lornelio.api.Metric;
import es.lornelio.api.MetricResponse;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.metrics.SearchRequest;

/**
 * The type Sonar qube metric manager.
 */
public class SonarQubeMetricManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeMetricManager.class);

    /**
     * Supplies both the server base URL and the authentication for every search call this manager
     * makes.
     */
    private final WsClient wsClient;

    /**
     * Instantiates a new Sonar qube metric manager.
     *
     * @param wsClient the ws client
     */
    public SonarQubeMetricManager(final WsClient wsClient) {
        this.wsClient = wsClient;
    }

    /**
     * Instantiates a new Sonar qube metric manager.
     *
     * @param serverUrl  the server url
     * @param serverAuth the server authentication (usually token)
     */
    public SonarQubeMetricManager(final String serverUrl, final String serverAuth) {
        this.wsClient = WsClientFactories.getDefault()
                .newClient(HttpConnector.newBuilder().url(serverUrl).token(serverAuth).build());
    }

    /**
     * Gets metrics.
     *
     * @param wsClient the ws client
     * @return the metrics
     * @throws SonarQubeException the sonar qube exception
     */
    protected static Map<String, Metric> getMetrics(final WsClient wsClient) throws SonarQubeException {
        return new SonarQubeMetricManager(wsClient).getMetrics();
    }

    /**
     * Gets metrics.
     *
     * @return the metrics
     */
    public Map<String, Metric> getMetrics() throws SonarQubeException {

        // Keyed by metric key; if two metrics share a key, the one added later replaces the
        // earlier.
        final Map<String, Metric> metrics = new HashMap<>();
        final String errorMessage = "Error getting metrics";

        try {
            LOGGER.debug("Getting metrics...");

            final SearchRequest request = new SearchRequest();
            // No page or page size is set, so the server's default first page and default page
            // size apply.
            final String responseString = wsClient.metrics().search(request);

            final MetricResponse metricResponse = new Gson().fromJson(responseString, MetricResponse.class);

            if (metricResponse.getTotal() > metricResponse.getPs()) {
                LOGGER.debug("More than one page metrics found, getting all rest metrics...");

                // For a total of 250 and page size 100, floor(2.5) + 1 gives 3, so pages 2 and 3
                // are fetched below.
                final int numberPages = (int) Math.floor((double) metricResponse.getTotal() / metricResponse.getPs()) + 1;

                for (int index = 2; index <= numberPages; index++) {
                    // The same request is reused with only its page number changed, so every page
                    // keeps the default page size.
                    request.setP("" + index);
                    final String newMetricsResponseString = wsClient.metrics().search(request);
                    final MetricResponse newResponse = new Gson().fromJson(newMetricsResponseString, MetricResponse.class);
                    metricResponse.getMetrics().addAll(newResponse.getMetrics());
                }
            }

            LOGGER.debug("Total metrics founds: {}", metricResponse.getTotal());
            metricResponse.getMetrics().forEach(metric -> metrics.put(metric.getKey(), metric));
            return metrics;
        } catch (HttpException e) {
            LOGGER.debug(errorMessage);
            // Logged only at debug level before rethrowing; the caller receives the translated
            // exception.
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.debug(errorMessage);
            throw new SonarQubeException(String.format("%s, error -> %s", errorMessage, e.getMessage()), e);
        }
    }
}
