package es.lornelio.managers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import es.lornelio.api.SonarQubeCustomRequestParam;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.client.GetRequest;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.WsResponse;

/**
 * The type Sonar qube custom request manager.
 */
public class SonarQubeCustomRequestManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeCustomRequestManager.class);

    private final WsClient wsClient;

    /**
     * Instantiates a new Sonar qube custom request manager.
     *
     * @param wsClient the ws client
     */
    public SonarQubeCustomRequestManager(final WsClient wsClient) {
        this.wsClient = wsClient;
    }

    /**
     * Instantiates a new Sonar qube custom request manager.
     *
     * @param serverUrl  the server url
     * @param serverAuth the server authentication (usually token)
     */
    public SonarQubeCustomRequestManager(final String serverUrl, final String serverAuth) {
        this.wsClient = WsClientFactories.getDefault()
                .newClient(HttpConnector.newBuilder().url(serverUrl).token(serverAuth).build());
    }

    /**
     * Static shortcuts build a new manager around the given client for each call.
     */
    protected static String callCustomGetMethod(final WsClient wsClient, final String api, final String apiMethod,
                                                final List<SonarQubeCustomRequestParam> params) {
        return new SonarQubeCustomRequestManager(wsClient).callCustomGetMethodWithStringResponse(api, apiMethod, params);
    }

    protected static JsonObject callCustomGetMethodWithJsonObjectResponse(final WsClient wsClient, final String api, final String apiMethod,
                                                                          final List<SonarQubeCustomRequestParam> params) {
        return new SonarQubeCustomRequestManager(wsClient).callCustomGetMethodWithJsonObjectResponse(api, apiMethod, params);
    }

    protected static <T> T callCustomGetMethodWithSpecificResponseType(final WsClient wsClient, final String api, final String apiMethod,
                                                                       final List<SonarQubeCustomRequestParam> params, final Class<T> responseClass) {
        return new SonarQubeCustomRequestManager(wsClient).callCustomGetMethodWithSpecificResponseType(api, apiMethod, params, responseClass);
    }

    /**
     * Call custom get method with string response
     *
     * @param api        the api
     * @param apiMethod  the api method
     * @param parameters the parameters
     * @return the string with JSON response
     */
    public String callCustomGetMethodWithStringResponse(final String api, final String apiMethod,
                                                        final List<SonarQubeCustomRequestParam> parameters) {
        try {
            LOGGER.debug("Calling custom get method for api service ({}) and method ({})", api, apiMethod);
            final StringBuilder requestUrl = new StringBuilder();
            final StringBuilder serverUrl = new StringBuilder(wsClient.wsConnector().baseUrl());
            final StringBuilder apiService = new StringBuilder(api);
            final StringBuilder method = new StringBuilder(apiMethod);

            if (serverUrl.toString().endsWith("/")) {
                serverUrl.setLength(serverUrl.length() - 1);
            }

            if (apiService.toString().startsWith("/")) {
                apiService.deleteCharAt(0);
            }

            if (method.toString().startsWith("/")) {
                method.deleteCharAt(0);
            }

            requestUrl.append(serverUrl).append("/api/").append(apiService).append("/").append(method);

            final GetRequest getRequest = new GetRequest(requestUrl.toString());
            // The parameters list must not be null. A repeated key is set again, and the later
            // value is the one that ends up in the request.
            parameters.forEach(param -> getRequest.setParam(param.getParamKey(), param.getParamValue()));

            // A non-2xx status throws here and is handled by the catch below, so HTTP errors never
            // reach callers of this method.
            try (WsResponse response = wsClient.wsConnector().call(getRequest).failIfNotSuccessful()) {
                final String responseString = response.content();

                if (responseString != null) {
                    LOGGER.debug("Calling custom get method successfully, returning result...");
                    return responseString;
                } else {
                    LOGGER.warn(
                            "Calling custom get method return null response... we return empty response...");
                }
            }
        } catch (final Exception e) {
            // The message goes to error level, while the stack trace goes only to debug output.
            LOGGER.error("Error calling custom get method for api service ({}) and method ({}). Reason -> {}", api, apiMethod,
                    e.getMessage());
            LOGGER.debug("Error calling custom get method for api service ({}) and method ({})", api, apiMethod, e);
        }
        // Every failure path ends here with an empty JSON object, so callers cannot tell an error
        // from an empty result.
        return "{}";
    }

    /**
     * Call custom get method with json object response
     *
     * @param api        the api
     * @param apiMethod  the api method
     * @param parameters the parameters
     * @return the JSON object response
     */
    public JsonObject callCustomGetMethodWithJsonObjectResponse(final String api, final String apiMethod,
                                                                final List<SonarQubeCustomRequestParam> parameters) {

        final Gson gson = new Gson();
        // On failure this parses "{}", which yields an empty object rather than null.
        return gson.fromJson(callCustomGetMethodWithStringResponse(api, apiMethod, parameters), JsonObject.class);
    }

    /**
     * Call custom get method with specific response type
     *
     * @param api            the api
     * @param apiMethod      the api method
     * @param parameters     the parameters
     * @param specificEntity the specific entity
     * @param <T>            the type parameter
     * @return the generic type object response
     */
    public <T> T callCustomGetMethodWithSpecificResponseType(final String api, final String apiMethod,
                                                             final List<SonarQubeCustomRequestParam> parameters, final Class<T> specificEntity) {

        final Gson gson = new Gson();
        // On failure the "{}" body becomes an instance with all fields at their defaults, not
        // null.
        return gson.fromJson(callCustomGetMethodWithStringResponse(api, apiMethod, parameters), specificEntity);
    }
}
