package es.lornelio.managers;

import es.lornelio.api.SonarQubeApplication;
import es.lornelio.api.SonarQubeHotspotCategory;
import es.lornelio.api.SonarQubeHotspotsBreakdown;
import es.lornelio.api.SonarQubeHotspotsPerCategory;
import es.lornelio.api.SonarQubePortfolio;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.hotspots.ShowRequest;
import org.sonarqube.ws.client.issues.SearchRequest;

/**
 * The Class SonarQubeHotspotManager.
 */
public class SonarQubeHotspotManager {

    /**
     * The Constant SONARCLOUD_URL.
     */
    private static final String SONARCLOUD_URL = "https://sonarcloud.io";

    /**
     * The Constant TO_REVIEW.
     */
    private static final String TO_REVIEW = "TO_REVIEW";

    /**
     * The Constant RULES.
     */
    private static final String RULES = "rules";

    /**
     * The Constant LOGGER.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeHotspotManager.class);

    /**
     * The Constant OTHERS_CATEGORY_KEY.
     */
    private static final String OTHERS_CATEGORY_KEY = "others";

    /**
     * The Constant PS_PARAMETER.
     */
    private static final String PS_PARAMETER = "500";

    /**
     * This is used to make requests to the SonarQube server.
     */
    private final WsClient wsClient;


    protected static SonarQubeHotspotsBreakdown getSonarQubeHotspotsBreakdown(WsClient wsClient, String componentKey,
                                                                                  String branch) {
        SonarQubeHotspotManager sonarQubeHotspotManager = new SonarQubeHotspotManager(wsClient);
        return sonarQubeHotspotManager.getSonarQubeHotspotsBreakdown(componentKey, branch);
    }

    protected static SonarQubeHotspotsBreakdown getAllSonarQubeHotspotsBreakdown(WsClient wsClient, String componentKey,
                                                                                 String branch) {
        SonarQubeHotspotManager sonarQubeHotspotManager = new SonarQubeHotspotManager(wsClient);
        return sonarQubeHotspotManager.getAllSonarQubeHotspotsBreakdown(componentKey, branch);
    }

    protected static SonarQubeHotspotsBreakdown getSonarQubeHotspotsBreakdown(WsClient wsClient,
                                                                                  List<String> componentKey) {
        SonarQubeHotspotManager sonarQubeHotspotManager = new SonarQubeHotspotManager(wsClient);
        return sonarQubeHotspotManager.getSonarQubeHotspotsBreakdown(componentKey);
    }

    protected static SonarQubeHotspotsBreakdown getAllSonarQubeHotspotsBreakdown(WsClient wsClient,
                                                                                 List<String> componentKey) {
        SonarQubeHotspotManager sonarQubeHotspotManager = new SonarQubeHotspotManager(wsClient);
        return sonarQubeHotspotManager.getAllSonarQubeHotspotsBreakdown(componentKey);
    }

    /**
     * Instantiates a new sonar qube hotspot manager.
     *
     * Constructor used in debug / testing situations to inject WS clients and other components, otherwise, use
     * the one that receives a URL and a token as parameter.
     *
     * @param wsClient The web service client
     */
    public SonarQubeHotspotManager(WsClient wsClient) {
        this.wsClient = wsClient;
    }

    /**
     * Instantiates a new sonar qube hotspot manager.
     *
     * @param url the url
     * @param token the token
     */
    public SonarQubeHotspotManager(String url, String token) {
        this.wsClient = WsClientFactories.getDefault().newClient(
                HttpConnector.newBuilder()
                        .url(url)
                        .token(token)
                        .build());
    }

    /**
     * Retrieves security hotspots by rule for the given {@code SonarQubeProject} and branch
     * if it is available by the entity.
     * <p>
     * Note: the branch parameter is discarded if the given {@code SonarQubeProject} is a
     * {@code SonarQubeApplication}, since the branch parameter would be used across all projects and
     * the result would be wrong. In that case, the branch is retrieved from each single project in the
     * {@code SonarQubeApplication}. For a {@code SonarQubePortfolio} the given branch is used for every project.
     *
     * @param project the project for which to get the security hotspots
     * @param branch the branch for which to get the security hotspots or null for default
     * @return the security hotspots map grouped by rule, sorted by rule security hotspots count value (from higher to lower).
     */
    public Map<String, Long> getSecurityHotspotsByRule(SonarQubeProject project, String branch) {
        // Totals are summed per rule across the sub-projects, so a rule reported by two projects
        // with 3 and 4 hotspots gives 7. Qualifiers other than the three handled give an empty
        // map.
        final Map<String, Long> hotspotsByRule = new HashMap<>();
        switch (project.getSonarQubeQualifier()) {
            case PROJECT:
                return getSecurityHotspotsByRule(project.getKey(), branch);
            case APPLICATION:
                // Branch parameter cant be used safely here since a SonarQube Application might contain different
                // sub projects and their versions must be used instead. If an SQ app is built of
                // A:branch-1.1:duplicated, B:branch-1.2:duplicated then the given SQ app branch should be discarded.
                ((SonarQubeApplication) project).getProjects().forEach(prj ->
                        getSecurityHotspotsByRule(prj.getKey(), prj.getBranchName()).forEach((rule, amount) ->
                                hotspotsByRule.put(rule, hotspotsByRule.getOrDefault(rule, 0L) + amount)));
                break;
            case PORTFOLIO:
                // The given branch is applied to every project of the portfolio
                ((SonarQubePortfolio) project).getSonarQubeProjectList().forEach(sonarQubeProject ->
                        getSecurityHotspotsByRule(sonarQubeProject.getKey(), branch).forEach((rule, amount) ->
                                hotspotsByRule.put(rule, hotspotsByRule.getOrDefault(rule, 0L) + amount)));
                break;
            default:
                break;
        }
        // PROJECT returns before this point, so only the summed APPLICATION and PORTFOLIO results
        // are sorted here; the per-project call already returns its own map sorted.
        return sortByValue(hotspotsByRule);
    }

    /**
     * Retrieves security hotspots by rule for the given component key.
     *
     * @param componentKey the component key, could be a module or component key
     * @return the security hotspots. grouped by rule key
     */
    public Map<String, Long> getSecurityHotspotsByRule(String componentKey) {
        return getSecurityHotspotsByRule(componentKey, null);
    }

    /**
     * Retrieves security hotspots by rule for the given component key and branch.
     *
     * @param componentKey the component key, could be a module or component key
     * @param branch the branch for which to get the hotspots or null for the primary or default branch
     * @return the security hotspots. grouped by rule key
     */
    public Map<String, Long> getSecurityHotspotsByRule(String componentKey, String branch) {
        Map<String, Long> results = new HashMap<>();

        // Default sonarqube version, an LTS release
        String sonarQubeVersion = "7.9";
        try {
            sonarQubeVersion = SonarQubeServerManager.getSonarQubeVersion(wsClient);
        } catch (SonarQubeException e) {
            LOGGER.error("Unable to get SonarQube version from server: {}", e.getMessage(), e);
            LOGGER.warn("We will use {} LTS to retrieve hotsposts", sonarQubeVersion);
        }
        // The major and minor are the first two dot-separated parts, so "7.9" gives 7 and 9 and
        // "10.1" gives 10 and 1.
        int sonarQubeMajorVersion = Integer.parseInt(sonarQubeVersion.split("\\.")[0]);
        int sonarQubeMinorVersion = Integer.parseInt(sonarQubeVersion.split("\\.")[1]);
        boolean isSonarCloud = SonarQubeURLManager.isSonarCloud(wsClient.wsConnector().baseUrl());
        // True for 8.2 and later: major 9 or above, or major 8 with minor 2 or above. For "8.1" it
        // is false and the issues endpoint below is used instead.
        boolean isHigherThan7 = sonarQubeMajorVersion > 8 || (sonarQubeMajorVersion == 8 && sonarQubeMinorVersion >= 2);
        LOGGER.debug("Retrieving hotspots from SonarQube version: {} (major version {} minor version {})",
                sonarQubeVersion, sonarQubeMajorVersion, sonarQubeMinorVersion);
        // On this path every hotspot costs one extra show request to learn its rule, so a
        // component with 500 hotspots makes 500 show calls after the search pages. A failing show
        // call only drops that hotspot from the counts.
        if (isHigherThan7 || isSonarCloud) {
            for (Hotspots.SearchWsResponse.Hotspot hotspot :
                    getSecurityHotspotsForSonarQubeHigherThan7(componentKey, branch)) {
                try {
                    String hotspotKey = hotspot.getKey();
                    ShowRequest showRequest = new ShowRequest();
                    showRequest.setHotspot(hotspotKey);
                    String ruleKey = wsClient.hotspots().show(showRequest).getRule().getKey();
                    results.put(ruleKey, results.getOrDefault(ruleKey, 0L) + 1);
                } catch (Exception e) {
                    LOGGER.warn("Error getting info from hotspot ({}), reason: {}", hotspot.getKey(), e.getMessage());
                }
            }
        } else if (sonarQubeMajorVersion >= 7) {
            SearchRequest request = new SearchRequest();
            request.setComponentKeys(Collections.singletonList(componentKey));
            request.setTypes(Collections.singletonList(Common.RuleType.SECURITY_HOTSPOT.toString()));
            request.setFacets(Collections.singletonList(RULES));
            // Only unresolved hotspot issues are counted, which matches the TO_REVIEW filter used
            // on the hotspots endpoint.
            request.setResolved("false");
            if (branch != null && !branch.isEmpty()) {
                request.setBranch(branch);
            }
            // The facet counts are taken as they are, so the result is the server's per-rule
            // totals rather than a count of fetched items.
            results.putAll(getSecurityHotspotsForSonarQube7(request));
            LOGGER.debug("Total hotspots rules with issues found:  {}", results.size());
        } else {
            LOGGER.warn("SonarQube {} version doesn't support Security HotSpots. No HotSpots found.", sonarQubeVersion);
        }
        return sortByValue(results);
    }

    /**
     * Gets security hotspots for SonarQube 7 using the issues endpoint.
     *
     * @param request the search request
     * @return the security hotspots grouped by rule key
     */
    protected Map<String, Long> getSecurityHotspotsForSonarQube7(SearchRequest request) {
        Map<String, Long> results = new HashMap<>();
        for (Common.Facet facet : wsClient.issues().search(request).getFacets().getFacetsList()) {
            if (RULES.equals(facet.getProperty())) {
                for (Common.FacetValue value : facet.getValuesList()) {
                    results.put(value.getVal(), value.getCount());
                }
            }
        }
        return results;
    }

    /**
     * Gets all security hotspots.
     *
     * @param componentKey the component key from where the SH can be extracted
     * @return the security hotspots for the component key
     */
    public Map<String, Long> getAllSecurityHotspots(String componentKey) {
        return getSecurityHotspotsForSeverity(componentKey, null);
    }

    /**
     * Gets all security hotspots for the given branch.
     *
     * @param componentKey the component key from where the SH can be extracted
     * @param branch the branch for which to get the hotspots or null for the primary or default branch
     * @return the security hotspots for the component key and branch
     */
    public Map<String, Long> getAllSecurityHotspots(String componentKey, String branch) {
        return getSecurityHotspotsForSeverity(componentKey, null, branch);
    }

    /**
     * Gets security hotspots for severity.
     *
     * @param componentKey the component key
     * @param severity the severity
     * @return the security hotspots for severity
     */
    public Map<String, Long> getSecurityHotspotsForSeverity(String componentKey, String severity) {
        return getSecurityHotspotsForSeverity(componentKey, severity, null);
    }

    /**
     * Gets security hotspots for severity and branch
     *
     * @param componentKey the component key
     * @param severity the severity
     * @param branch (optional) the branch
     * @return the security hotspots for severity
     */
    public Map<String, Long> getSecurityHotspotsForSeverity(String componentKey, String severity, String branch) {
        final Map<String, Long> results = new HashMap<>();

        // Default sonarqube version, an LTS release
        String sonarQubeVersion = "7.9";
        try {
            sonarQubeVersion = SonarQubeServerManager.getSonarQubeVersion(wsClient);
        } catch (SonarQubeException e) {
            LOGGER.error("Unable to get SonarQube version from server: {}", e.getMessage(), e);
            LOGGER.warn("We will use {} LTS to retrieve hotsposts", sonarQubeVersion);
        }
        // Same parsing as the rule-only variant: "7.9" gives major 7, minor 9.
        int sonarQubeMajorVersion = Integer.parseInt(sonarQubeVersion.split("\\.")[0]);
        int sonarQubeMinorVersion = Integer.parseInt(sonarQubeVersion.split("\\.")[1]);
        boolean isSonarCloud = SonarQubeURLManager.isSonarCloud(wsClient.wsConnector().baseUrl());
        boolean isHigherThan7 = sonarQubeMajorVersion > 8 || (sonarQubeMajorVersion == 8 && sonarQubeMinorVersion >= 2);
        LOGGER.debug("Retrieving hotspots for {} for severity {} and version {} (major version {} minor version {})",
                componentKey, severity, sonarQubeVersion, sonarQubeMajorVersion, sonarQubeMinorVersion);
        if (isHigherThan7 || isSonarCloud) {
            // First we need to retrieve the SH to review
            List<Hotspots.SearchWsResponse.Hotspot> hotspots =
                    getSecurityHotspotsForSonarQubeHigherThan7(componentKey, branch);

            for (Hotspots.SearchWsResponse.Hotspot hotspot : hotspots) {
                try {
                    String hotspotKey = hotspot.getKey();
                    ShowRequest showRequest = new ShowRequest();
                    showRequest.setHotspot(hotspotKey);
                    String ruleKey = wsClient.hotspots().show(showRequest).getRule().getKey();
                    // Each hotspot needs a show call and a rule lookup, because the severity
                    // belongs to the rule, not to the hotspot search result. A null severity keeps
                    // every hotspot.
                    String ruleSeverity = SonarQubeRuleManager.getRule(wsClient, ruleKey).getSeverity();
                    if (severity == null || severity.equals(ruleSeverity)) {
                        results.put(ruleKey, results.getOrDefault(ruleKey, 0L) + 1);
                    }
                } catch (Exception e) {
                    LOGGER.warn("Error getting info from hotspot ({}), reason: {}", hotspot.getKey(), e.getMessage());
                }
            }
        } else if (sonarQubeMajorVersion >= 7) {
            SearchRequest request = new SearchRequest();
            request.setComponentKeys(Collections.singletonList(componentKey));
            request.setTypes(Collections.singletonList(Common.RuleType.SECURITY_HOTSPOT.toString()));
            // On the issues endpoint the severity filter is applied by the server; a null severity
            // leaves the request unfiltered.
            if (severity != null) {
                request.setSeverities(Collections.singletonList(severity));
            }
            request.setFacets(Collections.singletonList(RULES));
            request.setResolved("false");
            if (branch != null && !branch.isEmpty()) {
                request.setBranch(branch);
            }
            results.putAll(getSecurityHotspotsForSonarQube7(request));
            LOGGER.debug("Total hotspots rules with issues found for severity {}:  {}", severity, results.size());
        } else {
            LOGGER.warn("SonarQube {} version doesn't support Security HotSpots. No HotSpots found.", sonarQubeVersion);
        }
        return sortByValue(results);
    }

    /**
     * Gets security hotspots for rule.
     *
     * @param componentKey the component key
     * @param ruleKey the rule key
     * @return the security hotspots for rule
     */
    public List<Hotspots.ShowWsResponse> getSecurityHotspotsForRule(String componentKey, String ruleKey) {
        return getSecurityHotspotsForRule(componentKey, ruleKey, null);
    }

    /**
     * Gets security hotspots for rule key.
     *
     * @param sonarQubeProject the sonar qube project or application or portfolio
     * @param ruleKey the rule key
     * @param branch (optional) the branch
     * @return the security hotspots for rule
     */
    public List<Hotspots.ShowWsResponse> getSecurityHotspotsForRule(SonarQubeProject sonarQubeProject, String ruleKey,
                                                                    String branch) {
        // Hotspots from every sub-project are appended in project order; duplicates across
        // projects are kept. Qualifiers other than the three handled give an empty list.
        List<Hotspots.ShowWsResponse> hotspots = new ArrayList<>();
        switch (sonarQubeProject.getSonarQubeQualifier()) {
            case PROJECT:
                return getSecurityHotspotsForRule(sonarQubeProject.getKey(), ruleKey, branch);
            case APPLICATION:
                // Branch parameter cant be used safely here since a SonarQube Application might contain different
                // sub projects and their versions must be used instead. If an SQ app is built of
                // A:branch-1.1:duplicated, B:branch-1.2:duplicated then the given SQ app branch should be discarded.
                ((SonarQubeApplication) sonarQubeProject).getProjects().forEach(prj ->
                        hotspots.addAll(getSecurityHotspotsForRule(prj.getKey(), ruleKey, prj.getBranchName())));
                break;
            case PORTFOLIO:
                // The given branch is applied to every project of the portfolio
                ((SonarQubePortfolio) sonarQubeProject).getSonarQubeProjectList().forEach(prj ->
                        hotspots.addAll(getSecurityHotspotsForRule(prj.getKey(), ruleKey, branch)));
                break;
            default:
                break;
        }
        return hotspots;
    }

    /**
     * Gets security hotspots for rule key filtering by branch.
     *
     * @param componentKey the component key
     * @param ruleKey the rule key
     * @param branch (optional) the branch
     * @return the security hotspots for rule
     */
    public List<Hotspots.ShowWsResponse> getSecurityHotspotsForRule(String componentKey, String ruleKey,
                                                               String branch) {
        List<Hotspots.ShowWsResponse> showWsResponses = new ArrayList<>();
        // This always uses the hotspots endpoint regardless of server version, and only hotspots
        // in the TO_REVIEW status are searched.
        List<Hotspots.SearchWsResponse.Hotspot> hotspots =
            getSecurityHotspotsForSonarQubeHigherThan7(componentKey, branch);

        for (Hotspots.SearchWsResponse.Hotspot hotspot : hotspots) {
            String hotspotKey = hotspot.getKey();
            ShowRequest showRequest = new ShowRequest();
            showRequest.setHotspot(hotspotKey);
            // The rule is known only after a show call, so every hotspot of the component is
            // fetched once even when few match. A failure here is not caught and ends the whole
            // call.
            Hotspots.ShowWsResponse hotspotResponse = wsClient.hotspots().show(showRequest);
            // ruleKey must not be null, since equals is called on it.
            if (ruleKey.equals(hotspotResponse.getRule().getKey())) {
                showWsResponses.add(hotspotResponse);
            }
        }
        return showWsResponses;
    }
    /**
     * Gets security hotspots to review using the hotspots endpoint.
     *
     * @param componentKey the component key
     * @param branch (optional) the branch
     * @return the security hotspots to review
     */
    protected List<Hotspots.SearchWsResponse.Hotspot> getSecurityHotspotsForSonarQubeHigherThan7(String componentKey,
                                                                                                 String branch) {
        return getHotspotsForSonarQubeHigherThan7(componentKey, branch, false);
    }

    protected List<Hotspots.SearchWsResponse.Hotspot> getAllSecurityHotspotsForSonarQubeHigherThan7(String componentKey,
                                                                                                 String branch) {
        return getHotspotsForSonarQubeHigherThan7(componentKey, branch, true);
    }

    /**
     * Gets security hotspots using the hotspots endpoint.
     *
     * @param componentKey the component key
     * @param branch (optional) the branch
     * @param includeAll true to get hotspots in every status, false to get only those to review
     * @return the security hotspots
     */
    private List<Hotspots.SearchWsResponse.Hotspot> getHotspotsForSonarQubeHigherThan7(String componentKey,
                                                                                            String branch,
                                                                                            boolean includeAll) {
        // Page 1 is fetched first because its paging total decides how many more pages to request.
        org.sonarqube.ws.client.hotspots.SearchRequest request =
                createSearchHotspotRequest(componentKey, branch, 1, includeAll);
        Hotspots.SearchWsResponse response = wsClient.hotspots().search(request);
        List<Hotspots.SearchWsResponse.Hotspot> hotspots = new ArrayList<>(response.getHotspotsList());

        if (response.hasPaging()) {
            Integer total = response.getPaging().getTotal();
            if (total > 10_000) {
                LOGGER.warn("Found {} hotspots and SonarQube limit is 10000 hotspots. We will only" +
                                " return the first 10000 hotspots!", total);
            }
            LOGGER.debug("Total hotspots found: {}", total);
            // With 500 items per page, a total of 1234 gives ceil(2.468) = 3 pages, so pages 2 and
            // 3 are requested after the first.
            double pages = Math.ceil((double) total / 500d);
            LOGGER.debug("Total hotspot pages:  {}", pages);
            // Retrieve the rest of the results (maximum allowed is 20 pages)
            pages = Math.min(pages, 20d);

            // The loop starts at 2 because page 1 is already in the list, and it compares an int
            // with a double, so pages 1.0 runs no extra request.
            for (int i = 2; i <= pages; i++) {
                LOGGER.debug("Requesting hotspots page {} of {}", i, pages);
                org.sonarqube.ws.client.hotspots.SearchRequest anotherRequest =
                        createSearchHotspotRequest(componentKey, branch, i, includeAll);
                hotspots.addAll(wsClient.hotspots().search(anotherRequest).getHotspotsList());
            }
        }
        return hotspots;
    }


    public SonarQubeHotspotsBreakdown getSonarQubeHotspotsBreakdown(String componentKey, String branch) {
        return getHotspotsBreakdown(Collections.singletonList(componentKey), branch, false);
    }

    public SonarQubeHotspotsBreakdown getAllSonarQubeHotspotsBreakdown(String componentKey, String branch) {
        return getHotspotsBreakdown(Collections.singletonList(componentKey), branch, true);
    }

    public SonarQubeHotspotsBreakdown getSonarQubeHotspotsBreakdown(List<String> listOfComponentKeys) {
        return getHotspotsBreakdown(listOfComponentKeys, null, false);
    }

    public SonarQubeHotspotsBreakdown getAllSonarQubeHotspotsBreakdown(List<String> listOfComponentKeys) {
        return getHotspotsBreakdown(listOfComponentKeys, null, true);
    }

    public SonarQubeHotspotsBreakdown getSonarQubeHotspotsBreakdown(List<String> listOfComponentKeys,
                                                                   String branch) {
        return getHotspotsBreakdown(listOfComponentKeys, branch, false);
    }

    public SonarQubeHotspotsBreakdown getAllSonarQubeHotspotsBreakdown(List<String> listOfComponentKeys,
                                                                   String branch) {
        return getHotspotsBreakdown(listOfComponentKeys, branch, true);
    }

    private SonarQubeHotspotsBreakdown getHotspotsBreakdown(List<String> listOfComponentKeys, String branch,
                                                        boolean includeAll) {
        // Each entry in the per-category list is one hotspot, so these maps count hotspots per
        // category key and per priority, not distinct categories.
        Map<String, Long> categoryCount = new HashMap<>();
        Map<String, Long> priorityCount = new HashMap<>();
        SonarQubeHotspotsBreakdown sonarQubeHotspotsBreakdown = new SonarQubeHotspotsBreakdown();
        List<SonarQubeHotspotsPerCategory> hotspotsPerCategoryList =
                getHotspotsPerCategoryList(listOfComponentKeys, branch, includeAll);
        // The list stored here is already ordered HIGH, MEDIUM, LOW by getHotspotsPerCategoryList.
        sonarQubeHotspotsBreakdown.setSonarQubeHotspotsPerCategoriesByPriority(hotspotsPerCategoryList);
        hotspotsPerCategoryList.forEach(hotspotsPerCategory -> {
            // Increment category and priority count
            Long categoryCounter = categoryCount.getOrDefault(hotspotsPerCategory.getCategoryKey(), 0L) + 1L;
            Long priorityCounter = priorityCount.getOrDefault(hotspotsPerCategory.getPriority(), 0L) + 1L;
            categoryCount.put(hotspotsPerCategory.getCategoryKey(), categoryCounter);
            priorityCount.put(hotspotsPerCategory.getPriority(), priorityCounter);
        });

        sonarQubeHotspotsBreakdown.setCategories(categoryCount);
        sonarQubeHotspotsBreakdown.setPriorities(priorityCount);

        // Entries whose priority is none of LOW, MEDIUM or HIGH are counted in the priority map
        // but appear in none of the three lists or maps below. A null priority would make equals
        // throw.
        List<SonarQubeHotspotsPerCategory> lowHotspotsPerCategoryList =
                hotspotsPerCategoryList.stream()
                        .filter(hotspotsPerCategory -> hotspotsPerCategory.getPriority().equals("LOW"))
                        .collect(Collectors.toList());

        List<SonarQubeHotspotsPerCategory> mediumHotspotsPerCategoryList =
                hotspotsPerCategoryList.stream()
                        .filter(hotspotsPerCategory -> hotspotsPerCategory.getPriority().equals("MEDIUM"))
                        .collect(Collectors.toList());

        List<SonarQubeHotspotsPerCategory> highHotspotsPerCategoryList =
                hotspotsPerCategoryList.stream()
                        .filter(hotspotsPerCategory -> hotspotsPerCategory.getPriority().equals("HIGH"))
                        .collect(Collectors.toList());

        sonarQubeHotspotsBreakdown.setLowHotspotsPerCategoryList(lowHotspotsPerCategoryList);
        sonarQubeHotspotsBreakdown.setMediumHotspotsPerCategoryList(mediumHotspotsPerCategoryList);
        sonarQubeHotspotsBreakdown.setHighHotspotsPerCategoryList(highHotspotsPerCategoryList);

        // Get security hotspot per category map by priority
        Map<String, List<SonarQubeHotspotsPerCategory>> lowSecurityHotspotPerCategory =
                getSecurityHotspotPerCategoryByPriority(categoryCount, lowHotspotsPerCategoryList);
        Map<String, List<SonarQubeHotspotsPerCategory>> mediumSecurityHotspotPerCategory =
                getSecurityHotspotPerCategoryByPriority(categoryCount, mediumHotspotsPerCategoryList);
        Map<String, List<SonarQubeHotspotsPerCategory>> highSecurityHotspotPerCategory =
                getSecurityHotspotPerCategoryByPriority(categoryCount, highHotspotsPerCategoryList);

        // The combined map is filled high, then medium, then low; a category present in more than
        // one priority keeps the list from the last put, so the low list wins, while the key stays
        // at its first position in the LinkedHashMap.
        Map<String, List<SonarQubeHotspotsPerCategory>> sonarQubeHotspotsPerCategoriesByPriority = new LinkedHashMap<>();
        sonarQubeHotspotsPerCategoriesByPriority.putAll(sortBySonarQubeHotspotPerCategoriesCount(highSecurityHotspotPerCategory));
        sonarQubeHotspotsPerCategoriesByPriority.putAll(sortBySonarQubeHotspotPerCategoriesCount(mediumSecurityHotspotPerCategory));
        sonarQubeHotspotsPerCategoriesByPriority.putAll(sortBySonarQubeHotspotPerCategoriesCount(lowSecurityHotspotPerCategory));
        sonarQubeHotspotsBreakdown.setSonarQubeHotspotsPerCategoriesByPriorityMap(sonarQubeHotspotsPerCategoriesByPriority);
        sonarQubeHotspotsBreakdown.setLowSecurityHotspotPerCategory(lowSecurityHotspotPerCategory);
        sonarQubeHotspotsBreakdown.setMediumSecurityHotspotPerCategory(mediumSecurityHotspotPerCategory);
        sonarQubeHotspotsBreakdown.setHighSecurityHotspotPerCategory(highSecurityHotspotPerCategory);
        return sonarQubeHotspotsBreakdown;
    }

    /**
     * Groups the given hotspots by category key; only keys present in categoryCount are used, and
     * since categoryCount was built from the same overall list every entry finds its key.
     */
    private static Map<String, List<SonarQubeHotspotsPerCategory>> getSecurityHotspotPerCategoryByPriority(
            Map<String, Long> categoryCount, List<SonarQubeHotspotsPerCategory> hotspotsPerCategoryList) {
        Map<String, List<SonarQubeHotspotsPerCategory>> securityHotspotPerCategory = new HashMap<>();
        hotspotsPerCategoryList.forEach(hotspotsPerCategory -> categoryCount.keySet().forEach(securityCategoryKey -> {
            if (securityCategoryKey.equals(hotspotsPerCategory.getCategoryKey())) {
                List<SonarQubeHotspotsPerCategory> sonarQubeHotspotsPerCategoryList =
                        securityHotspotPerCategory.getOrDefault(securityCategoryKey, new ArrayList<>());
                sonarQubeHotspotsPerCategoryList.add(hotspotsPerCategory);
                securityHotspotPerCategory.put(securityCategoryKey, sonarQubeHotspotsPerCategoryList);
            }
        }));
        // The returned map is sorted by list size with the "others" category placed last.
        return sortBySonarQubeHotspotPerCategoriesCount(securityHotspotPerCategory);
    }
    /**
     * Gets the security hotspots per category to review.
     *
     * @param componentKey the component keys
     * @param branch (optional) the branch
     * @return the security hotspots per category
     */
    public List<SonarQubeHotspotsPerCategory> getSonarQubeHotspotsPerCategoryList(List<String> componentKey,
                                                                              String branch) {
        return getHotspotsPerCategoryList(componentKey, branch, false);
    }

    public List<SonarQubeHotspotsPerCategory> getAllSonarQubeHotspotsPerCategoryList(List<String> componentKey,
                                                                                     String branch) {
        return getHotspotsPerCategoryList(componentKey, branch, true);
    }

    /**
     * Gets the security hotspots per category.
     *
     * @param componentKey the component keys
     * @param branch (optional) the branch
     * @param includeAll true to get hotspots in every status, false to get only those to review
     * @return the security hotspots per category sorted by priority
     */
    private List<SonarQubeHotspotsPerCategory> getHotspotsPerCategoryList(List<String> componentKey,
                                                                              String branch,
                                                                              boolean includeAll) {
        List<SonarQubeHotspotsPerCategory> sonarQubeHotspotsPerCategories = new ArrayList<>();
        // Any failure, including reading the version, is logged and leaves an empty list, so
        // callers get an empty breakdown rather than an exception.
        try {
            String sonarQubeVersion = SonarQubeServerManager.getSonarQubeVersion(wsClient);

            // useHotspotApiEndpoint throws IllegalArgumentException for a version shorter than
            // three characters; that is caught below as well.
            if (useHotspotApiEndpoint(wsClient.wsConnector().baseUrl(), sonarQubeVersion)) {
                sonarQubeHotspotsPerCategories =
                        getSonarQubeHotspotsPerCategoryListWithHotspotsEndpoint(componentKey, branch, includeAll);
            } else {
                LOGGER.warn("SonarQube version ({}), is not compatible with SonarQubeHotspotsBreakdown," +
                        " you need to use SonarQubeIssuesBreakdown.", sonarQubeVersion);
            }
        } catch (Exception e) {
            LOGGER.error("Error getting SonarQube/SonarCloud version to retrieve hotspots, reason -> {}",
                    e.getMessage());
            LOGGER.debug("Error getting SonarQube/SonarCloud version to retrieve hotspots", e);
        }
        // Sort categories by priority
        return sortSonarQubeHotspotsPerCategoryListByPriority(sonarQubeHotspotsPerCategories);
    }

    /**
     * Gets Security hotspots per Category using hotspots/search endpoint
     *
     * @param componentKeyList the component keys
     * @param branch (optional) the branch
     * @param includeAll true to get hotspots in every status, false to get only those to review
     * @return the security hotspots per category
     */
    private List<SonarQubeHotspotsPerCategory> getSonarQubeHotspotsPerCategoryListWithHotspotsEndpoint(List<String> componentKeyList,
                                                                                                       String branch,
                                                                                                       boolean includeAll) {
        List<SonarQubeHotspotsPerCategory> sonarQubeHotspotsPerCategories = new ArrayList<>();
        // Only a single project gets its branch in the line URLs; with several projects the URL
        // carries no branch.
        boolean onlyOneProject = componentKeyList.size() == 1;
        // An error for one component is logged and skips the rest of that component, while the
        // others are still read; hotspots already added for it stay in the list.
        componentKeyList.forEach(componentKey -> {
            try {
                org.sonarqube.ws.client.hotspots.SearchRequest request =
                        createSearchHotspotRequest(componentKey, branch, 1, includeAll);
                Hotspots.SearchWsResponse response = wsClient.hotspots().search(request);
                response.getHotspotsList().forEach(hotspot -> sonarQubeHotspotsPerCategories.add(
                        createSonarQubeHotspotsPerCategory(hotspot, wsClient.wsConnector().baseUrl(), branch,
                                onlyOneProject)));
                // getPaging is read before hasPaging is checked; without paging the total read
                // here is the default message value.
                Integer total = response.getPaging().getTotal();
                LOGGER.debug("Total hotspots found: {}", total);
                if (response.hasPaging()) {
                    if (total > 10_000) {
                        LOGGER.warn("Found {} hotspots and SonarQube limit is 10000 hotspots. We will only" +
                                " return the first 10000 hotspots!", total);
                    }
                    // Same paging rule as the flat search: 500 per page, rounded up, capped at 20
                    // pages, starting from page 2.
                    double pages = Math.ceil((double) total / 500d);
                    LOGGER.debug("Total hotspot pages:  {}", pages);
                    // Retrieve the rest of the results (maximum allowed is 20 pages)
                    pages = Math.min(pages, 20d);

                    for (int i = 2; i <= pages; i++) {
                        LOGGER.debug("Requesting hotspots page {} of {}", i, pages);
                        org.sonarqube.ws.client.hotspots.SearchRequest anotherRequest =
                                createSearchHotspotRequest(componentKey, branch, i, includeAll);
                        wsClient.hotspots().search(anotherRequest).getHotspotsList().forEach(hotspot ->
                                sonarQubeHotspotsPerCategories.add(createSonarQubeHotspotsPerCategory(hotspot,
                                        wsClient.wsConnector().baseUrl(), branch, onlyOneProject)));
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("Unable to get hotspots for {} and branch {}", componentKey, branch);
                LOGGER.debug("Error getting SonarQube/SonarCloud hotspot for {}", componentKey, e);
            }
        });
        return sonarQubeHotspotsPerCategories;
    }

    /**
     * Create search request to obtain a page of hotspots
     *
     * @param componentKey the component key
     * @param branch (optional) the branch
     * @param index the page number
     * @param includeAll true to get hotspots in every status, false to get only those to review
     * @return the search request
     */
    private static org.sonarqube.ws.client.hotspots.SearchRequest createSearchHotspotRequest(String componentKey,
                                                                                              String branch,
                                                                                              int index,
                                                                                              boolean includeAll) {
        org.sonarqube.ws.client.hotspots.SearchRequest request =
                new org.sonarqube.ws.client.hotspots.SearchRequest();
        request.setProjectKey(componentKey);
        request.setPs(PS_PARAMETER);
        request.setP(Integer.toString(index));
        // Without includeAll only hotspots in the TO_REVIEW status are requested; with it no
        // status filter is sent and every status is returned.
        if (!includeAll) {
            request.setStatus(TO_REVIEW);
        }
        // A null or empty branch sends no branch parameter, so the server's default branch is
        // used.
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        return request;
    }

    private static SonarQubeHotspotsPerCategory createSonarQubeHotspotsPerCategory(
            Hotspots.SearchWsResponse.Hotspot hotspot, String baseUrl, String branch, boolean onlyOneProject) {
        String branchStr = ":BRANCH:";
        SonarQubeHotspotsPerCategory sonarQubeHotspotsPerCategory = new SonarQubeHotspotsPerCategory();
        // Project and component keys may carry a ":BRANCH:<name>" suffix for the branch; it is
        // stripped so the stored keys are plain. With a null branch the text searched for is
        // ":BRANCH:null", which normally matches nothing.
        String projectKey = hotspot.getProject().replace(branchStr + branch, "");
        // The project prefix and colon are removed from the component key, so "proj:src/A.java"
        // becomes "src/A.java".
        String componentKey = hotspot.getComponent()
                .replace(projectKey + ":", "")
                .replace(branchStr + branch, "");
        sonarQubeHotspotsPerCategory.setProject(projectKey);
        sonarQubeHotspotsPerCategory.setComponent(componentKey);
        sonarQubeHotspotsPerCategory.setKey(hotspot.getKey());
        sonarQubeHotspotsPerCategory.setStatus(hotspot.getStatus());
        sonarQubeHotspotsPerCategory.setMessage(hotspot.getMessage());
        sonarQubeHotspotsPerCategory.setCodeLine(hotspot.getLine());
        sonarQubeHotspotsPerCategory.setCategoryKey(hotspot.getSecurityCategory());
        sonarQubeHotspotsPerCategory.setCategory(SonarQubeHotspotCategory.getHotspotCategory(
                hotspot.getSecurityCategory()));
        // The vulnerability probability is stored as the priority, and it is this value that the
        // HIGH, MEDIUM and LOW filters compare.
        sonarQubeHotspotsPerCategory.setPriority(hotspot.getVulnerabilityProbability());
        sonarQubeHotspotsPerCategory.setType(Common.RuleType.SECURITY_HOTSPOT.toString());
        sonarQubeHotspotsPerCategory.setResolution(hotspot.getResolution());

        if (onlyOneProject) {
            sonarQubeHotspotsPerCategory.setLineUrl(getSecurityHotspotLineUrl(baseUrl, sonarQubeHotspotsPerCategory,
                    branch));
        } else {
            sonarQubeHotspotsPerCategory.setLineUrl(getSecurityHotspotLineUrl(baseUrl, sonarQubeHotspotsPerCategory,
                    null));
        }
        return sonarQubeHotspotsPerCategory;
    }

    /**
     * Sort {@code List<SonarQubeHotspotsPerCategory>} by priority
     *
     * @param sonarQubeHotspotsPerCategoryList the list to be sorted
     * @return the list sorted by priority
     */
    private static List<SonarQubeHotspotsPerCategory> sortSonarQubeHotspotsPerCategoryListByPriority(
            List<SonarQubeHotspotsPerCategory> sonarQubeHotspotsPerCategoryList) {
        // Ordered by position in this list; a priority not in it gets index -1 and sorts before
        // HIGH, and ties are broken by the priority text.
        List<String> priorityOrder = Arrays.asList("HIGH", "MEDIUM", "LOW");
        return sonarQubeHotspotsPerCategoryList.stream()
                .sorted(Comparator.comparing( (SonarQubeHotspotsPerCategory s) ->
                        priorityOrder.indexOf(s.getPriority())).thenComparing(SonarQubeHotspotsPerCategory::getPriority))
                .collect(Collectors.toList());
    }

    /**
     * Check if the Hotspot API is available in this SonarQube version
     *
     * @param baseUrl the SonarQube/SonarCloud base url
     * @param sonarQubeVersion the SonarQube version
     * @return true if the Hotspot API is available
     */
    protected static boolean useHotspotApiEndpoint(String baseUrl, String sonarQubeVersion) {
        // At least three characters are needed for a major, a dot and a minor, so "8.2" is the
        // shortest accepted form.
        if (sonarQubeVersion.length() < 3) {
            throw new IllegalArgumentException("Wrong sonarqube version length (" + sonarQubeVersion + ")");
        }
        int sonarQubeMajorVersion = Integer.parseInt(sonarQubeVersion.split("\\.")[0]);
        int sonarQubeMinorVersion = Integer.parseInt(sonarQubeVersion.split("\\.")[1]);

        // A plain prefix check on the base URL, separate from the SonarQubeURLManager check used
        // by the per-rule methods.
        boolean isSonarCloud = baseUrl.startsWith(SONARCLOUD_URL);
        boolean isV82OrHigher = sonarQubeMajorVersion > 8 ||
                (sonarQubeMajorVersion == 8 && sonarQubeMinorVersion >= 2);
        return isSonarCloud || isV82OrHigher;
    }

    /**
     * Create the hotspot line URL to be opened on browser
     *
     * @param baseUrl the SonarQube/SonarCloud base url
     * @param sonarQubeHotspotsPerCategory the {@link SonarQubeHotspotsPerCategory} with Security Hotspot details information
     * @param branch (optional) the branch
     * @return the full URL for the Security Hotspot
     */
    private static String getSecurityHotspotLineUrl(String baseUrl, SonarQubeHotspotsPerCategory sonarQubeHotspotsPerCategory,
                                                  String branch) {
        StringBuilder builder = new StringBuilder(baseUrl);
        if (builder.toString().endsWith("/")) {
            // Remove trailing slash
            builder.setLength(builder.length() - 1);
        }
        boolean isSonarCloud = baseUrl.startsWith(SONARCLOUD_URL);
        // SonarCloud places the hotspot page under "/project", giving for example
        // ".../project/security_hotspots?id=p&hotspots=k".
        if (isSonarCloud) {
            builder.append("/project");
        }
        builder.append("/security_hotspots").append("?id=").append(sonarQubeHotspotsPerCategory.getProject())
                .append("&hotspots=").append(sonarQubeHotspotsPerCategory.getKey());
        if (branch != null && !branch.isEmpty()) {
            builder.append("&branch=").append(branch);
        }
        return builder.toString();
    }

    /**
     * Sort a Map by values
     *
     * @param map the map to be sorted
     * @return the map sorted by values
     */
    private Map<String, Long> sortByValue(Map<String, Long> map) {
        // Entries are ordered by count, highest first, and the LinkedHashMap keeps that order;
        // equal counts keep the stream's order, which from a HashMap is not fixed.
        return map.entrySet()
                .stream()
                .sorted((Map.Entry.<String, Long>comparingByValue().reversed()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                        (e1, e2) -> e1, LinkedHashMap::new));
    }

    /**
     * Sort a Map by values length
     *
     * @param map the map to be sorted
     * @return the map sorted by values length
     */
    private static Map<String, List<SonarQubeHotspotsPerCategory>> sortBySonarQubeHotspotPerCategoriesCount(
            Map<String, List<SonarQubeHotspotsPerCategory>> map) {
        Comparator<Map.Entry<String, List<SonarQubeHotspotsPerCategory>>> valueLengthComparator =
                Comparator.comparingInt(hotspot -> hotspot.getValue().size());
        // "others" is left out of the sort and put back afterwards, so it is always the last
        // entry whatever its size. The given map is not changed.
        List<SonarQubeHotspotsPerCategory> others = map.get(OTHERS_CATEGORY_KEY);
        Map<String, List<SonarQubeHotspotsPerCategory>> result =
                map.entrySet().stream()
                        .filter(entry -> !OTHERS_CATEGORY_KEY.equals(entry.getKey()))
                        .sorted(valueLengthComparator.reversed())
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue,
                                                  (e1, e2) -> e2, LinkedHashMap::new));
        if (others != null) {
            result.put(OTHERS_CATEGORY_KEY, others);
        }
        return result;
    }
}
