/*
 * Runs the library's manager classes against a live local SonarQube that holds one analysed sample
 * project, and checks the numbers they return, so every expected count depends on that analysis as
 * it stands. Each test builds its own manager from the LocalSonarQube URL and token, or from its
 * client, and calls public methods the way a caller would. The issue manager is the only shared
 * piece, kept as an instance field; under JUnit's default lifecycle each test method gets a new
 * instance and so a new manager. Several totals cross-check each other, for example 29 code smells
 * against the per-severity counts.
 */
package es.lornelio.managers;

import static es.lornelio.LocalSonarQube.PROJECT;
import static es.lornelio.LocalSonarQube.URL;
import static es.lornelio.LocalSonarQube.token;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import es.lornelio.LocalSonarQube;
import es.lornelio.api.SearchRulesResponse;
import es.lornelio.api.SonarQubeCustomRequestParam;
import es.lornelio.api.SonarQubeHistoryMetricValue;
import es.lornelio.api.SonarQubeHotspotsBreakdown;
import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.exceptions.SonarQubeForbiddenException;
import es.lornelio.model.SonarQubeIssueType;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;

/**
 * The library's jobs, called as a caller calls them, against the local SonarQube and the sample project.
 */
class LibraryJobsTest {

    /**
     * One-element list for the methods that take a list of project keys; List.of makes it
     * immutable, so no test can change it for the others.
     */
    private static final List<String> KEYS = List.of(PROJECT);
    private final SonarQubeIssueManager issues = new SonarQubeIssueManager(URL, token(), Locale.ENGLISH);

    @Test
    void metricsOfEveryPage() throws SonarQubeException {
        // The server has more metrics than one page of 100 holds
        Map<String, es.lornelio.api.Metric> metrics = new SonarQubeMetricManager(URL, token()).getMetrics();
        assertTrue(metrics.size() > 100, "metrics: " + metrics.size());
        assertEquals("ncloc", metrics.get("ncloc").getKey());
    }

    @Test
    void qualityProfileKeyNeedsOneMatch() throws SonarQubeException {
        SonarQubeQualityProfileManager manager = new SonarQubeQualityProfileManager(URL, token());
        // Name plus language picks a single profile and yields its key; the next call shows that
        // an unsettled lookup gives an empty string instead of throwing.
        assertFalse(manager.getQualityProfileKey("Sonar way", "java").isEmpty());
        // Without a language the name matches one profile per language
        assertEquals("", manager.getQualityProfileKey("Sonar way", ""));
    }

    @Test
    void rulesByKeyAndByQualityProfile() throws SonarQubeException {
        SonarQubeRuleManager manager = new SonarQubeRuleManager(URL, token());
        Rules.Rule rule = manager.getRule("java:S106");
        assertEquals(Common.RuleType.CODE_SMELL, rule.getType());
        // assertSame, not assertEquals: the second lookup of the same key must return the very
        // object of the first, so the manager keeps fetched rules and reuses them.
        assertSame(rule, manager.getRule("java:S106"));

        // An unknown key does not throw; the manager builds a rule whose name is the key itself
        // and whose language is "-".
        Rules.Rule unknown = manager.getRule("java:NoSuchRule");
        assertEquals("java:NoSuchRule", unknown.getName());
        assertEquals("-", unknown.getLang());

        String profile = new SonarQubeQualityProfileManager(URL, token()).getQualityProfileKey("Sonar way", "java");
        List<Rules.Rule> rules = manager.getRulesByQualityProfile(profile, "true");
        assertTrue(rules.size() > 100 && rules.stream().anyMatch(r -> "java:S106".equals(r.getKey())));
    }

    @Test
    void customRequests() {
        SonarQubeCustomRequestManager manager = new SonarQubeCustomRequestManager(URL, token());
        SonarQubeCustomRequestParam param = new SonarQubeCustomRequestParam();
        param.setParamKey("rule_key");
        param.setParamValue("java:S106");
        List<SonarQubeCustomRequestParam> params = List.of(param);

        // Controller and action are passed here with leading slashes and below without; both calls
        // succeed, so the manager accepts either form.
        assertTrue(manager.callCustomGetMethodWithStringResponse("/rules", "/search", params).contains("java:S106"));
        // Filtering on rule_key=java:S106 leaves exactly one match, so the parsed JSON object's
        // total is 1.
        assertEquals(1, manager.callCustomGetMethodWithJsonObjectResponse("rules", "search", params).get("total").getAsInt());
        SearchRulesResponse rules = manager.callCustomGetMethodWithSpecificResponseType("rules", "search", params,
                SearchRulesResponse.class);
        assertEquals("CODE_SMELL", rules.getRules().get(0).getType());
        // customRequests declares no checked exception, so these calls report trouble by value: a
        // request to an action the server lacks comes back as the string "{}".
        assertEquals("{}", manager.callCustomGetMethodWithStringResponse("rules", "no_such_method", params));
    }

    @Test
    void issueCounts() throws SonarQubeException {
        assertEquals(20L, issues.getIssuesByRule(KEYS, null, "CODE_SMELL", "MAJOR").get("java:S106"));
        assertEquals(20L, issues.getIssuesByRule(PROJECT).get("java:S106"));
        Map<String, Long> bySeverity = issues.getIssuesTotalBySeverity("CODE_SMELL", KEYS, null);
        // Every severity is a key, even at zero, and the counts add up to 0 + 2 + 25 + 1 + 1 = 29,
        // the code smell total checked two lines down.
        assertEquals(Map.of("BLOCKER", 0L, "CRITICAL", 2L, "MAJOR", 25L, "MINOR", 1L, "INFO", 1L), bySeverity);
        assertTrue(issues.getIssuesForResolution(PROJECT, "FALSE-POSITIVE").isEmpty());
        assertEquals(Map.of("CODE_SMELL", 29L), issues.getIssuesForType(KEYS, Collections.emptyList(), "CODE_SMELL", null));
        assertEquals(20L, issues.getMajorRulesFromResourceIdsByAuthor(KEYS, Collections.emptyList(), null).get("java:S106"));
        // The same date in two positions: as the fourth argument all 20 issues remain, as the
        // fifth none do, so the two parameters bound the date range from opposite sides.
        assertEquals(20L, issues.getIssuesForSeverity(PROJECT, "MAJOR", null, "2000-01-01", null).get("java:S106"));
        assertTrue(issues.getIssuesForSeverity(PROJECT, "MAJOR", null, null, "2000-01-01").isEmpty());
        // With no type filter the project has 28 major issues, three more than the 25 major code
        // smells, so major issues of other types exist.
        assertEquals(Map.of(PROJECT, 28L), issues.getIssuesForSeverityByProjects(KEYS, "MAJOR", null, null, null));
        // Authors are not fixed in advance, so only that each count is positive is checked; an
        // empty map would pass as well.
        issues.getIssuesForSeverityByAuthors(KEYS, "MAJOR", null, null, null).values()
                .forEach(count -> assertTrue(count > 0));
    }

    @Test
    void issueLists() throws SonarQubeException {
        List<Issues.Issue> ofRule = issues.getIssuesForRule(PROJECT, "java:S106");
        assertEquals(20, ofRule.size());
        assertTrue(ofRule.stream().allMatch(issue -> "java:S106".equals(issue.getRule())));
        assertEquals(20, issues.getIssuesForRule(PROJECT, "MAJOR", "java:S106", "main").size());
        // An empty author list puts no author filter on the search, so all 39 issues of the
        // project come back, the same total the breakdown reports below.
        assertEquals(39, issues.searchIssuesByAuthor(Collections.emptyList(), KEYS, null).size());
    }

    @Test
    void issueBreakdown() throws SonarQubeException {
        // With false the breakdown holds counts only, and the issue list stays null rather than
        // empty.
        SonarQubeIssuesBreakdown counts = issues.getIssueBreakdown(PROJECT, false);
        assertEquals(39L, counts.getTotalIssuesCount());
        assertEquals(2L, counts.getTotalBlockerBugsIssues());
        assertEquals(2L, counts.getTotalCriticalVulnerabilitiesIssues());
        assertEquals(25L, counts.getTotalMajorCodeSmellsIssues());
        assertEquals(null, counts.getIssueList());

        SonarQubeIssuesBreakdown full = issues.getIssueBreakdown(PROJECT, null, true);
        assertEquals(39, full.getIssueList().size());
        assertEquals(39, full.getIssuesKeysList().size());
        assertEquals(20, full.getMajorCodeSmellsIssues().stream().filter(i -> "java:S106".equals(i.getRule())).count());
        // Major code smells per rule lead with java:S106, which holds 20 of the 25.
        assertEquals("java:S106", full.getMajorSonarQubeCodeSmellsIssuesPerRule().get(0).getRuleKey());
        // Each per-rule entry carries a link into the server's issues page, built from the
        // manager's base URL and the project key.
        assertTrue(full.getMajorSonarQubeCodeSmellsIssuesPerRule().get(0).getIssuesUrl()
                .startsWith(URL + "/project/issues?id=" + PROJECT));
    }

    @Test
    void hotspots() {
        SonarQubeHotspotManager manager = new SonarQubeHotspotManager(URL, token());
        Map<String, Long> byRule = manager.getSecurityHotspotsByRule(PROJECT);
        assertEquals(Map.of("java:S1313", 1L, "java:S4790", 1L, "java:S2077", 1L, "java:S2245", 1L), byRule);
        assertEquals(Map.of("java:S4790", 1L, "java:S2245", 1L), manager.getSecurityHotspotsForSeverity(PROJECT, "CRITICAL"));
        assertEquals(4, manager.getAllSecurityHotspots(PROJECT, "main").size());
        assertEquals("Make sure using this hardcoded IP address is safe here.",
                manager.getSecurityHotspotsForRule(PROJECT, "java:S1313").get(0).getMessage());

        SonarQubeHotspotsBreakdown breakdown = manager.getSonarQubeHotspotsBreakdown(PROJECT, null);
        // Priorities and categories both sum to the same four hotspots: 1 + 1 + 2 each.
        assertEquals(Map.of("HIGH", 1L, "MEDIUM", 1L, "LOW", 2L), breakdown.getPriorities());
        assertEquals(Map.of("sql-injection", 1L, "weak-cryptography", 1L, "others", 2L), breakdown.getCategories());
        // One entry per hotspot, ordered from HIGH down to LOW, with both LOW ones last.
        assertEquals(List.of("HIGH", "MEDIUM", "LOW", "LOW"), breakdown.getSonarQubeHotspotsPerCategoriesByPriority()
                .stream().map(hotspot -> hotspot.getPriority()).collect(java.util.stream.Collectors.toList()));
        // Categories by priority, high first, and "others" last
        assertEquals(List.of("sql-injection", "weak-cryptography", "others"),
                List.copyOf(breakdown.getSonarQubeHotspotsPerCategoriesByPriorityMap().keySet()));
        assertEquals("SQL Injection", breakdown.getHighHotspotsPerCategoryList().get(0).getCategory());
        // Building the combined map leaves the per-priority maps whole
        assertEquals(2, breakdown.getLowSecurityHotspotPerCategory().get("others").size());
    }

    @Test
    void measuresAndHistory() throws SonarQubeException {
        // Spanish locale: decimal values are formatted with a comma, which the debt-ratio pattern
        // below expects as digits, comma, one digit.
        SonarQubeMeasureManager manager = new SonarQubeMeasureManager(LocalSonarQube.client(), new Locale("es"));
        Map<String, String> measures = manager.getMeasuresMap(PROJECT, null, List.of("ncloc", "bugs", "reliability_rating",
                "sqale_debt_ratio", "new_bugs"));
        // size_rating was not in the requested list, yet the map holds it, so the manager adds it
        // on its own.
        assertEquals("XS", measures.get("size_rating"));
        assertEquals("6", measures.get("bugs"));
        assertEquals("E", measures.get("reliability_rating"));
        assertTrue(measures.get("sqale_debt_ratio").matches("\\d+,\\d"), measures.get("sqale_debt_ratio"));
        // Period values are stored under the metric key with "-period1" appended.
        assertTrue(measures.containsKey("new_bugs-period1"));

        List<SonarQubeHistoryMetricValue> history = manager.getHistoryMeasures(PROJECT, "main", List.of("bugs"), "")
                .getHistoryMetricMapValues().get("bugs");
        // Two analyses of main carry a bugs value, oldest first; the later one matches the 6 in
        // the current measures.
        assertEquals(2, history.size());
        assertEquals("6", history.get(1).getValue());
        assertTrue(history.get(0).getDate().compareTo(history.get(1).getDate()) < 0);
    }

    @Test
    void projectAndServer() throws SonarQubeException {
        WsClient client = LocalSonarQube.client();
        SonarQubeProjectManager manager = new SonarQubeProjectManager(client, Locale.ENGLISH);
        // The main branch is picked out of the project's branch list, so the two calls must run in
        // that order.
        assertEquals("main", manager.getProjectMainBranch(manager.getProjectBranches(PROJECT)).getName());
        assertTrue(manager.getProjectAnalysisDate(PROJECT, "main").matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals("OK", manager.getProjectStatusResponse(PROJECT, null).getProjectStatus().getStatus().name());
        assertTrue(SonarQubeServerManager.getSonarQubeVersion(client).startsWith("9.9"));
    }

    @Test
    void serverErrorsCarryTheServersMessage() {
        // A project that does not exist makes the server fail; the exception the manager throws
        // keeps the server's message, which names the key.
        SonarQubeException error = assertThrows(SonarQubeException.class,
                () -> new SonarQubeProjectManager(LocalSonarQube.client(), Locale.ENGLISH).getProjectBranches("no-such-project"));
        assertTrue(error.getMessage().contains("no-such-project"), error.getMessage());

        // Every msg in the errors array is kept, joined with a comma and no space.
        assertEquals("first,second", ExceptionUtils.getSonarQubeException(new HttpException("url", 400,
                "{\"errors\":[{\"msg\":\"first\"},{\"msg\":\"second\"}]}")).getMessage());
        // A 403 status maps to the forbidden subtype even when the body carries no errors.
        assertInstanceOf(SonarQubeForbiddenException.class,
                ExceptionUtils.getSonarQubeException(new HttpException("url", 403, "{}")));
    }
}
