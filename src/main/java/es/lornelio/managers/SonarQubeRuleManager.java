package es.lornelio.managers;

import es.lornelio.api.SearchRulesResponse;
import es.lornelio.api.SonarQubeCustomRequestParam;
import es.lornelio.cache.Cache;
import es.lornelio.cache.CacheManager;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.ParamsUtils;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.rules.SearchRequest;

/**
 * The type Sonar qube rule manager.
 */
public class SonarQubeRuleManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeRuleManager.class);

    private final WsClient wsClient;
    public static final String PAGE_SIZE_PARAM = "500";

    /**
     * Instantiates a new Sonar qube rule manager.
     *
     * @param wsClient the ws client
     */
    public SonarQubeRuleManager(final WsClient wsClient) {
        this.wsClient = wsClient;
    }

    /**
     * Instantiates a new Sonar qube rule manager.
     *
     * @param serverUrl  the server url
     * @param serverAuth the server authentication (usually token)
     */
    public SonarQubeRuleManager(final String serverUrl, final String serverAuth) {
        this.wsClient = WsClientFactories.getDefault()
                .newClient(HttpConnector.newBuilder().url(serverUrl).token(serverAuth).build());
    }

    /**
     * Gets rule.
     *
     * @param wsClient the ws client
     * @param ruleKey  the rule key
     * @return the rule
     * @throws SonarQubeException the sonar qube exception
     */
    protected static Rules.Rule getRule(final WsClient wsClient, final String ruleKey)
            throws SonarQubeException {
        return new SonarQubeRuleManager(wsClient).getRule(ruleKey);
    }

    /**
     * Gets Rule
     *
     * @param ruleKey the rule key
     * @return the rule
     * @throws SonarQubeException the sonar qube exception
     */
    public Rules.Rule getRule(final String ruleKey)
            throws SonarQubeException {
        try {

            Rules.Rule rule;
            // Rules are cached by key in the shared cache. The cast assumes nothing else is stored
            // under a rule key.
            final Cache cache = CacheManager.getCacheInstance();
            rule = (Rules.Rule) cache.get(ruleKey);

            if (rule == null) {
                LOGGER.debug("Contacting SonarQube to get rule: {}", ruleKey);
                String baseUrl = wsClient.wsConnector().baseUrl();

                if (SonarQubeURLManager.isSonarCloud(baseUrl)) {
                    rule = getSonarCloudRule(ruleKey);
                } else {
                    rule = getSonarQubeRule(ruleKey);
                }

                // Placeholder rules for unknown keys are cached too, so an unknown key is not
                // queried again once cached.
                cache.add(ruleKey, rule);
            } else {
                LOGGER.debug("Rule obtained from cache: {}", ruleKey);
            }
            return rule;
        } catch (final HttpException e) {
            LOGGER.debug(String.format("Error getting rule (%s) ", ruleKey));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (final Exception e) {
            LOGGER.debug(String.format("Error getting rule (%s) ", ruleKey));
            throw new SonarQubeException(String.format("Error getting rule, error -> %s", e.getMessage()));
        }
    }

    private Rules.Rule getSonarQubeRule(String ruleKey) {
        Rules.Rule rule;
        final SearchRequest request = new SearchRequest();
        request.setRuleKey(ruleKey);
        final Rules.SearchResponse response = wsClient.rules().search(request);

        if (response != null && response.getRulesList().size() == 1) {
            rule = response.getRulesList().get(0);
        } else {
            // No single rule found: build a placeholder rule from the key, with "-" as language
            rule = Rules.Rule.newBuilder().setName(ruleKey).setLang("-").setLangName("-").build();
        }
        return rule;
    }

    private Rules.Rule getSonarCloudRule(String ruleKey) {
        Rules.Rule rule;
        List<SonarQubeCustomRequestParam> params = new ArrayList<>();

        SonarQubeCustomRequestParam param = new SonarQubeCustomRequestParam();
        param.setParamKey("rule_key");
        param.setParamValue(ruleKey);

        // SonarCloud rules are always looked up under the fixed organization "sonarsource", not
        // the user's organization.
        SonarQubeCustomRequestParam organizationParam = ParamsUtils.getOrganizationParam("sonarsource");
        params.add(param);
        params.add(organizationParam);

        SearchRulesResponse sonarQubeRuleResponse = SonarQubeCustomRequestManager
                .callCustomGetMethodWithSpecificResponseType(wsClient, "rules", "search", params,
                        SearchRulesResponse.class);

        if (sonarQubeRuleResponse != null && sonarQubeRuleResponse.getRules().size() == 1) {
            rule = ParamsUtils.sonarQubeRuleToRule(sonarQubeRuleResponse.getRules().get(0));
        } else {

            // No single rule found: build a placeholder rule from the key, with "-" as language
            rule = Rules.Rule.newBuilder().setName(ruleKey).setLang("-").setLangName("-").build();
        }
        return rule;
    }

    /**
     * Get rule list from quality profile
     *
     * @param wsClient       the ws client
     * @param qualityProfile the quality profile
     * @param activation     the activation
     * @return the quality profile rules
     * @throws SonarQubeException the sonar qube exception
     */
    protected static List<Rules.Rule> getRulesByQualityProfile(final WsClient wsClient, final String qualityProfile,
                                                               final String activation) throws SonarQubeException {
        return new SonarQubeRuleManager(wsClient).getRulesByQualityProfile(qualityProfile, activation);
    }

    /**
     * Get rule list from quality profile
     *
     * @param qualityProfile the quality profile
     * @param activation     the activation
     * @return the quality profile rules
     * @throws SonarQubeException the sonar qube exception
     */
    public List<Rules.Rule> getRulesByQualityProfile(final String qualityProfile, final String activation) throws SonarQubeException {
        try {

            final List<Rules.Rule> rules = new ArrayList<>();

            // A blank profile name gives an empty list without making any call.
            if (ParamsUtils.hasValue(qualityProfile)) {
                LOGGER.debug("Contacting SonarQube to get rule list for Quality profile : {}", qualityProfile);
                final SearchRequest request = createRuleSearchRequest(qualityProfile, activation, "1");
                final Rules.SearchResponse response = wsClient.rules().search(request);

                if (response != null) {
                    rules.addAll(response.getRulesList());

                    if (response.getTotal() > response.getPs()) {
                        // Same page count as the metric fetch: one page beyond the floor, so an
                        // exact multiple of 500 requests a final empty page.
                        final int numberPages = (int) Math.floor((double) response.getTotal() / response.getPs()) + 1;

                        for (int page = 2; page <= numberPages; page++) {
                            final SearchRequest newPageRequest = createRuleSearchRequest(qualityProfile,
                                    activation, String.valueOf(page));
                            // Later pages are not null-checked, unlike the first response.
                            rules.addAll(wsClient.rules().search(newPageRequest).getRulesList());
                        }
                    }
                }
            }
            return rules;
        } catch (final HttpException e) {
            LOGGER.debug(String.format("Error getting rule list from quality profile  (%s) ", qualityProfile));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (final Exception e) {
            LOGGER.debug(String.format("Error getting rule list from quality profile  (%s) ", qualityProfile));
            throw new SonarQubeException(String.format("Error getting rule, error -> %s", e.getMessage()));
        }
    }

    private SearchRequest createRuleSearchRequest(final String qualityProfile, final String activation, final String page) {
        final SearchRequest request = new SearchRequest();
        request.setQprofile(qualityProfile);
        request.setActivation(activation);
        // Every page uses a fixed size of 500, so the page count above depends on this value.
        request.setPs(PAGE_SIZE_PARAM);
        request.setP(page);
        return request;
    }
}
