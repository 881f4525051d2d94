package es.lornelio.managers;

import es.lornelio.api.SearchQualityProfileResponse;
import es.lornelio.api.SonarQubeCustomRequestParam;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.ParamsUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Qualityprofiles;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.qualityprofiles.SearchRequest;

/**
 * The type Sonar qube quality profile manager.
 */
public class SonarQubeQualityProfileManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeQualityProfileManager.class);

    private final WsClient wsClient;

    /**
     * Instantiates a new Sonar qube quality profile manager.
     *
     * @param wsClient the ws client
     */
    public SonarQubeQualityProfileManager(final WsClient wsClient) {
        this.wsClient = wsClient;
    }

    /**
     * Instantiates a new Sonar qube quality profile manager.
     *
     * @param serverUrl  the server url
     * @param serverAuth the server authentication (usually token)
     */
    public SonarQubeQualityProfileManager(final String serverUrl, final String serverAuth) {
        this.wsClient = WsClientFactories.getDefault()
                .newClient(HttpConnector.newBuilder().url(serverUrl).token(serverAuth).build());
    }

    /**
     * Get quality profile key from profile name
     *
     * @param wsClient         the wsclient
     * @param qualityProfile   the quality profile
     * @param language         the quality profile language
     * @param organizationName the organization name
     * @return the Quality profile key
     */
    protected static String getQualityProfileKey(final WsClient wsClient, final String qualityProfile, final String language,
                                                 final String organizationName) throws SonarQubeException {
        return new SonarQubeQualityProfileManager(wsClient).getQualityProfileKey(qualityProfile, language, organizationName);
    }

    /**
     * Get quality profile key from profile name
     *
     * @param wsClient       the wsclient
     * @param qualityProfile the quality profile
     * @param language       the quality profile language
     * @return the Quality profile key
     */
    protected static String getQualityProfileKey(final WsClient wsClient, final String qualityProfile, final String language)
            throws SonarQubeException {
        return new SonarQubeQualityProfileManager(wsClient).getQualityProfileKey(qualityProfile, language, "");
    }

    /**
     * Get quality profile key from profile name
     *
     * @param qualityProfile the quality profile
     * @param language       the quality profile language
     * @return the Quality profile key
     */
    public String getQualityProfileKey(final String qualityProfile, final String language)
            throws SonarQubeException {
        return getQualityProfileKey(qualityProfile, language, "");
    }

    /**
     * Get quality profile key from profile name
     *
     * @param qualityProfile   the quality profile
     * @param language         the quality profile language
     * @param organizationName the organization name
     * @return the Quality profile key
     */
    public String getQualityProfileKey(final String qualityProfile, final String language, final String organizationName)
            throws SonarQubeException {

        try {

            String qualityProfileKey = "";

            // It is necessary validate qualityProfile was provided
            if (!ParamsUtils.hasValue(qualityProfile)) {
                // A blank profile name returns an empty key without making any call.
                return qualityProfileKey;
            }

            LOGGER.debug("Contacting SonarQube to get qualityProfileKey from Quality profile name: {}", qualityProfile);

            String baseUrl = wsClient.wsConnector().baseUrl();
            // SonarCloud is queried through a raw GET with an organization parameter, using the
            // custom request manager instead of the typed client.
            if (SonarQubeURLManager.isSonarCloud(baseUrl)) {

                qualityProfileKey = processSonarCloudQualityProfile(qualityProfile, language, organizationName);

            } else {

                final SearchRequest request = new SearchRequest();
                request.setQualityProfile(qualityProfile);

                if (ParamsUtils.hasValue(language)) {
                    request.setLanguage(language);
                }

                final Qualityprofiles.SearchWsResponse response = wsClient.qualityprofiles().search(request);

                // A key is returned only when exactly one profile matches. No match, or several
                // matches such as one per language when no language was given, leaves the key
                // empty.
                if (response != null && response.getProfilesList().size() == 1) {
                    LOGGER.debug("Getting quality profile key");
                    qualityProfileKey = response.getProfiles(0).getKey();
                } else if (response != null && response.getProfilesList().size() > 1) {
                    LOGGER.debug(
                            "Error getting qualityProfileKey, obtained multiples Quality profiles, please configure language param ");
                }
            }
            return qualityProfileKey;
        } catch (final HttpException e) {
            LOGGER.debug(
                    String.format("Error getting qualityProfileKey from Quality profile name (%s) ", qualityProfile));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (final Exception e) {
            LOGGER.debug(
                    String.format("Error getting qualityProfileKey from Quality profile name (%s) ", qualityProfile));
            throw new SonarQubeException(String.format("Error getting qualityProfileKey, error -> %s", e.getMessage()));
        }
    }

    private String processSonarCloudQualityProfile(String qualityProfile, String language,
                                                   String organizationName) {
        String qualityProfileKey = "";
        List<SonarQubeCustomRequestParam> params = new ArrayList<>();

        SonarQubeCustomRequestParam param = new SonarQubeCustomRequestParam();
        param.setParamKey("qualityProfile");
        param.setParamValue(qualityProfile);
        params.add(param);
        // The organization parameter is always added, even when the name is empty.
        params.add(ParamsUtils.getOrganizationParam(organizationName));

        if (ParamsUtils.hasValue(language)) {
            param = new SonarQubeCustomRequestParam();
            param.setParamKey("language");
            param.setParamValue(language);
            params.add(param);
        }

        // Errors inside the custom request are swallowed and come back as an empty response, so
        // this path never produces an HttpException.
        SearchQualityProfileResponse response = SonarQubeCustomRequestManager
                .callCustomGetMethodWithSpecificResponseType(wsClient, "qualityprofiles", "search", params,
                        SearchQualityProfileResponse.class);

        // If the parsed response has no profiles list, the size check can fail with an exception.
        // That failure is wrapped by the caller's generic catch.
        if (response != null && response.getProfiles().size() == 1) {
            LOGGER.debug("Getting quality profile key");
            qualityProfileKey = response.getProfiles().get(0).getKey();
        } else if (response != null && response.getProfiles().size() > 1) {
            LOGGER.debug(
                    "Error getting qualityProfileKey, obtained multiples Quality profiles, please configure language param ");
        }
        return qualityProfileKey;
    }
}
