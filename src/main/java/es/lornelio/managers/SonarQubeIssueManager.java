package es.lornelio.managers;

import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeIssuesPerRule;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.model.SonarQubeIssueType;
import es.lornelio.utils.ParamsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.issues.SearchRequest;

public class SonarQubeIssueManager {

    public static final String BUG = "BUG";
    public static final String VULNERABILITY = "VULNERABILITY";
    public static final String CODE_SMELL = "CODE_SMELL";
    public static final String SECURITY_HOTSPOT = "SECURITY_HOTSPOT";

    public static final String BLOCKER = "BLOCKER";
    public static final String CRITICAL = "CRITICAL";
    public static final String MAJOR = "MAJOR";
    public static final String MINOR = "MINOR";
    public static final String INFO = "INFO";
    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeIssueManager.class);
    private static final String ERROR_GETTING_ISSUE_FROM_SEVERITY = "Error getting issues from projects (%s) from severity (%s) ";
    private static final String ERROR_GETTING_ISSUES = "Error getting issues: %s ";
    private static final String ERROR_GETTING_ISSUE_FROM_RULE = "Error getting issues from project (%s) with sonar rule (%s) ";
    private static final String RULES = "rules";
    private static final String FALSE = "false";
    public static final String API_ISSUES_LIMIT_LOG_MESSAGE = "Found {} issues and SonarQube limit is 10000 issues. We will only return " +
            "the first 10000 issues!";
    private final WsClient wsClient;
    private final Locale userLocale;

    /**
     * <p>Constructor for SonarQubeIssueManager.</p>
     *
     * @param wsClient Sonarqube Web Service client
     * @param userLocale User locale to use as error message language
     */
    public SonarQubeIssueManager(WsClient wsClient, Locale userLocale) {
        this.wsClient = wsClient;
        this.userLocale = userLocale;
    }

    /**
     * <p>Constructor for SonarQubeIssueManager.</p>
     *
     * @param baseUrl Base URL of SonarQube server
     * @param token SonarQube token to get information from server
     * @param userLocale User locale
     */
    public SonarQubeIssueManager(String baseUrl, String token, Locale userLocale) {
        this.userLocale = userLocale;
        // The client is built once and reused for every call made by this manager.
        wsClient = WsClientFactories.getDefault().newClient(HttpConnector.newBuilder().url(baseUrl).token(token).build());
    }

    /**
     * Get issues breakdown from a project (single project) including all the issues information and also the most relevant issue information
     *
     * @param wsClient Sonarqube web service client
     * @param projectKey A SonarQube server project key
     * @param projectBranch A SonarQube project branch name
     * @param locale User locale
     * @param getAllIssues If true, return all the issues of the single project
     * @return A SonarQubeIssueBreakdown object
     * @throws es.lornelio.exceptions.SonarQubeException If any error occurs
     */
    protected static SonarQubeIssuesBreakdown getIssueBreakdown(WsClient wsClient, List<String> projectKey, String projectBranch, Locale locale,
                                                                boolean getAllIssues) throws SonarQubeException {
        // Each static helper builds a new manager around the given client and locale, then
        // delegates to it.
        return new SonarQubeIssueManager(wsClient, locale).getIssueBreakdown(projectKey, projectBranch, getAllIssues);
    }

    /**
     * Get all the issues of a project for a given rule.
     *
     * @param wsClient Sonarqube web service client
     * @param projectKey A SonarQube server project key
     * @param rule A SonarQube rule
     * @param locale User locale
     * @return A {@link List<Issues.Issue>} with all the issues from a project for the given rule
     * @throws SonarQubeException If any error occurs
     */
    protected static List<Issues.Issue> getIssuesForRule(WsClient wsClient, String projectKey, String rule, Locale locale)
            throws SonarQubeException {
        return new SonarQubeIssueManager(wsClient, locale).getIssuesForRule(projectKey, rule);
    }

    /**
     * <p>
     * getBlockerRules.
     * </p>
     *
     * @param wsClient a {@link org.sonarqube.ws.client.WsClient} object.
     * @param projectKeys a {@link java.util.List} object.
     * @param locale User locale
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    protected static Map<String, Long> getBlockerRules(WsClient wsClient, List<String> projectKeys, Locale locale) throws SonarQubeException {
        return new SonarQubeIssueManager(wsClient, locale).getBlockerRules(projectKeys);
    }

    /**
     * <p>
     * getCriticalRules.
     * </p>
     *
     * @param wsClient a {@link org.sonarqube.ws.client.WsClient} object.
     * @param projectKeys a {@link java.util.List} object.
     * @param locale User locale
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    protected static Map<String, Long> getCriticalRules(WsClient wsClient, List<String> projectKeys, Locale locale) throws SonarQubeException {
        return new SonarQubeIssueManager(wsClient, locale).getCriticalRules(projectKeys);
    }

    /**
     * <p>
     * Get issues by authors in a project or a list of projects.
     * </p>
     *
     * @param wsClient a {@link org.sonarqube.ws.client.WsClient} object.
     * @param authors a {@link java.util.List} list with author names to filter the issues to return.
     * @param projectKeys a {@link java.util.List} object.
     * @param branch a {@link java.lang.String} name of the branch
     * @param locale User locale
     * @return a {@link java.util.List} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    protected static List<Issues.Issue> searchIssuesByAuthor(WsClient wsClient, List<String> authors, List<String> projectKeys, String branch,
                                                             Locale locale) throws SonarQubeException {
        return new SonarQubeIssueManager(wsClient, locale).searchIssuesByAuthor(authors, projectKeys, branch);
    }

    /**
     * <p>
     * getBlockerRules.
     * </p>
     *
     * @param componentKeys a {@link java.util.List} object.
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getBlockerRules(List<String> componentKeys) throws SonarQubeException {
        // The empty branch string leaves the branch unset, so the search does not pick a branch.
        return getIssuesForSeverity(componentKeys, null, BLOCKER, "");
    }

    /**
     * <p>
     * getBlockerRules.
     * </p>
     *
     * @param projectKey a {@link java.lang.String} object.
     * @param branch The branch to get the issues from
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getBlockerRules(String projectKey, String branch) throws SonarQubeException {
        return getIssuesForSeverity(Collections.singletonList(projectKey), null, BLOCKER, branch);
    }

    /**
     * <p>
     * getCriticalRules.
     * </p>
     *
     * @param componentKeys a {@link java.util.List} object.
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getCriticalRules(List<String> componentKeys) throws SonarQubeException {
        return getIssuesForSeverity(componentKeys, null, CRITICAL, "");
    }

    /**
     * <p>
     * getCriticalRules.
     * </p>
     *
     * @param projectKey a {@link java.lang.String} object.
     * @param branch The branch to get the issues from
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getCriticalRules(String projectKey, String branch) throws SonarQubeException {
        return getIssuesForSeverity(Collections.singletonList(projectKey), null, CRITICAL, branch);
    }

    /**
     * <p>
     * Get the resolution of issues for a list of application IDs or project IDs.
     * </p>
     *
     * @param projectKeys a {@link java.util.List} object containing project keys to get issues from.
     * @param resolution a resolution string FALSE-POSITIVE, WONTFIX, FIXED or REMOVED.
     * @param branch The branch to get the issues from
     * @return a {@link java.util.Map} object.
     */

    public Map<String, Long> getIssuesForResolution(List<String> projectKeys, String resolution, String branch) {
        // Counts by rule for issues with the given resolution. The "resolved" flag is not set
        // here, so the resolution filter alone decides which issues match. The result is sorted by
        // count, highest first.
        Map<String, Long> issuesForResolution = new HashMap<>();
        SearchRequest request = new SearchRequest();
        request.setFacets(Collections.singletonList(RULES));
        request.setResolutions(Collections.singletonList(resolution));
        // This filters by project keys, unlike getIssuesByRule, which filters by component keys.
        request.setProjects(projectKeys);
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        for (Common.Facet facets : wsClient.issues().search(request).getFacets().getFacetsList()) {
            for (Common.FacetValue value : facets.getValuesList()) {
                issuesForResolution.put(value.getVal(), value.getCount());
            }
        }
        return sortByValue(issuesForResolution);
    }

    /**
     * Get the resolution of issues for a list of application IDs or project IDs.
     *
     * @param projectKeys a {@link java.util.List} object containing project keys to get issues from.
     * @param resolution a resolution string FALSE-POSITIVE, WONTFIX, FIXED or REMOVED.
     * @return a {@link java.util.Map} object.
     */

    public Map<String, Long> getIssuesForResolutionByProject(List<String> projectKeys, String resolution, String branch) {
        Map<String, Long> issuesForResolution = new HashMap<>();
        SearchRequest request = new SearchRequest();
        // Same search as getIssuesForResolution, but the "projects" facet gives counts per project
        // instead of per rule.
        request.setFacets(Collections.singletonList("projects"));
        request.setResolutions(Collections.singletonList(resolution));
        request.setProjects(projectKeys);
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        for (Common.Facet facets : wsClient.issues().search(request).getFacets().getFacetsList()) {
            for (Common.FacetValue value : facets.getValuesList()) {
                issuesForResolution.put(value.getVal(), value.getCount());
            }
        }
        return sortByValue(issuesForResolution);
    }

    /**
     * <p>
     * Get the resolution of issues for a list of application IDs or project IDs.
     * </p>
     *
     * @param projectKeys a {@link java.util.List} object.
     * @param resolution a resolution string FALSE-POSITIVE, WONTFIX, FIXED or REMOVED.
     * @return a {@link java.util.Map} object.
     */
    public Map<String, Long> getIssuesForResolution(List<String> projectKeys, String resolution) {
        return getIssuesForResolution(projectKeys, resolution, null);
    }

    /**
     * <p>
     * Get the resolution of issues for a list of application IDs or project IDs.
     * </p>
     *
     * @param projectKey a {@link java.lang.String} object.
     * @param resolution a resolution string FALSE-POSITIVE, WONTFIX, FIXED or REMOVED.
     * @return a {@link java.util.Map} object.
     */
    public Map<String, Long> getIssuesForResolution(String projectKey, String resolution) {
        return getIssuesForResolution(Collections.singletonList(projectKey), resolution, null);
    }

    /**
     * <p>
     * Get the resolution of issues for a list of application IDs or project IDs.
     * </p>
     *
     * @param projectKey a {@link java.lang.String} object.
     * @param resolution a resolution string FALSE-POSITIVE, WONTFIX, FIXED or REMOVED.
     * @return a {@link java.util.Map} object.
     */
    public Map<String, Long> getIssuesForResolution(String projectKey, String resolution, String branch) {
        return getIssuesForResolution(Collections.singletonList(projectKey), resolution, branch);
    }

    /**
     * <p>
     * Get the issues aggregated by rule for a given branch.
     * </p>
     *
     * @param projectKeys a {@link java.util.List} object.
     * @param branch the branch name
     * @return a {@link java.util.Map} object.
     */
    public Map<String, Long> getIssuesByRule(List<String> projectKeys, String branch) {
        return getIssuesByRule(projectKeys, branch, null, null);
    }

    /**
     * <p>
     * Get the issues aggregated by rule for a given branch.
     * </p>
     *
     * @param projectKeys a {@link java.util.List} object.
     * @param branch the branch name
     * @param type the issue type
     * @return a {@link java.util.Map} object.
     */
    public Map<String, Long> getIssuesByRule(List<String> projectKeys, String branch, String type) {
        return getIssuesByRule(projectKeys, branch, type, null);
    }

    /**
     * <p>
     * Get the issues aggregated by rule for a given branch.
     * </p>
     *
     * @param projectKeys a {@link List} object.
     * @param branch the branch name
     * @param type the issue type
     * @param severity the issue severity
     * @return a {@link Map} object.
     */
    public Map<String, Long> getIssuesByRule(List<String> projectKeys, String branch, String type, String severity) {
        // Counts unresolved issues by rule. Type, severity and branch filters are applied only
        // when non-null and non-empty, so passing null for all of them counts every unresolved
        // issue per rule.
        Map<String, Long> issuesByRule = new HashMap<>();
        SearchRequest request = new SearchRequest();
        request.setFacets(Collections.singletonList(RULES));
        request.setResolved(FALSE);
        request.setComponentKeys(projectKeys);
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        if (type != null && !type.isEmpty()) {
            request.setTypes(Collections.singletonList(type));
        }

        if (severity != null && !severity.isEmpty()) {
            request.setSeverities(Collections.singletonList(severity));
        }

        for (Common.Facet facets : wsClient.issues().search(request).getFacets().getFacetsList()) {
            for (Common.FacetValue value : facets.getValuesList()) {
                issuesByRule.put(value.getVal(), value.getCount());
            }
        }
        return sortByValue(issuesByRule);
    }

    /**
     * <p>
     * getIssuesByRule.
     * </p>
     *
     * @param projectkeys a {@link java.util.List} object.
     * @return a {@link java.util.Map} object.
     */
    public Map<String, Long> getIssuesByRule(List<String> projectkeys) {
        return getIssuesByRule(projectkeys, null);
    }

    /**
     * <p>
     * getIssuesByRule.
     * </p>
     *
     * @param projectKey a {@link java.lang.String} object.
     * @return a {@link java.util.Map} object.
     */
    public Map<String, Long> getIssuesByRule(String projectKey) {
        return getIssuesByRule(Collections.singletonList(projectKey), null);
    }

    /**
     * <p>
     * getIssuesByRule.
     * </p>
     *
     * @param projectKey a {@link java.lang.String} object.
     * @param branch the branch name
     * @return a {@link java.util.Map} object.
     */
    public Map<String, Long> getIssuesByRule(String projectKey, String branch) {
        return getIssuesByRule(Collections.singletonList(projectKey), branch);
    }

    /**
     * <p>
     * getIssuesTypeByRule.
     * </p>
     *
     * @param projectkeys a {@link java.util.List} object.
     * @param type a {@link java.lang.String} object.
     * @param branch the branch name
     * @return a {@link java.util.Map} object.
     */
    public Map<String, Long> getIssuesTypeByRule(List<String> projectkeys, String type, String branch) {
        Map<String, Long> issuesByRule = new HashMap<>();
        SearchRequest request = new SearchRequest();
        request.setFacets(Collections.singletonList(RULES));
        request.setResolved(FALSE);
        request.setComponentKeys(projectkeys);
        // The type is always set here. A null type is passed on as a one-element list containing
        // null.
        request.setTypes(Collections.singletonList(type));
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        for (Common.Facet facets : wsClient.issues().search(request).getFacets().getFacetsList()) {
            for (Common.FacetValue value : facets.getValuesList()) {
                issuesByRule.put(value.getVal(), value.getCount());
            }
        }
        return sortByValue(issuesByRule);
    }

    /**
     * <p>
     * getIssuesTotalBySeverity.
     * </p>
     *
     * @param projectkey a {@link java.lang.String} object.
     * @param branch The branch to get the issues from
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getIssuesTotalBySeverity(String type, String projectkey, String branch) throws SonarQubeException {
        // All five severities start at 0, so a severity the server does not report still appears
        // in the result. This also lets the list overload call get() on every key without a null
        // check.
        Map<String, Long> issuesBySeverity = new HashMap<>();
        issuesBySeverity.put(BLOCKER, 0L);
        issuesBySeverity.put(CRITICAL, 0L);
        issuesBySeverity.put(MAJOR, 0L);
        issuesBySeverity.put(MINOR, 0L);
        issuesBySeverity.put(INFO, 0L);

        try {
            SearchRequest request = new SearchRequest();
            if (ParamsUtils.hasValue(branch)) {
                request.setBranch(branch);
            }
            request.setComponentKeys(Collections.singletonList(projectkey));
            request.setTypes(Collections.singletonList(type));
            request.setFacets(Collections.singletonList("severities"));
            request.setResolved(FALSE);
            for (Common.Facet facet : wsClient.issues().search(request).getFacets().getFacetsList()) {
                for (Common.FacetValue facetValue : facet.getValuesList()) {
                    LOGGER.trace("{} -> Severity {} -> {} issues", type, facetValue.getVal(), facetValue.getCount());
                    // A value from the server overwrites the 0 placeholder. A severity name
                    // outside the five constants is added as an extra key.
                    issuesBySeverity.put(facetValue.getVal(), facetValue.getCount());
                }
            }
        } catch (HttpException e) {
            LOGGER.error("Error getting issues by severity for {} in project {}", type, projectkey);
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.error("Error getting issues by severity for {} in project {}", type, projectkey);
            throw new SonarQubeException(String.format("Error getting issues by severity: %s", e.getMessage()));
        }
        return issuesBySeverity;
    }

    /**
     * <p>
     * getIssuesTotalBySeverity.
     * </p>
     *
     * @param projectkeys a {@link java.util.List} object.
     * @param branch the branch to get the issues from
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getIssuesTotalBySeverity(String type, List<String> projectkeys, String branch) throws SonarQubeException {
        Map<String, Long> issuesBySeverity = new HashMap<>();
        issuesBySeverity.put(BLOCKER, 0L);
        issuesBySeverity.put(CRITICAL, 0L);
        issuesBySeverity.put(MAJOR, 0L);
        issuesBySeverity.put(MINOR, 0L);
        issuesBySeverity.put(INFO, 0L);

        // Calls the single-project overload once per key and adds the five severity counts
        // together. Extra keys from each project are dropped. An empty list returns all zeros. The
        // first failing project aborts the whole call with a SonarQubeException.
        for (String projectkey : projectkeys) {
            Map<String, Long> localIssuesBySeverity = getIssuesTotalBySeverity(type, projectkey, branch);
            issuesBySeverity.put(BLOCKER, issuesBySeverity.get(BLOCKER) + localIssuesBySeverity.get(BLOCKER));
            issuesBySeverity.put(CRITICAL, issuesBySeverity.get(CRITICAL) + localIssuesBySeverity.get(CRITICAL));
            issuesBySeverity.put(MAJOR, issuesBySeverity.get(MAJOR) + localIssuesBySeverity.get(MAJOR));
            issuesBySeverity.put(MINOR, issuesBySeverity.get(MINOR) + localIssuesBySeverity.get(MINOR));
            issuesBySeverity.put(INFO, issuesBySeverity.get(INFO) + localIssuesBySeverity.get(INFO));
        }

        return issuesBySeverity;
    }

    /**
     * <p>
     * Get all issues by severity in a single project returning a list of the rules in the given projectKey.
     * </p>
     *
     * @param projectKeys a {@link java.lang.String} object.
     * @param severity a {@link java.lang.String} object.
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getIssuesForSeverity(String projectKeys, String severity) throws SonarQubeException {
        return getIssuesForSeverity(Collections.singletonList(projectKeys), null, severity, null);
    }

    /**
     * <p>
     * Get all issues by severity in a single project returning a list of the rules in the given projectKey.
     * </p>
     *
     * @param projectKeys a {@link java.lang.String} object.
     * @param severity a {@link java.lang.String} object.
     * @param branch The branch to get the issues from
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getIssuesForSeverity(String projectKeys, String severity, String branch) throws SonarQubeException {
        return getIssuesForSeverity(Collections.singletonList(projectKeys), null, severity, branch);
    }

    /**
     * Get all issues by severity in for an author list
     * If the list of author is empty or null the search returns all issues for the list of projectKeys
     *
     * @param projectKeys a {@link java.util.List} object.
     * @param authors a {@link java.util.List} object.
     * @param type the type of the issues BUG, CODE_SMELL, VULNERABILITY
     * @param branch the branch of the project to get the issues from
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getIssuesForType(List<String> projectKeys, List<String> authors, String type, String branch)
            throws SonarQubeException {
        // Only the facet value equal to the requested type is kept, so the result holds at most
        // one entry, mapping the type to its count. An HttpException is converted through
        // ExceptionUtils. Any other failure is wrapped with its message.
        Map<String, Long> typeIssues = new HashMap<>();
        try {
            Issues.SearchWsResponse response = searchIssuesForTypeByAuthor(projectKeys, authors, branch);
            response.getFacets().getFacetsList().forEach(facet -> facet.getValuesList().forEach(facetValue -> {
                if (facetValue.getVal().equals(type)) {
                    typeIssues.put(facetValue.getVal(), facetValue.getCount());
                }
            }));
        } catch (HttpException e) {
            LOGGER.debug(String.format(ERROR_GETTING_ISSUE_FROM_SEVERITY, projectKeys, type));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_SEVERITY, projectKeys, type));
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }

        return sortByValue(typeIssues);
    }

    /**
     * Get all issues by severity in for an author list
     * If the list of author is empty or null the search returns all issues for the list of projectKeys
     *
     * @param projectKeys a {@link java.util.List} object.
     * @param authors a {@link java.util.List} object.
     * @param severity a {@link java.lang.String} object.
     * @param branch the branch of the project to get the issues from
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getIssuesForSeverity(List<String> projectKeys, List<String> authors, String severity, String branch)
            throws SonarQubeException {
        Map<String, Long> issuesByRule = new HashMap<>();
        try {
            // An empty rule string keeps the rule filter unset. Null projects or authors leave
            // those filters unset.
            Issues.SearchWsResponse response = searchIssuesForRules(projectKeys, authors, severity, "", branch);
            response.getFacets().getFacetsList().forEach(facet -> facet.getValuesList().forEach(facetValue -> issuesByRule.put(facetValue.getVal(), facetValue.getCount())));
        } catch (HttpException e) {
            LOGGER.debug(String.format(ERROR_GETTING_ISSUE_FROM_SEVERITY, projectKeys, severity));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_SEVERITY, projectKeys, severity));
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }
        return sortByValue(issuesByRule);
    }

    /**
     * <p>
     * Get all issues by severity for createdBefore/after in a project.
     * </p>
     *
     * @param projectKeys a {@link java.lang.String} object.
     * @param severity a {@link java.lang.String} object.
     * @param branchName The branch to get the issues from
     * @param createdAfter a {@link java.lang.String} with the date after we look for issues
     * @param createdBefore a {@link java.lang.String} with the date before we look for issues
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getIssuesForSeverity(String projectKeys, String severity, String branchName, String createdAfter,
                                                  String createdBefore) throws SonarQubeException {
        return getIssuesForSeverity(Collections.singletonList(projectKeys), severity, branchName, createdAfter, createdBefore);
    }

    /**
     * <p>
     * Get all issues by severity for createdBefore/after in projects.
     * </p>
     *
     * @param projectKeys a {@link java.util.List} object.
     * @param severity a {@link java.lang.String} object.
     * @param branchName The branch to get the issues
     * @param createdAfter a {@link java.lang.String} with the date after we look for issues
     * @param createdBefore a {@link java.lang.String} with the date before we look for issues
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getIssuesForSeverity(List<String> projectKeys, String severity, String branchName, String createdAfter,
                                                  String createdBefore) throws SonarQubeException {
        Map<String, Long> issuesByRule = new HashMap<>();
        try {
            // The rule is always the empty string here, so no rule filter is applied. Only
            // severity, projects, branch and the creation dates narrow the search.
            Issues.SearchWsResponse response = searchIssuesForRules(projectKeys, severity, "", branchName, createdAfter, createdBefore);
            response.getFacets().getFacetsList().forEach(facet -> facet.getValuesList().forEach(facetValue -> issuesByRule.put(facetValue.getVal(), facetValue.getCount())));
        } catch (HttpException e) {
            LOGGER.debug(String.format(ERROR_GETTING_ISSUE_FROM_SEVERITY, projectKeys, severity));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.debug(String.format(ERROR_GETTING_ISSUE_FROM_SEVERITY, projectKeys, severity));
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }

        return sortByValue(issuesByRule);
    }

    /**
     * <p>
     * Get all issues by author in this scenario with date for createdBefore/after in the history.
     * </p>
     *
     * @param projectKeys a {@link java.util.List} object.
     * @param severity a {@link java.lang.String} object.
     * @param branchName The branch to get the issues
     * @param createdAfter a {@link java.lang.String} with the date after we look for issues
     * @param createdBefore a {@link java.lang.String} with the date before we look for issues
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getIssuesForSeverityByAuthors(List<String> projectKeys, String severity, String branchName, String createdAfter,
                                                           String createdBefore) throws SonarQubeException {
        Map<String, Long> issuesByRule = new HashMap<>();
        try {
            Issues.SearchWsResponse response = searchIssuesForAuthors(projectKeys, severity, branchName, createdAfter, createdBefore);
            response.getFacets().getFacetsList().forEach(facet -> facet.getValuesList().forEach(facetValue -> issuesByRule.put(facetValue.getVal(), facetValue.getCount())));
        } catch (HttpException e) {
            LOGGER.error("Error HTTP getting issues from projects ({}) from severity ({}) ", projectKeys, severity);
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.error("Error getting issues from projects ({}) from severity ({}) ", projectKeys, severity);
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }

        return sortByValue(issuesByRule);
    }

    /**
     * <p>
     * Get all issues by project in this scenario with date for createdBefore/after in the history.
     * </p>
     *
     * @param projectKeys a {@link java.util.List} object.
     * @param severity a {@link java.lang.String} object.
     * @param branchName The branch to get the issues
     * @param createdAfter a {@link java.lang.String} with the date after we look for issues
     * @param createdBefore a {@link java.lang.String} with the date before we look for issues
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getIssuesForSeverityByProjects(List<String> projectKeys, String severity, String branchName, String createdAfter,
                                                            String createdBefore) throws SonarQubeException {
        Map<String, Long> issuesByRule = new HashMap<>();
        try {
            Issues.SearchWsResponse response = searchIssuesForProjects(projectKeys, severity, branchName, createdAfter, createdBefore);
            response.getFacets().getFacetsList().forEach(facet -> facet.getValuesList().forEach(facetValue -> issuesByRule.put(facetValue.getVal(), facetValue.getCount())));
        } catch (HttpException e) {
            LOGGER.error("Error HTTP getting issues from projects ({}) from severity ({}) ", projectKeys, severity);
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.error("Error getting issues from projects ({}) from severity ({}) ", projectKeys, severity);
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }

        return sortByValue(issuesByRule);
    }

    /**
     * <p>
     * getIssuesForRule.
     * </p>
     *
     * @param projectKey a {@link java.lang.String} object.
     * @param rule a {@link java.lang.String} object.
     * @return a {@link java.util.List} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public List<Issues.Issue> getIssuesForRule(String projectKey, String rule) throws SonarQubeException {
        try {
            // The severity is an empty string, so the severity filter is sent as a one-element
            // list containing an empty value.
            return searchIssues(Collections.singletonList(projectKey), "", rule);
        } catch (HttpException e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_RULE, projectKey, rule));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_RULE, projectKey, rule));
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }
    }

    /**
     * <p>
     * getIssuesForRule.
     * </p>
     *
     * @param projectKey a {@link java.lang.String} object.
     * @param rule a {@link java.lang.String} object.
     * @param branch the branch to get the issues from
     * @return a {@link java.util.List} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public List<Issues.Issue> getIssuesForRule(String projectKey, String rule, String branch) throws SonarQubeException {
        try {
            return searchIssues(Collections.singletonList(projectKey), "", rule, branch);
        } catch (HttpException e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_RULE, projectKey, rule));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_RULE, projectKey, rule));
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }
    }

    /**
     * <p>
     * getIssuesForRule.
     * </p>
     *
     * @param projectKey a {@link java.lang.String} object.
     * @param severity a {@link java.lang.String} object.
     * @param rule a {@link java.lang.String} object.
     * @param branch The branch to get the issues from
     * @return a {@link java.util.List} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public List<Issues.Issue> getIssuesForRule(String projectKey, String severity, String rule, String branch) throws SonarQubeException {
        try {
            return searchIssues(Collections.singletonList(projectKey), severity, rule, branch);
        } catch (HttpException e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_RULE, projectKey, rule));
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (Exception e) {
            LOGGER.error(String.format(ERROR_GETTING_ISSUE_FROM_RULE, projectKey, rule));
            throw new SonarQubeException(String.format(ERROR_GETTING_ISSUES, e.getMessage()));
        }
    }

    private List<Issues.Issue> searchIssues(List<String> projectKey, String severity, String rule) {
        return searchIssues(projectKey, severity, rule, null);
    }

    /**
     * The severity is always set as a one-element list, and the rule filter is applied only when
     * non-empty. The "rules" additional field is requested so the response carries rule details,
     * and 500 issues are fetched per page.
     */
    private List<Issues.Issue> searchIssues(List<String> projectKey, String severity, String rule, String branch) {
        SearchRequest request = new SearchRequest();
        request.setSeverities(Collections.singletonList(severity));
        request.setComponentKeys(projectKey);
        request.setResolved(FALSE);
        request.setFacets(Collections.singletonList(RULES));
        request.setAdditionalFields(Collections.singletonList(RULES));
        // 500 is the page size. Paging below divides the reported total by the page size returned
        // in the response.
        request.setPs("500");

        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        if (rule != null && !rule.isEmpty()) {
            request.setRules(Collections.singletonList(rule));
        }

        Issues.SearchWsResponse response = wsClient.issues().search(request);
        List<Issues.Issue> issues = new ArrayList<>(response.getIssuesList());

        // This only warns. The page cap below is what actually keeps the result to at most 20
        // pages.
        if (response.getTotal() > 10000) {
            LOGGER.warn(API_ISSUES_LIMIT_LOG_MESSAGE, response.getTotal());
        }

        // Pages are fetched only when the total is larger than the page size. The page count is
        // floor(total / ps) + 1, capped at 20. For example, a total of 1234 with ps 500 gives
        // floor(2.468) + 1 = 3 pages. The cap of 20 pages of 500 matches the 10000 issue limit
        // logged above.
        if (response.getTotal() > response.getPs()) {
            double page = Math.floor((double) response.getTotal() / response.getPs()) + 1;
            int totalPages = Math.min((int) page, 20);
            // Page 1 is already in the list, so the loop starts at page 2 and reuses the same
            // request with only the page number changed.
            for (int i = 2; i <= totalPages; i++) {
                request.setP(i + "");
                issues.addAll(wsClient.issues().search(request).getIssuesList());
            }
        }

        return issues;
    }

    /**
     * Fills the caller's allIssues list and rulesMap in place and returns nothing. One shared
     * rulesMap is passed across all severity calls, so it collects every rule seen. Passing an
     * empty types list asks for no type filter.
     */
    private void searchIssuesAndRules(List<String> projectKey, String branch, String severity, List<Issues.Issue> allIssues,
                                      Map<String, Common.Rule> rulesMap, List<String> types) {
        SearchRequest request = new SearchRequest();
        request.setSeverities(Collections.singletonList(severity));
        request.setComponentKeys(projectKey);
        request.setResolved(FALSE);
        request.setFacets(Collections.singletonList(RULES));
        request.setAdditionalFields(Collections.singletonList(RULES));
        request.setTypes(types);
        request.setPs("500");
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        Issues.SearchWsResponse response = wsClient.issues().search(request);
        allIssues.addAll(response.getIssuesList());
        response.getRules().getRulesList().forEach(rule -> rulesMap.putIfAbsent(rule.getKey(), rule));

        // Same warning threshold as searchIssues.
        if (response.getTotal() > 10000) {
            LOGGER.warn(API_ISSUES_LIMIT_LOG_MESSAGE, response.getTotal());
        }

        // Uses the same page formula and 20-page cap as searchIssues. Rules from every page are
        // merged with putIfAbsent, so the first Rule object seen for a key is the one kept.
        if (response.getTotal() > response.getPs()) {
            int pages = (int) Math.floor((double) response.getTotal() / response.getPs()) + 1;
            int totalPages = Math.min(pages, 20);
            for (int p = 2; p <= totalPages; p++) {
                request.setP(p + "");
                Issues.SearchWsResponse additionalResponse = wsClient.issues().search(request);
                allIssues.addAll(additionalResponse.getIssuesList());
                additionalResponse.getRules().getRulesList().forEach(rule -> rulesMap.putIfAbsent(rule.getKey(), rule));
            }
        }
    }

    /**
     * Asks for hotspot issues still in TO_REVIEW, with no severity or type filter. Each page goes
     * through getSecurityHotspotsIssues, which replaces the severity on every issue.
     */
    private void searchSecurityHotspotsIssues(List<String> projectKey, String branch, List<Issues.Issue> allIssues,
                                              Map<String, Common.Rule> rulesMap) throws SonarQubeException {
        SearchRequest request = new SearchRequest();
        request.setComponentKeys(projectKey);
        request.setAdditionalFields(Collections.singletonList(RULES));
        request.setPs("500");
        request.setStatuses(Collections.singletonList("TO_REVIEW"));
        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        Issues.SearchWsResponse response = wsClient.issues().search(request);
        allIssues.addAll(getSecurityHotspotsIssues(response));
        response.getRules().getRulesList().forEach(rule -> rulesMap.putIfAbsent(rule.getKey(), rule));

        if (response.getTotal() > 10000) {
            LOGGER.warn(API_ISSUES_LIMIT_LOG_MESSAGE, response.getTotal());
        }

        if (response.getTotal() > response.getPs()) {
            int pages = (int) Math.floor((double) response.getTotal() / response.getPs()) + 1;
            int totalPages = Math.min(pages, 20);
            for (int p = 2; p <= totalPages; p++) {
                request.setP(p + "");
                Issues.SearchWsResponse additionalResponse = wsClient.issues().search(request);
                allIssues.addAll(getSecurityHotspotsIssues(additionalResponse));
                additionalResponse.getRules().getRulesList().forEach(rule -> rulesMap.putIfAbsent(rule.getKey(), rule));
            }
        }
    }

    /**
     * Rebuilds each issue with the default severity of its rule, taken from SonarQubeRuleManager.
     * This costs one rule lookup per issue. Common.Severity.valueOf throws
     * IllegalArgumentException if the rule severity is not a Severity enum name.
     */
    private List<Issues.Issue> getSecurityHotspotsIssues(Issues.SearchWsResponse response) throws SonarQubeException {
        List<Issues.Issue> issues = new ArrayList<>();

        for (Issues.Issue issue : response.getIssuesList()) {
            String severity = SonarQubeRuleManager.getRule(wsClient, issue.getRule()).getSeverity();
            issues.add(Issues.Issue.newBuilder(issue).setSeverity(Common.Severity.valueOf(severity)).build());
        }

        return issues;
    }

    /**
     * Asks only for the "types" facet on unresolved issues. Null or empty projects, authors or
     * branch leave that filter unset.
     */
    private Issues.SearchWsResponse searchIssuesForTypeByAuthor(List<String> projectKeys, List<String> authors, String branch) {
        SearchRequest request = new SearchRequest();
        request.setResolved(FALSE);
        request.setFacets(Collections.singletonList("types"));

        if (projectKeys != null && !projectKeys.isEmpty()) {
            request.setProjects(projectKeys);
        }

        if (authors != null && !authors.isEmpty()) {
            request.setAuthor(authors);
        }

        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        return wsClient.issues().search(request);
    }

    /**
     * An empty rule string means no rule filter. A null rule would throw here, because isEmpty is
     * called without a null check.
     */
    private Issues.SearchWsResponse searchIssuesForRules(List<String> projectKeys, List<String> authors,
                                                         String severity, String rule, String branch) {
        SearchRequest request = new SearchRequest();
        request.setSeverities(Collections.singletonList(severity));
        request.setResolved(FALSE);
        request.setFacets(Collections.singletonList(RULES));
        request.setAdditionalFields(Collections.singletonList(RULES));

        if (projectKeys != null && !projectKeys.isEmpty()) {
            request.setProjects(projectKeys);
        }

        if (authors != null && !authors.isEmpty()) {
            request.setAuthor(authors);
        }

        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        if (!rule.isEmpty()) {
            request.setRules(Collections.singletonList(rule));
        }

        return wsClient.issues().search(request);
    }

    /**
     * createdAfter and createdBefore are passed to the request unchanged, including null.
     */
    private Issues.SearchWsResponse searchIssuesForRules(List<String> projectKeys, String severity, String rule, String branch,
                                                         String createdAfter, String createdBefore) {
        SearchRequest request = new SearchRequest();
        request.setSeverities(Collections.singletonList(severity));
        request.setProjects(projectKeys);
        request.setResolved(FALSE);
        request.setFacets(Collections.singletonList(RULES));
        request.setAdditionalFields(Collections.singletonList(RULES));
        request.setCreatedAfter(createdAfter);
        request.setCreatedBefore(createdBefore);

        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }
        if (!rule.isEmpty()) {
            request.setRules(Collections.singletonList(rule));
        }
        return wsClient.issues().search(request);
    }

    /**
     * The facet name depends on the server version; see getAuthorFacetsParam.
     */
    private Issues.SearchWsResponse searchIssuesForAuthors(List<String> projects, String severity, String branch,
                                                           String createdAfter, String createdBefore) {
        SearchRequest request = new SearchRequest();
        request.setSeverities(Collections.singletonList(severity));
        request.setProjects(projects);
        request.setResolved(FALSE);
        request.setFacets(Collections.singletonList(getAuthorFacetsParam(wsClient)));
        request.setCreatedAfter(createdAfter);
        request.setCreatedBefore(createdBefore);

        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        return wsClient.issues().search(request);
    }

    /**
     * <p>
     * Get issues by authors in a project or a list of projects.
     * If no project is given we ask for all the user issues.
     * If a single project is given we add the branch parameter. Otherwise (list of more than 1 project)
     * we ask for issues in the default branch
     * </p>
     *
     * @param authors a {@link java.util.List} list with author names to filter the issues to return.
     * @param projectKeys a {@link java.util.List} object.
     * @param branch a {@link java.lang.String} name of the branch
     * @return a {@link java.util.List} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public List<Issues.Issue> searchIssuesByAuthor(List<String> authors, List<String> projectKeys, String branch) throws SonarQubeException {
        // Both branch handling and pagination apply here. With exactly one project, the given
        // branch is used, or the project's main branch when none is given. With several projects
        // no branch is set. With no projects the search is not limited to any project.
        LOGGER.debug("Searching issues by author: ({}) and branch ({})", authors, branch);
        SearchRequest request = new SearchRequest();
        request.setResolved(FALSE);
        request.setAuthor(authors);
        request.setPs("500");

        if (projectKeys != null && !projectKeys.isEmpty()) {
            request.setProjects(projectKeys);

            if (projectKeys.size() == 1) {
                if (branch != null && !branch.isEmpty()) {
                    request.setBranch(branch);
                } else {
                    // Resolving the main branch costs two extra server calls: one to list the
                    // branches and one to pick the main one.
                    request.setBranch(SonarQubeProjectManager.getProjectMainBranch(wsClient,
                            SonarQubeProjectManager.getProjectBranches(wsClient, projectKeys.get(0), userLocale), userLocale)
                            .getName());
                }
            }
        }

        Issues.SearchWsResponse response = wsClient.issues().search(request);

        List<Issues.Issue> issues = new ArrayList<>(response.getIssuesList());

        if (response.getTotal() > 10000) {
            LOGGER.warn(API_ISSUES_LIMIT_LOG_MESSAGE, response.getTotal());
        }

        // Same paging rule as searchIssues: floor(total / 500) + 1 pages, at most 20.
        if (response.getTotal() > response.getPs()) {
            double page = Math.floor((double) response.getTotal() / response.getPs()) + 1;
            int totalPages = Math.min((int) page, 20);
            for (int i = 2; i <= totalPages; i++) {
                request.setP(i + "");
                issues.addAll(wsClient.issues().search(request).getIssuesList());
            }
        }

        return issues;
    }

    /**
     * Counts issues per project by asking for the "projects" facet.
     */
    private Issues.SearchWsResponse searchIssuesForProjects(List<String> projects, String severity, String branch, String createdAfter,
                                                            String createdBefore) {
        SearchRequest request = new SearchRequest();
        request.setSeverities(Collections.singletonList(severity));
        request.setProjects(projects);
        // Only the projects facet is requested, so the result maps each project to its count of
        // unresolved issues.
        request.setResolved(FALSE); //Select only unresolved issues
        request.setFacets(Collections.singletonList("projects"));
        request.setCreatedAfter(createdAfter);
        request.setCreatedBefore(createdBefore);

        if (branch != null && !branch.isEmpty()) {
            request.setBranch(branch);
        }

        return wsClient.issues().search(request);
    }

    /**
     * <p>
     * getBugRules.
     * </p>
     *
     * @param applicationIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getBugRulesByAuthor(List<String> applicationIds, String branch) throws SonarQubeException {
        // The list is passed as authors with no projects, so the search counts issues for those
        // authors across all projects.
        return getIssuesForType(null, applicationIds, BUG, branch);
    }

    /**
     * <p>
     * getBugRulesFromResourceIds.
     * </p>
     *
     * @param projectRepoIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getBugRulesFromResourceIdsByAuthor(List<String> projectRepoIds, List<String> authors, String branch)
            throws SonarQubeException {
        return getIssuesForType(projectRepoIds, authors, BUG, branch);
    }

    /**
     * <p>
     * getVulnerabilityRules.
     * </p>
     *
     * @param applicationIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getVulnerabilityRulesByAuthor(List<String> applicationIds, String branch) throws SonarQubeException {
        return getIssuesForType(null, applicationIds, VULNERABILITY, branch);
    }

    /**
     * <p>
     * getVulnerabilityRulesFromResourceIds.
     * </p>
     *
     * @param projectRepoIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getVulnerabilityRulesFromResourceIdsByAuthor(List<String> projectRepoIds, List<String> authors,
                                                                          String branch) throws SonarQubeException {
        return getIssuesForType(projectRepoIds, authors, VULNERABILITY, branch);
    }

    /**
     * <p>
     * getCodeSmellsRules.
     * </p>
     *
     * @param applicationIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getCodeSmellsRulesByAuthor(List<String> applicationIds, String branch) throws SonarQubeException {
        return getIssuesForType(null, applicationIds, CODE_SMELL, branch);
    }

    /**
     * <p>
     * getCodeSmellsRulesFromResourceIds.
     * </p>
     *
     * @param projectRepoIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getCodeSmellsRulesFromResourceIdsByAuthor(List<String> projectRepoIds, List<String> authors, String branch)
            throws SonarQubeException {
        return getIssuesForType(projectRepoIds, authors, CODE_SMELL, branch);
    }

    /**
     * <p>
     * getBlockerRules.
     * </p>
     *
     * @param applicationIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getBlockerRulesByAuthor(List<String> applicationIds, String branch) throws SonarQubeException {
        // Null projects leave the project filter unset, so blocker issues are counted per rule for
        // the given authors across all projects.
        return getIssuesForSeverity(null, applicationIds, BLOCKER, branch);
    }

    /**
     * <p>
     * getBlockerRulesFromResourceIds.
     * </p>
     *
     * @param projectRepoIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getBlockerRulesFromResourceIdsByAuthor(List<String> projectRepoIds, List<String> authors, String branch)
            throws SonarQubeException {
        return getIssuesForSeverity(projectRepoIds, authors, BLOCKER, branch);
    }

    /**
     * <p>
     * getCriticalRules.
     * </p>
     *
     * @param applicationIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getCriticalRulesByAuthor(List<String> applicationIds, String branch) throws SonarQubeException {
        return getIssuesForSeverity(null, applicationIds, CRITICAL, branch);
    }

    /**
     * <p>
     * getCriticalRulesFromResourceIds.
     * </p>
     *
     * @param projectRepoIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getCriticalRulesFromResourceIdsByAuthor(List<String> projectRepoIds, List<String> authors, String branch)
            throws SonarQubeException {
        return getIssuesForSeverity(projectRepoIds, authors, CRITICAL, branch);
    }

    /**
     * <p>
     * getMajorRules.
     * </p>
     *
     * @param applicationIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getMajorRulesByAuthor(List<String> applicationIds, String branch) throws SonarQubeException {
        return getIssuesForSeverity(null, applicationIds, MAJOR, branch);
    }

    /**
     * <p>
     * getMajorRulesFromResourceIds.
     * </p>
     *
     * @param projectRepoIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getMajorRulesFromResourceIdsByAuthor(List<String> projectRepoIds, List<String> authors, String branch)
            throws SonarQubeException {
        return getIssuesForSeverity(projectRepoIds, authors, MAJOR, branch);
    }

    /**
     * <p>
     * getMinorRules.
     * </p>
     *
     * @param applicationIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getMinorRulesByAuthor(List<String> applicationIds, String branch) throws SonarQubeException {
        return getIssuesForSeverity(null, applicationIds, MINOR, branch);
    }

    /**
     * <p>
     * getMinorRulesFromResourceIds.
     * </p>
     *
     * @param projectRepoIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getMinorRulesFromResourceIdsByAuthor(List<String> projectRepoIds, List<String> authors, String branch)
            throws SonarQubeException {
        return getIssuesForSeverity(projectRepoIds, authors, MINOR, branch);
    }

    /**
     * <p>
     * getInfoRules.
     * </p>
     *
     * @param applicationIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getInfoRules(List<String> applicationIds, String branch) throws SonarQubeException {
        // Unlike the other ByAuthor and applicationIds variants, this one passes the list as
        // projects, not as authors.
        return getIssuesForSeverity(applicationIds, null, INFO, branch);
    }

    /**
     * <p>
     * getInfoRulesFromResourceIds.
     * </p>
     *
     * @param projectRepoIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getInfoRulesFromResourceIdsByAuthor(List<String> projectRepoIds, List<String> authors, String branch)
            throws SonarQubeException {
        return getIssuesForSeverity(projectRepoIds, authors, INFO, branch);
    }

    /**
     * <p>
     * getInfoRulesFromApplicationIds.
     * </p>
     *
     * @param applicationIds a {@link java.util.List} object.
     * @param branch
     * @return a {@link java.util.Map} object.
     * @throws SonarQubeException a {@link es.lornelio.exceptions.SonarQubeException} object.
     */
    public Map<String, Long> getInfoRulesByAuthor(List<String> applicationIds, String branch) throws SonarQubeException {
        return getIssuesForSeverity(null, applicationIds, INFO, branch);
    }

    /**
     * Get all the issues breakdown in a project for a list of types (BUGS, VULNERABILITIES and/or CODE_SMELLS)
     * In this function issue information is only returned if addIssues param is true
     *
     * @param projectKey A SonarQube server project key
     * @param projectBranch A SonarQube project branch name
     * @param addIssues If true, return all the issues of the single project
     * @param types issue types to filter the returned issues, if empty BUGS, VULNERABILITIES and CODE_SMELLS are requested
     * @return a {@link SonarQubeIssuesBreakdown} object.
     * @throws SonarQubeException If any error occurs
     */
    public SonarQubeIssuesBreakdown getIssueBreakdown(String projectKey, String projectBranch, boolean addIssues,
                                                      SonarQubeIssueType... types) throws SonarQubeException {
        // Wraps the single project key in a one-element list. The types array is passed through
        // unchanged.
        return getIssueBreakdown(Collections.singletonList(projectKey), projectBranch, addIssues, types);
    }

    /**
     * Get issues breakdown from a project (single project) including all the issues information and also the most relevant issue information
     *
     * @param projectKey A SonarQube server project key
     * @param projectBranch A SonarQube project branch name
     * @param addIssues If true, return all the issues of the single project
     * @return A SonarQubeIssueBreakdown object
     * @throws es.lornelio.exceptions.SonarQubeException If any error occurs
     */
    public SonarQubeIssuesBreakdown getIssueBreakdown(String projectKey, String projectBranch, boolean addIssues) throws SonarQubeException {
        return getIssueBreakdown(Collections.singletonList(projectKey), projectBranch, addIssues);
    }

    /**
     * Get issues breakdown from a project (single project) including all the issues information and also the most relevant issue information
     *
     * @param projectKey A SonarQube server project key
     * @param addIssues If true, return all the issues of the single project
     * @return A SonarQubeIssueBreakdown object
     * @throws es.lornelio.exceptions.SonarQubeException If any error occurs
     */
    public SonarQubeIssuesBreakdown getIssueBreakdown(String projectKey, boolean addIssues) throws SonarQubeException {
        return getIssueBreakdown(Collections.singletonList(projectKey), null, addIssues);
    }

    /**
     * Get issues breakdown from a project list including all the issues information and also the most relevant issue information
     *
     * @param listProjectKey A list of SonarQube server project keys
     * @param addIssues If true, return all the issues of the list of projects
     * @return A {@link SonarQubeIssuesBreakdown} object
     * @throws es.lornelio.exceptions.SonarQubeException If any error occurs
     */
    public SonarQubeIssuesBreakdown getIssueBreakdown(List<String> listProjectKey, boolean addIssues) throws SonarQubeException {
        // With no branch given, SonarQubeIssueType.ALL is used as the type selection.
        return getIssueBreakdown(listProjectKey, null, addIssues, SonarQubeIssueType.ALL);
    }

    /**
     * Get issues breakdown from a project list including all the issues information and also the most relevant
     * issue information
     *
     * @param listProjectKey A list of SonarQube server project keys
     * @param projectBranch A SonarQube project branch name
     * @param addIssues If true, return all the issues of the list of projects
     * @return A {@link SonarQubeIssuesBreakdown} object
     * @throws es.lornelio.exceptions.SonarQubeException If any error occurs
     */
    public SonarQubeIssuesBreakdown getIssueBreakdown(List<String> listProjectKey, String projectBranch,
                                                      boolean addIssues) throws SonarQubeException {
        return getIssueBreakdown(listProjectKey, projectBranch, addIssues, SonarQubeIssueType.ALL);
    }

    /**
     * Get issues breakdown from a project list including all the issues information and also the most relevant issue information
     *
     * @param listProjectKey A list of SonarQube server project keys
     * @param addIssues If true, return all the issues of the list of projects
     * @param types issue types to filter the returned issues, if empty BUGS, VULNERABILITIES and CODE_SMELLS are requested
     * @return A {@link SonarQubeIssuesBreakdown} object
     * @throws es.lornelio.exceptions.SonarQubeException If any error occurs
     */
    public SonarQubeIssuesBreakdown getIssueBreakdown(List<String> listProjectKey, boolean addIssues,
                                                      SonarQubeIssueType... types) throws SonarQubeException {
        return getIssueBreakdown(listProjectKey, null, addIssues, types);
    }

    /**
     * Get issues breakdown from a project list including all the issues information and also the most relevant issue information
     *
     * @param listProjectKey A list of SonarQube server project keys
     * @param projectBranch A SonarQube project branch name
     * @param addIssues If true, return all the issues of the list of projects
     * @param types issue types to filter the returned issues, if empty BUGS, VULNERABILITIES and CODE_SMELLS are requested
     * @return A SonarQubeIssuesBreakdown object
     * @throws es.lornelio.exceptions.SonarQubeException If any error occurs
     */
    public SonarQubeIssuesBreakdown getIssueBreakdown(List<String> listProjectKey, String projectBranch, boolean addIssues,
                                                      SonarQubeIssueType... types) throws SonarQubeException {
        // Builds the breakdown in two phases. The first phase always runs facet searches that give
        // counts per rule for each enabled type and severity. The second phase runs only when
        // addIssues is true: it fetches the issues themselves and joins them to the rule counts.
        // Any exception, including a SonarQubeException, is wrapped in a new SonarQubeException.
        SonarQubeIssuesBreakdown breakdown = new SonarQubeIssuesBreakdown();
        try {
            Map<String, Long> allRules = new HashMap<>();
            Map<String, Long> blockerRules = new HashMap<>();
            Map<String, Long> criticalRules = new HashMap<>();
            Map<String, Long> majorRules = new HashMap<>();
            Map<String, Long> minorRules = new HashMap<>();
            Map<String, Long> infoRules = new HashMap<>();

            // Which types are enabled is decided by the ParamsUtils.add* checks on this list. The
            // same checks are repeated in the addIssues phase, so both phases cover the same
            // types.
            List<SonarQubeIssueType> selectedTypes = Arrays.asList(types);
            // Collects the enabled type names in the order bugs, vulnerabilities, code smells. It
            // is then used as the type filter for the issue searches in the addIssues phase.
            List<String> projectTypes = new ArrayList<>();

            Map<String, Long> bugsBlockerRules = new HashMap<>();
            Map<String, Long> bugsCriticalRules = new HashMap<>();
            Map<String, Long> bugsMajorRules = new HashMap<>();
            Map<String, Long> bugsMinorRules = new HashMap<>();
            Map<String, Long> bugsInfoRules = new HashMap<>();

            if (ParamsUtils.addBugs(selectedTypes)) {
                projectTypes.add(BUG);
                bugsBlockerRules.putAll(getIssuesByRule(listProjectKey, projectBranch, BUG, BLOCKER));
                // putAll means that if the same rule key appears under more than one type at a
                // given severity, the count from the type processed later replaces the earlier
                // one.
                blockerRules.putAll(bugsBlockerRules);
                breakdown.setBlockerBugsRules(bugsBlockerRules);

                bugsCriticalRules.putAll(getIssuesByRule(listProjectKey, projectBranch, BUG, CRITICAL));
                criticalRules.putAll(bugsCriticalRules);
                breakdown.setCriticalBugsRules(bugsCriticalRules);

                bugsMajorRules.putAll(getIssuesByRule(listProjectKey, projectBranch, BUG, MAJOR));
                majorRules.putAll(bugsMajorRules);
                breakdown.setMajorBugsRules(bugsMajorRules);

                bugsMinorRules.putAll(getIssuesByRule(listProjectKey, projectBranch, BUG, MINOR));
                minorRules.putAll(bugsMinorRules);
                breakdown.setMinorBugsRules(bugsMinorRules);

                bugsInfoRules.putAll(getIssuesByRule(listProjectKey, projectBranch, BUG, INFO));
                infoRules.putAll(bugsInfoRules);
                breakdown.setInfoBugsRules(bugsInfoRules);

                breakdown.setTotalBlockerBugsIssues(getTotalValuesByMap(bugsBlockerRules));
                breakdown.setTotalCriticalBugsIssues(getTotalValuesByMap(bugsCriticalRules));
                breakdown.setTotalMajorBugsIssues(getTotalValuesByMap(bugsMajorRules));
                breakdown.setTotalMinorBugsIssues(getTotalValuesByMap(bugsMinorRules));
                breakdown.setTotalInfoBugsIssues(getTotalValuesByMap(bugsInfoRules));
            }

            Map<String, Long> vulnerabilityBlockerRules = new HashMap<>();
            Map<String, Long> vulnerabilityCriticalRules = new HashMap<>();
            Map<String, Long> vulnerabilityMajorRules = new HashMap<>();
            Map<String, Long> vulnerabilityMinorRules = new HashMap<>();
            Map<String, Long> vulnerabilityInfoRules = new HashMap<>();

            if (ParamsUtils.addVulnerabilities(selectedTypes)) {
                projectTypes.add(VULNERABILITY);
                vulnerabilityBlockerRules.putAll(getIssuesByRule(listProjectKey, projectBranch, VULNERABILITY, BLOCKER));
                blockerRules.putAll(vulnerabilityBlockerRules);
                breakdown.setBlockerVulnerabilitiesRules(vulnerabilityBlockerRules);

                vulnerabilityCriticalRules.putAll(getIssuesByRule(listProjectKey, projectBranch, VULNERABILITY, CRITICAL));
                criticalRules.putAll(vulnerabilityCriticalRules);
                breakdown.setCriticalVulnerabilitiesRules(vulnerabilityCriticalRules);

                vulnerabilityMajorRules.putAll(getIssuesByRule(listProjectKey, projectBranch, VULNERABILITY, MAJOR));
                majorRules.putAll(vulnerabilityMajorRules);
                breakdown.setMajorVulnerabilitiesRules(vulnerabilityMajorRules);

                vulnerabilityMinorRules.putAll(getIssuesByRule(listProjectKey, projectBranch, VULNERABILITY, MINOR));
                minorRules.putAll(vulnerabilityMinorRules);
                breakdown.setMinorVulnerabilitiesRules(vulnerabilityMinorRules);

                vulnerabilityInfoRules.putAll(getIssuesByRule(listProjectKey, projectBranch, VULNERABILITY, INFO));
                infoRules.putAll(vulnerabilityInfoRules);
                breakdown.setInfoVulnerabilitiesRules(vulnerabilityInfoRules);

                breakdown.setTotalBlockerVulnerabilitiesIssues(getTotalValuesByMap(vulnerabilityBlockerRules));
                breakdown.setTotalCriticalVulnerabilitiesIssues(getTotalValuesByMap(vulnerabilityCriticalRules));
                breakdown.setTotalMajorVulnerabilitiesIssues(getTotalValuesByMap(vulnerabilityMajorRules));
                breakdown.setTotalMinorVulnerabilitiesIssues(getTotalValuesByMap(vulnerabilityMinorRules));
                breakdown.setTotalInfoVulnerabilitiesIssues(getTotalValuesByMap(vulnerabilityInfoRules));
            }

            Map<String, Long> codeSmellBlockerRules = new HashMap<>();
            Map<String, Long> codeSmellCriticalRules = new HashMap<>();
            Map<String, Long> codeSmellMajorRules = new HashMap<>();
            Map<String, Long> codeSmellMinorRules = new HashMap<>();
            Map<String, Long> codeSmellInfoRules = new HashMap<>();

            if (ParamsUtils.addCodeSmells(selectedTypes)) {
                projectTypes.add(CODE_SMELL);
                codeSmellBlockerRules.putAll(getIssuesByRule(listProjectKey, projectBranch, CODE_SMELL, BLOCKER));
                blockerRules.putAll(codeSmellBlockerRules);
                breakdown.setBlockerCodeSmellsRules(codeSmellBlockerRules);

                codeSmellCriticalRules.putAll(getIssuesByRule(listProjectKey, projectBranch, CODE_SMELL, CRITICAL));
                criticalRules.putAll(codeSmellCriticalRules);
                breakdown.setCriticalCodeSmellsRules(codeSmellCriticalRules);

                codeSmellMajorRules.putAll(getIssuesByRule(listProjectKey, projectBranch, CODE_SMELL, MAJOR));
                majorRules.putAll(codeSmellMajorRules);
                breakdown.setMajorCodeSmellsRules(codeSmellMajorRules);

                codeSmellMinorRules.putAll(getIssuesByRule(listProjectKey, projectBranch, CODE_SMELL, MINOR));
                minorRules.putAll(codeSmellMinorRules);
                breakdown.setMinorCodeSmellsRules(codeSmellMinorRules);

                codeSmellInfoRules.putAll(getIssuesByRule(listProjectKey, projectBranch, CODE_SMELL, INFO));
                infoRules.putAll(codeSmellInfoRules);
                breakdown.setInfoCodeSmellsRules(codeSmellInfoRules);

                breakdown.setTotalBlockerCodeSmellsIssues(getTotalValuesByMap(codeSmellBlockerRules));
                breakdown.setTotalCriticalCodeSmellsIssues(getTotalValuesByMap(codeSmellCriticalRules));
                breakdown.setTotalMajorCodeSmellsIssues(getTotalValuesByMap(codeSmellMajorRules));
                breakdown.setTotalMinorCodeSmellsIssues(getTotalValuesByMap(codeSmellMinorRules));
                breakdown.setTotalInfoCodeSmellsIssues(getTotalValuesByMap(codeSmellInfoRules));
            }

            // allRules is keyed only by rule. If a rule appears at several severities, the later
            // putAll wins, in the order blocker, critical, major, minor, info.
            allRules.putAll(blockerRules);
            allRules.putAll(criticalRules);
            allRules.putAll(majorRules);
            allRules.putAll(minorRules);
            allRules.putAll(infoRules);

            breakdown.setBlockerRules(sortByValue(blockerRules));
            breakdown.setCriticalRules(sortByValue(criticalRules));
            breakdown.setMajorRules(sortByValue(majorRules));
            breakdown.setMinorRules(sortByValue(minorRules));
            breakdown.setInfoRules(sortByValue(infoRules));

            // The total is the sum of the five merged severity maps, so it carries the same
            // overwrite behaviour as those maps.
            breakdown.setTotalIssuesCount(getTotalValuesByMap(blockerRules) + getTotalValuesByMap(criticalRules) +
                    getTotalValuesByMap(majorRules) + getTotalValuesByMap(minorRules) + getTotalValuesByMap(infoRules));
            breakdown.setTotalBlockerIssues(getTotalValuesByMap(blockerRules));
            breakdown.setTotalCriticalIssues(getTotalValuesByMap(criticalRules));
            breakdown.setTotalMajorIssues(getTotalValuesByMap(majorRules));
            breakdown.setTotalMinorIssues(getTotalValuesByMap(minorRules));
            breakdown.setTotalInfoIssues(getTotalValuesByMap(infoRules));

            if (addIssues) {
                List<String> issueKeys = new ArrayList<>();
                Map<String, Common.Rule> rulesMap = new HashMap<>();

                List<Issues.Issue> blockerIssues = new ArrayList<>();
                searchIssuesAndRules(listProjectKey, projectBranch, BLOCKER, blockerIssues, rulesMap, projectTypes);
                breakdown.setBlockerIssues(blockerIssues);
                // allIssues is started from the blocker issues and then extended in severity
                // order. The per-severity lists are kept separately for the per-type splits below.
                List<Issues.Issue> allIssues = new ArrayList<>(blockerIssues);

                List<Issues.Issue> criticalIssues = new ArrayList<>();
                searchIssuesAndRules(listProjectKey, projectBranch, CRITICAL, criticalIssues, rulesMap, projectTypes);
                allIssues.addAll(criticalIssues);
                breakdown.setCriticalIssues(criticalIssues);

                List<Issues.Issue> majorIssues = new ArrayList<>();
                searchIssuesAndRules(listProjectKey, projectBranch, MAJOR, majorIssues, rulesMap, projectTypes);
                allIssues.addAll(majorIssues);
                breakdown.setMajorIssues(majorIssues);

                List<Issues.Issue> minorIssues = new ArrayList<>();
                searchIssuesAndRules(listProjectKey, projectBranch, MINOR, minorIssues, rulesMap, projectTypes);
                allIssues.addAll(minorIssues);
                breakdown.setMinorIssues(minorIssues);

                List<Issues.Issue> infoIssues = new ArrayList<>();
                searchIssuesAndRules(listProjectKey, projectBranch, INFO, infoIssues, rulesMap, projectTypes);
                allIssues.addAll(infoIssues);
                breakdown.setInfoIssues(infoIssues);

                // If API URL is the one for the new API endpoint we don't need to search and include Security Hotspots
                if (!SonarQubeHotspotManager.useHotspotApiEndpoint(wsClient.wsConnector().baseUrl(),
                        SonarQubeServerManager.getSonarQubeVersion(wsClient))) {
                    // Hotspots are added only to allIssues and allRules, not to the per-severity
                    // lists. They therefore appear in the overall per-rule list and in the issue
                    // keys, but not in the per-type breakdowns.
                    searchSecurityHotspotsIssues(listProjectKey, projectBranch, allIssues, rulesMap);
                    // An empty severity string leaves the severity filter unset in
                    // getIssuesByRule, so hotspot counts for all severities are merged.
                    allRules.putAll(getIssuesByRule(listProjectKey, projectBranch, SECURITY_HOTSPOT, ""));
                }

                // Keys are collected after the hotspots are appended, so they cover every fetched
                // issue.
                allIssues.forEach(issue -> issueKeys.add(issue.getKey()));
                breakdown.setIssuesKeysList(issueKeys);

                if (ParamsUtils.addBugs(selectedTypes)) {
                    breakdown.setBlockerBugsIssues(getIssuesByType(blockerIssues, Common.RuleType.BUG));
                    breakdown.setCriticalBugsIssues(getIssuesByType(criticalIssues, Common.RuleType.BUG));
                    breakdown.setMajorBugsIssues(getIssuesByType(majorIssues, Common.RuleType.BUG));
                    breakdown.setMinorBugsIssues(getIssuesByType(minorIssues, Common.RuleType.BUG));
                    breakdown.setInfoBugsIssues(getIssuesByType(infoIssues, Common.RuleType.BUG));

                    breakdown.setBlockerSonarQubeBugsIssuesPerRule(getIssuesPerRuleList(bugsBlockerRules, rulesMap, blockerIssues,
                            listProjectKey, projectBranch));
                    breakdown.setCriticalSonarQubeBugsIssuesPerRule(getIssuesPerRuleList(bugsCriticalRules, rulesMap, criticalIssues,
                            listProjectKey, projectBranch));
                    breakdown.setMajorSonarQubeBugsIssuesPerRule(getIssuesPerRuleList(bugsMajorRules, rulesMap, majorIssues, listProjectKey,
                            projectBranch));
                    breakdown.setMinorSonarQubeBugsIssuesPerRule(getIssuesPerRuleList(bugsMinorRules, rulesMap, minorIssues, listProjectKey,
                            projectBranch));
                    breakdown.setInfoSonarQubeBugsIssuesPerRule(getIssuesPerRuleList(bugsInfoRules, rulesMap, infoIssues, listProjectKey,
                            projectBranch));
                }

                if (ParamsUtils.addVulnerabilities(selectedTypes)) {
                    breakdown.setBlockerVulnerabilitiesIssues(getIssuesByType(blockerIssues, Common.RuleType.VULNERABILITY));
                    breakdown.setCriticalVulnerabilitiesIssues(getIssuesByType(criticalIssues, Common.RuleType.VULNERABILITY));
                    breakdown.setMajorVulnerabilitiesIssues(getIssuesByType(majorIssues, Common.RuleType.VULNERABILITY));
                    breakdown.setMinorVulnerabilitiesIssues(getIssuesByType(minorIssues, Common.RuleType.VULNERABILITY));
                    breakdown.setInfoVulnerabilitiesIssues(getIssuesByType(infoIssues, Common.RuleType.VULNERABILITY));

                    breakdown.setBlockerSonarQubeVulnerabilitiesIssuesPerRule(getIssuesPerRuleList(vulnerabilityBlockerRules, rulesMap,
                            blockerIssues, listProjectKey, projectBranch));
                    breakdown.setCriticalSonarQubeVulnerabilitiesIssuesPerRule(getIssuesPerRuleList(vulnerabilityCriticalRules, rulesMap,
                            criticalIssues, listProjectKey, projectBranch));
                    breakdown.setMajorSonarQubeVulnerabilitiesIssuesPerRule(getIssuesPerRuleList(vulnerabilityMajorRules, rulesMap,
                            majorIssues, listProjectKey, projectBranch));
                    breakdown.setMinorSonarQubeVulnerabilitiesIssuesPerRule(getIssuesPerRuleList(vulnerabilityMinorRules, rulesMap,
                            minorIssues, listProjectKey, projectBranch));
                    breakdown.setInfoSonarQubeVulnerabilitiesIssuesPerRule(getIssuesPerRuleList(vulnerabilityInfoRules, rulesMap,
                            infoIssues, listProjectKey, projectBranch));
                }

                if (ParamsUtils.addCodeSmells(selectedTypes)) {
                    breakdown.setBlockerCodeSmellsIssues(getIssuesByType(blockerIssues, Common.RuleType.CODE_SMELL));
                    breakdown.setCriticalCodeSmellsIssues(getIssuesByType(criticalIssues, Common.RuleType.CODE_SMELL));
                    breakdown.setMajorCodeSmellsIssues(getIssuesByType(majorIssues, Common.RuleType.CODE_SMELL));
                    breakdown.setMinorCodeSmellsIssues(getIssuesByType(minorIssues, Common.RuleType.CODE_SMELL));
                    breakdown.setInfoCodeSmellsIssues(getIssuesByType(infoIssues, Common.RuleType.CODE_SMELL));

                    breakdown.setBlockerSonarQubeCodeSmellsIssuesPerRule(getIssuesPerRuleList(codeSmellBlockerRules, rulesMap,
                            blockerIssues, listProjectKey, projectBranch));
                    breakdown.setCriticalSonarQubeCodeSmellsIssuesPerRule(getIssuesPerRuleList(codeSmellCriticalRules, rulesMap,
                            criticalIssues, listProjectKey, projectBranch));
                    breakdown.setMajorSonarQubeCodeSmellsIssuesPerRule(getIssuesPerRuleList(codeSmellMajorRules, rulesMap, majorIssues,
                            listProjectKey, projectBranch));
                    breakdown.setMinorSonarQubeCodeSmellsIssuesPerRule(getIssuesPerRuleList(codeSmellMinorRules, rulesMap, minorIssues,
                            listProjectKey, projectBranch));
                    breakdown.setInfoSonarQubeCodeSmellsIssuesPerRule(getIssuesPerRuleList(codeSmellInfoRules, rulesMap, infoIssues,
                            listProjectKey, projectBranch));
                }

                // The overall per-rule list is built from allRules sorted by count.
                // getIssuesPerRuleList then reorders it by severity.
                List<SonarQubeIssuesPerRule> listIssuesPerRuleBySeverity =
                        new ArrayList<>(getIssuesPerRuleList(sortByValue(allRules), rulesMap, allIssues, listProjectKey, projectBranch));

                breakdown.setSonarQubeIssuesPerRuleBySeverity(listIssuesPerRuleBySeverity);
                // The second view sorts the same entries by issue count, largest first.
                breakdown.setSonarQubeIssuesPerRuleBySize(listIssuesPerRuleBySeverity.stream()
                        .sorted(Comparator.comparing(SonarQubeIssuesPerRule::getIssueCount).reversed())
                        .collect(Collectors.toList()));

                breakdown.setIssueList(sortSonarQubeIssuesBySeverity(allIssues));
                breakdown.setRulesObjects(rulesMap);
                // The rule count is the number of distinct rules returned with the fetched issues,
                // not the number of keys in the facet counts.
                breakdown.setTotalRulesCount((long) rulesMap.size());
            }
        } catch (Exception exception) {
            LOGGER.error("Error getting SonarQubeIssueBreakdown, we throw a SonarQubeException");
            throw new SonarQubeException(exception);
        }

        return breakdown;
    }

    /**
     * <p>
     * Get the sorted list of issues by severity order (BLOCKER, CRITICAL, MAJOR, MINOR and INFO)
     * </p>
     *
     * @param initialList a {@link java.util.List<SonarQubeIssuesPerRule>} with the issues to sort
     * @return a {@link java.util.List<SonarQubeIssuesPerRule>}
     */
    private static List<SonarQubeIssuesPerRule> sortSonarQubeIssuesPerRuleListBySeverity(List<SonarQubeIssuesPerRule> initialList) {
        // Define the desired order using a List
        List<Common.Severity> severityOrder = Arrays.asList(Common.Severity.BLOCKER, Common.Severity.CRITICAL,
                Common.Severity.MAJOR, Common.Severity.MINOR, Common.Severity.INFO);
        // Uses the position in severityOrder as the sort key. Any severity not in the list gets -1
        // and sorts first. The stream sort is stable, so equal severities keep their incoming
        // order.
        return initialList.stream()
                .sorted(Comparator.comparing(item -> severityOrder.indexOf(item.getSeverity())))
                .collect(Collectors.toList());
    }

    /**
     * <p>
     * Get the sorted list of issues by severity order (BLOCKER, CRITICAL, MAJOR, MINOR and INFO)
     * </p>
     *
     * @param initialList a {@link java.util.List<Issues.Issue>} with the issues to sort
     * @return a {@link java.util.List<Issues.Issue>}
     */
    private static List<Issues.Issue> sortSonarQubeIssuesBySeverity(List<Issues.Issue> initialList) {
        // Define the desired order using a List
        List<Common.Severity> severityOrder = Arrays.asList(Common.Severity.BLOCKER, Common.Severity.CRITICAL,
                Common.Severity.MAJOR, Common.Severity.MINOR, Common.Severity.INFO);

        // Same severity ordering as above, applied to single issues.
        return initialList.stream()
                .sorted(Comparator.comparing(item -> severityOrder.indexOf(item.getSeverity())))
                .collect(Collectors.toList());
    }

    private Long getTotalValuesByMap(Map<String, Long> map) {
        // Each count is converted to int before summing, and the sum is returned as a Long. An
        // empty map gives 0.
        return (long) map.values().stream().mapToInt(Long::intValue).sum();
    }

    /**
     * Keeps only the issues whose type equals the given RuleType, in their original order.
     */
    private List<Issues.Issue> getIssuesByType(List<Issues.Issue> list, Common.RuleType type) {
        List<Issues.Issue> issueList = new ArrayList<>();
        list.forEach(issue -> {
            if (issue.getType().equals(type)) {
                issueList.add(issue);
            }
        });
        return issueList;
    }

    /**
     * Builds one entry per rule key in sortedMap. Each entry holds the rule's issues, taken from
     * issueList, and the rule's details, taken from rulesMap. An entry is kept only when at least
     * one issue matched and set a rule name, so rules missing from rulesMap or with no fetched
     * issue are dropped. The server version is fetched once per call and used to build the issue
     * URLs.
     */
    private List<SonarQubeIssuesPerRule> getIssuesPerRuleList(Map<String, Long> sortedMap, Map<String, Common.Rule> rulesMap,
                                                              List<Issues.Issue> issueList, List<String> listProjectKey, String branch)
            throws SonarQubeException {
        List<SonarQubeIssuesPerRule> list = new ArrayList<>();
        String sonarQubeVersion = SonarQubeServerManager.getSonarQubeVersion(wsClient);

        sortedMap.forEach((rule, count) -> {
            // rule variable is the rule key
            SonarQubeIssuesPerRule issuesPerRule = new SonarQubeIssuesPerRule();
            issuesPerRule.setRuleKey(rule);
            List<Issues.Issue> localIssueList = new ArrayList<>();
            List<String> localIssueKeysList = new ArrayList<>();

            issueList.forEach(issue -> {
                // Rule keys are compared ignoring case. The rulesMap lookup is case sensitive, so
                // it uses the exact key from the facet.
                if (issue.getRule().equalsIgnoreCase(rule) && rulesMap.containsKey(rule)) {
                    // Type and severity are set again for every matching issue, so the values from
                    // the last match remain.
                    issuesPerRule.setRuleType(issue.getType());
                    issuesPerRule.setSeverity(issue.getSeverity());
                    issuesPerRule.setRuleMessage(rulesMap.get(rule).getName());
                    issuesPerRule.setRuleLanguage(rulesMap.get(rule).getLang());
                    issuesPerRule.setRuleLanguageName(rulesMap.get(rule).getLangName());
                    issuesPerRule.setRuleStatus(rulesMap.get(rule).getStatus());
                    issuesPerRule.setIssueCount(count);
                    // Security hotspots get an empty severity, so the URL carries no severity
                    // filter for them.
                    String sonarQubeSeverity = issue.getType() == Common.RuleType.SECURITY_HOTSPOT ? "" : issue.getSeverity().name();
                    // With exactly one project the URL includes the branch. With several projects
                    // the multi-project URL is used, which takes no branch.
                    if (listProjectKey.size() == 1) {
                        issuesPerRule.setIssuesUrl(SonarQubeURLManager.getIssuesUrlWithSeverity(wsClient.wsConnector().baseUrl(),
                                listProjectKey.get(0), sonarQubeVersion, rule, branch, sonarQubeSeverity));
                    } else {
                        issuesPerRule.setIssuesUrl(SonarQubeURLManager.getIssuesWithSeverityMultiProjectUrl(
                                wsClient.wsConnector().baseUrl(), listProjectKey, Collections.emptyList(), sonarQubeVersion, rule,
                                sonarQubeSeverity));
                    }

                    localIssueList.add(issue);
                    localIssueKeysList.add(issue.getKey());
                }
            });

            issuesPerRule.setIssueList(localIssueList);
            issuesPerRule.setIssuesKeysList(localIssueKeysList);
            if (ParamsUtils.hasValue(issuesPerRule.getRuleMessage())) {
                list.add(issuesPerRule);
            }
        });

        // The final order is by severity. The sort is stable, so within one severity the count
        // order of sortedMap is kept.
        return sortSonarQubeIssuesPerRuleListBySeverity(list);
    }

    /**
     * Picks the facet name for issue authors from the server version. It reads the major and the
     * minor, the first two dot-separated parts, so "7.6.1" gives 7 and 6 and returns "authors". A
     * version such as "7.9" gives 7 and 9, and "10.1" gives 10 and 1; both keep "author". If the version
     * lookup throws SonarQubeException, the default "author" is returned and the error is logged.
     */
    protected static String getAuthorFacetsParam(WsClient wsClient) {
        String param = "author";
        try {
            String version = SonarQubeServerManager.getSonarQubeVersion(wsClient);

            int versionFirstNumber = Integer.parseInt(version.split("\\.")[0]);
            int versionSecondNumber = Integer.parseInt(version.split("\\.")[1]);

            // Servers at 6.x or below, or 7.0 to 7.6, get "authors"; every other version keeps
            // "author".
            if ((versionFirstNumber <= 6) || ((versionFirstNumber == 7) && (versionSecondNumber <= 6))) {
                param = "authors";
            }
        } catch (SonarQubeException e) {
            LOGGER.error("Error getting SonarQube version to check author param, reason -> {}", e.getMessage());
            LOGGER.debug("Error getting SonarQube version to check author param", e);
        }

        return param;
    }

    /**
     * Returns a new LinkedHashMap ordered by count, highest first, so callers can iterate in rank
     * order. Ties keep the iteration order of the source map, which for a HashMap is not defined.
     * The merge function never runs because the keys come from a map and are already unique.
     */
    private Map<String, Long> sortByValue(Map<String, Long> map) {
        return map.entrySet()
                .stream()
                .sorted(Map.Entry.comparingByValue((o1, o2) -> o2.compareTo(o1)))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1, LinkedHashMap::new));
    }
}
