/*
 * Checks the rules the library's jobs rest on, mostly against a mocked WsClient whose services are
 * stubbed with fixed responses, and in two cases against the live local server. A stub given
 * several responses hands them out in order and then repeats the last, so how many items a manager
 * returns can show how many calls it made, and Mockito verify pins that count. The live tests read
 * the sample project's issue breakdown for ordering and type filtering. The last test captures the
 * raw GET requests to check paths and organization parameters sent to a SonarCloud base URL.
 */
package es.lornelio.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import es.lornelio.api.SonarQubeHotspotCategory;
import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeIssuesPerRule;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.model.SonarQubeIssueType;
import es.lornelio.utils.ParamsUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.GetRequest;
import org.sonarqube.ws.client.MockWsResponse;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsConnector;
import org.sonarqube.ws.client.hotspots.HotspotsService;
import org.sonarqube.ws.client.issues.IssuesService;
import org.sonarqube.ws.client.metrics.MetricsService;
import org.sonarqube.ws.client.rules.RulesService;
import org.sonarqube.ws.client.server.ServerService;

import es.lornelio.LocalSonarQube;

/**
 * The rules the library's jobs rest on: paging, its cap, sorting, type selection, hotspot
 * categories, and the SonarCloud-only requests (with a mocked client).
 */
class LibraryRulesTest {

    @Test
    void pagesPastTheFirstAreAddedAndCappedAtTwenty() throws SonarQubeException {
        WsClient client = mock(WsClient.class);
        MetricsService metrics = mock(MetricsService.class);
        when(client.metrics()).thenReturn(metrics);
        // total 3 at ps 2 needs two pages, a and b on the first and c on the second; a map size of
        // 3 shows the second page was added.
        when(metrics.search(any())).thenReturn(
                "{\"total\":3,\"ps\":2,\"metrics\":[{\"key\":\"a\"},{\"key\":\"b\"}]}",
                "{\"total\":3,\"ps\":2,\"metrics\":[{\"key\":\"c\"}]}");
        assertEquals(3, new SonarQubeMetricManager(client).getMetrics().size());

        RulesService rules = mock(RulesService.class);
        when(client.rules()).thenReturn(rules);
        // total 1001 at ps 500 makes ceil(1001 / 500) = 3 pages; every call returns the same
        // single rule "r", and the result is a list, so its size of 3 counts the three calls with
        // duplicates kept.
        when(rules.search(any())).thenReturn(Rules.SearchResponse.newBuilder().setTotal(1001).setPs(500)
                .addRules(Rules.Rule.newBuilder().setKey("r")).build());
        assertEquals(3, new SonarQubeRuleManager(client).getRulesByQualityProfile("profile", "true").size());

        IssuesService issues = mock(IssuesService.class);
        when(client.issues()).thenReturn(issues);
        // total 50000 at ps 500 would be 100 pages, but the manager stops at 20 requests, so 20
        // issues come back and verify confirms exactly 20 searches.
        when(issues.search(any())).thenReturn(Issues.SearchWsResponse.newBuilder().setTotal(50_000).setPs(500)
                .addIssues(Issues.Issue.newBuilder().setKey("i")).build());
        assertEquals(20, new SonarQubeIssueManager(client, Locale.ENGLISH).getIssuesForRule("p", "r").size());
        verify(issues, times(20)).search(any());
    }

    @Test
    void rulesAreSortedBySeverityThenBySize() throws SonarQubeException {
        SonarQubeIssuesBreakdown breakdown = new SonarQubeIssueManager(LocalSonarQube.URL, LocalSonarQube.token(),
                Locale.ENGLISH).getIssueBreakdown(LocalSonarQube.PROJECT, null, true);
        List<Common.Severity> order = List.of(Common.Severity.BLOCKER, Common.Severity.CRITICAL,
                Common.Severity.MAJOR, Common.Severity.MINOR, Common.Severity.INFO);
        List<SonarQubeIssuesPerRule> bySeverity = breakdown.getSonarQubeIssuesPerRuleBySeverity();
        // Each adjacent pair must not move back up the BLOCKER-to-INFO order; a list of zero or
        // one entry passes trivially.
        for (int i = 1; i < bySeverity.size(); i++) {
            assertTrue(order.indexOf(bySeverity.get(i - 1).getSeverity()) <= order.indexOf(bySeverity.get(i).getSeverity()));
        }
        List<Issues.Issue> issues = breakdown.getIssueList();
        for (int i = 1; i < issues.size(); i++) {
            assertTrue(order.indexOf(issues.get(i - 1).getSeverity()) <= order.indexOf(issues.get(i).getSeverity()));
        }
        // By size: java:S106 (20 issues), then java:S112 (4)
        assertEquals("java:S106", breakdown.getSonarQubeIssuesPerRuleBySize().get(0).getRuleKey());
        assertEquals(4L, breakdown.getSonarQubeIssuesPerRuleBySize().get(1).getIssueCount());
    }

    @Test
    void breakdownCountsOnlyTheSelectedTypes() throws SonarQubeException {
        // With only BUGS selected, the 6 bugs make the whole total, 2 of them blocker, and the
        // vulnerability and code smell counts stay at 0.
        SonarQubeIssuesBreakdown bugs = new SonarQubeIssueManager(LocalSonarQube.URL, LocalSonarQube.token(),
                Locale.ENGLISH).getIssueBreakdown(LocalSonarQube.PROJECT, null, false, SonarQubeIssueType.BUGS);
        assertEquals(6L, bugs.getTotalIssuesCount());
        assertEquals(2L, bugs.getTotalBlockerBugsIssues());
        assertEquals(0L, bugs.getTotalBlockerVulnerabilitiesIssues());
        assertEquals(0L, bugs.getTotalMajorCodeSmellsIssues());

        // An empty selection and ALL both include code smells; BUGS alone does not.
        assertTrue(ParamsUtils.addCodeSmells(List.of()));
        assertTrue(ParamsUtils.addCodeSmells(List.of(SonarQubeIssueType.ALL)));
        assertTrue(!ParamsUtils.addCodeSmells(List.of(SonarQubeIssueType.BUGS)));
    }

    @Test
    void serverVersionsWithATwoDigitMajorAreRead() throws SonarQubeException {
        WsClient client = mock(WsClient.class);
        ServerService server = mock(ServerService.class);
        WsConnector connector = mock(WsConnector.class);
        HotspotsService hotspots = mock(HotspotsService.class);
        RulesService rules = mock(RulesService.class);
        when(client.server()).thenReturn(server);
        // A two-digit major version; the managers below must read it and still build their
        // requests.
        when(server.version()).thenReturn("10.1.0.73491");
        when(client.wsConnector()).thenReturn(connector);
        when(connector.baseUrl()).thenReturn("http://localhost:9000");
        when(client.hotspots()).thenReturn(hotspots);
        // The search hotspot has no rule key; test:ten appears only in the show response and the
        // rule search, so the per-rule counts must come from those calls.
        when(hotspots.search(any())).thenReturn(Hotspots.SearchWsResponse.newBuilder().addHotspots(
                Hotspots.SearchWsResponse.Hotspot.newBuilder().setKey("h").setProject("p").setComponent("p:A.java")
                        .setSecurityCategory("others").setVulnerabilityProbability("LOW")).build());
        when(hotspots.show(any())).thenReturn(Hotspots.ShowWsResponse.newBuilder()
                .setRule(Hotspots.Rule.newBuilder().setKey("test:ten")).build());
        when(client.rules()).thenReturn(rules);
        // The rule search gives test:ten severity MINOR, which the severity filter below matches.
        when(rules.search(any())).thenReturn(Rules.SearchResponse.newBuilder()
                .addRules(Rules.Rule.newBuilder().setKey("test:ten").setSeverity("MINOR")).build());

        SonarQubeHotspotManager manager = new SonarQubeHotspotManager(client);
        assertEquals(Map.of("test:ten", 1L), manager.getSecurityHotspotsByRule("p"));
        assertEquals(Map.of("test:ten", 1L), manager.getSecurityHotspotsForSeverity("p", "MINOR"));
        // The only LOW in the stubs is the hotspot's vulnerability probability, so that is where
        // priority is read from.
        assertEquals(Map.of("LOW", 1L), manager.getSonarQubeHotspotsBreakdown("p", null).getPriorities());
        // At server version 10.1 the author facet parameter is "author".
        assertEquals("author", SonarQubeIssueManager.getAuthorFacetsParam(client));
    }

    @Test
    void unknownSecurityCategoriesAreOthers() {
        assertEquals("SQL Injection", SonarQubeHotspotCategory.getHotspotCategory("sql-injection"));
        // An unknown category key falls back to "Others" instead of failing.
        assertEquals("Others", SonarQubeHotspotCategory.getHotspotCategory("no-such-category"));
    }

    @Test
    void sonarCloudLookupsGoThroughTheCustomRequestWithAnOrganization() throws SonarQubeException {
        WsClient client = mock(WsClient.class);
        WsConnector connector = mock(WsConnector.class);
        when(client.wsConnector()).thenReturn(connector);
        // Base URL with a trailing slash; the captured path below has a single slash before api,
        // so joining drops the duplicate.
        when(connector.baseUrl()).thenReturn("https://sonarcloud.io/");
        // Two queued responses, handed out in call order: first the profile search, then the rule
        // search.
        when(connector.call(any())).thenReturn(
                new MockWsResponse().setContent("{\"profiles\":[{\"key\":\"AX-profile\"}]}"),
                new MockWsResponse().setContent("{\"rules\":[{\"key\":\"java:S1\",\"name\":\"Rule one\",\"type\":\"BUG\","
                        + "\"severity\":\"MAJOR\",\"sysTags\":[\"pitfall\"]}]}"));

        assertEquals("AX-profile", new SonarQubeQualityProfileManager(client)
                .getQualityProfileKey("Sonar way", "java", "my-org"));
        // The rule is built from the JSON of the second response, with the type string "BUG"
        // mapped to the enum and sysTags carried over.
        Rules.Rule rule = new SonarQubeRuleManager(client).getRule("java:S1-cloud");
        assertEquals("Rule one", rule.getName());
        assertEquals(Common.RuleType.BUG, rule.getType());
        assertEquals(List.of("pitfall"), rule.getSysTags().getSysTagsList());

        ArgumentCaptor<GetRequest> requests = ArgumentCaptor.forClass(GetRequest.class);
        verify(connector, times(2)).call(requests.capture());
        assertEquals("https://sonarcloud.io/api/qualityprofiles/search", requests.getAllValues().get(0).getPath());
        // The profile lookup sends the organization it is given; the rule lookup, given none,
        // sends "sonarsource".
        assertEquals("my-org", requests.getAllValues().get(0).getParams().get("organization"));
        assertEquals("sonarsource", requests.getAllValues().get(1).getParams().get("organization"));
    }
}
