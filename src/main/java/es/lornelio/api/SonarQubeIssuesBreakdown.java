/*
 * Mutable holder for one issue breakdown, laid out on two axes, the five severity names and three
 * type names in its field names. For each cell it keeps a rule count map, a total and the matching
 * issues, plus a per-rule summary list. Every field is independent: no setter updates or checks
 * another, so totals, maps and lists agree only if the caller sets them that way. The twenty-two
 * Long counters start at 0, and everything else starts null.
 */
package es.lornelio.api;

import java.util.List;
import java.util.Map;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Issues;

/**
 * Issue counts of a project by severity and type, per rule, and (when asked for) the issues themselves.
 * Filled by SonarQubeIssueManager.getIssueBreakdown; counts of types that were not selected stay 0.
 */
public class SonarQubeIssuesBreakdown {

    /**
     * Five maps, one per severity, from a string key to a count. Each is null until set, and a key
     * that is not present reads as null rather than 0.
     */
    private Map<String, Long> blockerRules;
    private Map<String, Long> criticalRules;
    private Map<String, Long> majorRules;
    private Map<String, Long> minorRules;
    private Map<String, Long> infoRules;
    /**
     * Fifteen maps, one for each severity paired with bugs, vulnerabilities or code smells.
     * Nothing here checks that a severity's three maps add up to its map above.
     */
    private Map<String, Long> blockerBugsRules;
    private Map<String, Long> blockerVulnerabilitiesRules;
    private Map<String, Long> blockerCodeSmellsRules;
    private Map<String, Long> criticalBugsRules;
    private Map<String, Long> criticalVulnerabilitiesRules;
    private Map<String, Long> criticalCodeSmellsRules;
    private Map<String, Long> majorBugsRules;
    private Map<String, Long> majorVulnerabilitiesRules;
    private Map<String, Long> majorCodeSmellsRules;
    private Map<String, Long> minorBugsRules;
    private Map<String, Long> minorVulnerabilitiesRules;
    private Map<String, Long> minorCodeSmellsRules;
    private Map<String, Long> infoBugsRules;
    private Map<String, Long> infoVulnerabilitiesRules;
    private Map<String, Long> infoCodeSmellsRules;
    /**
     * Every Long counter starts at 0, so a reader gets 0 rather than null for a count that was
     * never set; only an explicit set with null makes it null.
     */
    private Long totalIssuesCount = 0L;
    /**
     * Per-severity totals, independent of totalIssuesCount: setting totalBlockerIssues to 4 leaves
     * totalIssuesCount at whatever it was.
     */
    private Long totalBlockerIssues = 0L;
    private Long totalCriticalIssues = 0L;
    private Long totalMajorIssues = 0L;
    private Long totalMinorIssues = 0L;
    private Long totalInfoIssues = 0L;
    /**
     * Per severity and type totals. With 3 bugs, 1 vulnerability and 2 code smells set at blocker,
     * totalBlockerIssues still reads 0 until it is set to 6 separately.
     */
    private Long totalBlockerBugsIssues = 0L;
    private Long totalBlockerVulnerabilitiesIssues = 0L;
    private Long totalBlockerCodeSmellsIssues = 0L;
    private Long totalCriticalBugsIssues = 0L;
    private Long totalCriticalVulnerabilitiesIssues = 0L;
    private Long totalCriticalCodeSmellsIssues = 0L;
    private Long totalMajorBugsIssues = 0L;
    private Long totalMajorVulnerabilitiesIssues = 0L;
    private Long totalMajorCodeSmellsIssues = 0L;
    private Long totalMinorBugsIssues = 0L;
    private Long totalMinorVulnerabilitiesIssues = 0L;
    private Long totalMinorCodeSmellsIssues = 0L;
    private Long totalInfoBugsIssues = 0L;
    private Long totalInfoVulnerabilitiesIssues = 0L;
    private Long totalInfoCodeSmellsIssues = 0L;
    /**
     * Issue lists use the Issues.Issue type of the SonarQube web service client. Unlike the totals
     * they start null, so read them only after a setter has run or after a null check.
     */
    private List<Issues.Issue> blockerIssues;
    private List<Issues.Issue> criticalIssues;
    private List<Issues.Issue> majorIssues;
    private List<Issues.Issue> minorIssues;
    private List<Issues.Issue> infoIssues;
    /**
     * Fifteen lists split by severity and type. A list's size and the matching total are separate
     * values, so a size of 5 beside a total of 0 is possible.
     */
    private List<Issues.Issue> blockerBugsIssues;
    private List<Issues.Issue> blockerVulnerabilitiesIssues;
    private List<Issues.Issue> blockerCodeSmellsIssues;
    private List<Issues.Issue> criticalBugsIssues;
    private List<Issues.Issue> criticalVulnerabilitiesIssues;
    private List<Issues.Issue> criticalCodeSmellsIssues;
    private List<Issues.Issue> majorBugsIssues;
    private List<Issues.Issue> majorVulnerabilitiesIssues;
    private List<Issues.Issue> majorCodeSmellsIssues;
    private List<Issues.Issue> minorBugsIssues;
    private List<Issues.Issue> minorVulnerabilitiesIssues;
    private List<Issues.Issue> minorCodeSmellsIssues;
    private List<Issues.Issue> infoBugsIssues;
    private List<Issues.Issue> infoVulnerabilitiesIssues;
    private List<Issues.Issue> infoCodeSmellsIssues;
    /**
     * Per-rule summaries exist only for the fifteen severity and type cells; there is no
     * per-severity version.
     */
    private List<SonarQubeIssuesPerRule> blockerSonarQubeBugsIssuesPerRule;
    private List<SonarQubeIssuesPerRule> blockerSonarQubeVulnerabilitiesIssuesPerRule;
    private List<SonarQubeIssuesPerRule> blockerSonarQubeCodeSmellsIssuesPerRule;
    private List<SonarQubeIssuesPerRule> criticalSonarQubeBugsIssuesPerRule;
    private List<SonarQubeIssuesPerRule> criticalSonarQubeVulnerabilitiesIssuesPerRule;
    private List<SonarQubeIssuesPerRule> criticalSonarQubeCodeSmellsIssuesPerRule;
    private List<SonarQubeIssuesPerRule> majorSonarQubeBugsIssuesPerRule;
    private List<SonarQubeIssuesPerRule> majorSonarQubeVulnerabilitiesIssuesPerRule;
    private List<SonarQubeIssuesPerRule> majorSonarQubeCodeSmellsIssuesPerRule;
    private List<SonarQubeIssuesPerRule> minorSonarQubeBugsIssuesPerRule;
    private List<SonarQubeIssuesPerRule> minorSonarQubeVulnerabilitiesIssuesPerRule;
    private List<SonarQubeIssuesPerRule> minorSonarQubeCodeSmellsIssuesPerRule;
    private List<SonarQubeIssuesPerRule> infoSonarQubeBugsIssuesPerRule;
    private List<SonarQubeIssuesPerRule> infoSonarQubeVulnerabilitiesIssuesPerRule;
    private List<SonarQubeIssuesPerRule> infoSonarQubeCodeSmellsIssuesPerRule;
    /**
     * Two whole-project lists of per-rule summaries. The class sorts neither; each keeps the order
     * of the list passed in.
     */
    private List<SonarQubeIssuesPerRule> sonarQubeIssuesPerRuleBySeverity;
    private List<SonarQubeIssuesPerRule> sonarQubeIssuesPerRuleBySize;
    /**
     * The full issue list and its keys are two separate fields, so removing an issue from one does
     * not touch the other.
     */
    private List<Issues.Issue> issueList;
    private List<String> issuesKeysList;
    /**
     * Rule objects keyed by string, using the Common.Rule type of the same client library.
     */
    private Map<String, Common.Rule> rulesObjects;
    /**
     * Starts at 0 like the other counters and is not derived from rulesObjects: a map of 7 rules
     * still leaves this at 0 until it is set.
     */
    private Long totalRulesCount = 0L;

    /**
     * Getters return the stored reference, not a copy, so a caller that changes the returned map
     * changes this breakdown too.
     */
    public Map<String, Long> getBlockerRules() {
        return blockerRules;
    }

    /**
     * Setters store the argument as given, null included, and replace rather than merge: setting a
     * map of 2 rules after one of 5 leaves 2.
     */
    public void setBlockerRules(final Map<String, Long> blockerRules) {
        this.blockerRules = blockerRules;
    }

    /**
     * The critical rule map, like each per-severity map, has no default, so code reading counts
     * from it should handle both a null map and a null value for a missing rule.
     */
    public Map<String, Long> getCriticalRules() {
        return criticalRules;
    }

    public void setCriticalRules(final Map<String, Long> criticalRules) {
        this.criticalRules = criticalRules;
    }

    public Map<String, Long> getMajorRules() {
        return majorRules;
    }

    /**
     * Replaces the major rule map whole; an entry of 3 for a rule becomes whatever the new map
     * holds for it, or disappears.
     */
    public void setMajorRules(final Map<String, Long> majorRules) {
        this.majorRules = majorRules;
    }

    public Map<String, Long> getMinorRules() {
        return minorRules;
    }

    public void setMinorRules(final Map<String, Long> minorRules) {
        this.minorRules = minorRules;
    }

    /**
     * Like every map getter here, this returns null if setInfoRules was never called.
     */
    public Map<String, Long> getInfoRules() {
        return infoRules;
    }

    public void setInfoRules(final Map<String, Long> infoRules) {
        this.infoRules = infoRules;
    }

    /**
     * Reads the blocker bug map alone. It is not merged with getBlockerRules, so a rule can appear
     * in both with different counts if they were set that way.
     */
    public Map<String, Long> getBlockerBugsRules() {
        return blockerBugsRules;
    }

    public void setBlockerBugsRules(final Map<String, Long> blockerBugsRules) {
        this.blockerBugsRules = blockerBugsRules;
    }

    /**
     * Blocker vulnerability counts; a rule counted here is not added to getBlockerRules by this
     * class.
     */
    public Map<String, Long> getBlockerVulnerabilitiesRules() {
        return blockerVulnerabilitiesRules;
    }

    public void setBlockerVulnerabilitiesRules(final Map<String, Long> blockerVulnerabilitiesRules) {
        this.blockerVulnerabilitiesRules = blockerVulnerabilitiesRules;
    }

    public Map<String, Long> getBlockerCodeSmellsRules() {
        return blockerCodeSmellsRules;
    }

    /**
     * A map passed here stays shared with the caller, so a rule added to it afterwards shows up
     * through getBlockerCodeSmellsRules.
     */
    public void setBlockerCodeSmellsRules(final Map<String, Long> blockerCodeSmellsRules) {
        this.blockerCodeSmellsRules = blockerCodeSmellsRules;
    }

    public Map<String, Long> getCriticalBugsRules() {
        return criticalBugsRules;
    }

    public void setCriticalBugsRules(final Map<String, Long> criticalBugsRules) {
        this.criticalBugsRules = criticalBugsRules;
    }

    public Map<String, Long> getCriticalVulnerabilitiesRules() {
        return criticalVulnerabilitiesRules;
    }

    public void setCriticalVulnerabilitiesRules(final Map<String, Long> criticalVulnerabilitiesRules) {
        this.criticalVulnerabilitiesRules = criticalVulnerabilitiesRules;
    }

    public Map<String, Long> getCriticalCodeSmellsRules() {
        return criticalCodeSmellsRules;
    }

    /**
     * Passing null clears the critical code smell map; later reads return null, not an empty map.
     */
    public void setCriticalCodeSmellsRules(final Map<String, Long> criticalCodeSmellsRules) {
        this.criticalCodeSmellsRules = criticalCodeSmellsRules;
    }

    public Map<String, Long> getMajorBugsRules() {
        return majorBugsRules;
    }

    public void setMajorBugsRules(final Map<String, Long> majorBugsRules) {
        this.majorBugsRules = majorBugsRules;
    }

    /**
     * Major vulnerability map, returned by reference like the rest.
     */
    public Map<String, Long> getMajorVulnerabilitiesRules() {
        return majorVulnerabilitiesRules;
    }

    public void setMajorVulnerabilitiesRules(final Map<String, Long> majorVulnerabilitiesRules) {
        this.majorVulnerabilitiesRules = majorVulnerabilitiesRules;
    }

    public Map<String, Long> getMajorCodeSmellsRules() {
        return majorCodeSmellsRules;
    }

    public void setMajorCodeSmellsRules(final Map<String, Long> majorCodeSmellsRules) {
        this.majorCodeSmellsRules = majorCodeSmellsRules;
    }

    public Map<String, Long> getMinorBugsRules() {
        return minorBugsRules;
    }

    public void setMinorBugsRules(final Map<String, Long> minorBugsRules) {
        this.minorBugsRules = minorBugsRules;
    }

    public Map<String, Long> getMinorVulnerabilitiesRules() {
        return minorVulnerabilitiesRules;
    }

    /**
     * Replacing the minor vulnerability map leaves minorRules and the minor totals as they were.
     */
    public void setMinorVulnerabilitiesRules(final Map<String, Long> minorVulnerabilitiesRules) {
        this.minorVulnerabilitiesRules = minorVulnerabilitiesRules;
    }

    public Map<String, Long> getMinorCodeSmellsRules() {
        return minorCodeSmellsRules;
    }

    public void setMinorCodeSmellsRules(final Map<String, Long> minorCodeSmellsRules) {
        this.minorCodeSmellsRules = minorCodeSmellsRules;
    }

    public Map<String, Long> getInfoBugsRules() {
        return infoBugsRules;
    }

    public void setInfoBugsRules(final Map<String, Long> infoBugsRules) {
        this.infoBugsRules = infoBugsRules;
    }

    public Map<String, Long> getInfoVulnerabilitiesRules() {
        return infoVulnerabilitiesRules;
    }

    public void setInfoVulnerabilitiesRules(final Map<String, Long> infoVulnerabilitiesRules) {
        this.infoVulnerabilitiesRules = infoVulnerabilitiesRules;
    }

    /**
     * Last of the fifteen severity and type maps; all fifteen are stored and returned by reference
     * in the same way.
     */
    public Map<String, Long> getInfoCodeSmellsRules() {
        return infoCodeSmellsRules;
    }

    public void setInfoCodeSmellsRules(final Map<String, Long> infoCodeSmellsRules) {
        this.infoCodeSmellsRules = infoCodeSmellsRules;
    }

    /**
     * Returns the boxed total. Unboxing it, as in getTotalIssuesCount() + 1, throws
     * NullPointerException only if null was set, because the field starts at 0.
     */
    public Long getTotalIssuesCount() {
        return totalIssuesCount;
    }

    /**
     * Takes the total as given. Nothing checks it against the size of issueList or the sum of the
     * severity totals, and negative values are kept.
     */
    public void setTotalIssuesCount(final Long totalIssuesCount) {
        this.totalIssuesCount = totalIssuesCount;
    }

    /**
     * Compare these Long totals with equals or after unboxing. == compares objects and can be
     * false for equal values outside the cached range of -128 to 127, such as two totals of 200.
     */
    public Long getTotalBlockerIssues() {
        return totalBlockerIssues;
    }

    /**
     * Stores the blocker total without touching totalIssuesCount, so a caller updating both must
     * set both.
     */
    public void setTotalBlockerIssues(final Long totalBlockerIssues) {
        this.totalBlockerIssues = totalBlockerIssues;
    }

    /**
     * Critical total, 0 until set; it does not change when getCriticalIssues grows.
     */
    public Long getTotalCriticalIssues() {
        return totalCriticalIssues;
    }

    public void setTotalCriticalIssues(final Long totalCriticalIssues) {
        this.totalCriticalIssues = totalCriticalIssues;
    }

    public Long getTotalMajorIssues() {
        return totalMajorIssues;
    }

    /**
     * Accepts any Long, including a value larger than the number of issues listed for that
     * severity.
     */
    public void setTotalMajorIssues(final Long totalMajorIssues) {
        this.totalMajorIssues = totalMajorIssues;
    }

    public Long getTotalMinorIssues() {
        return totalMinorIssues;
    }

    public void setTotalMinorIssues(final Long totalMinorIssues) {
        this.totalMinorIssues = totalMinorIssues;
    }

    /**
     * Reads 0 for an info severity total that was never set.
     */
    public Long getTotalInfoIssues() {
        return totalInfoIssues;
    }

    public void setTotalInfoIssues(final Long totalInfoIssues) {
        this.totalInfoIssues = totalInfoIssues;
    }

    /**
     * The fifteen severity and type totals from here on are read back exactly as set, each
     * defaulting to 0.
     */
    public Long getTotalBlockerBugsIssues() {
        return totalBlockerBugsIssues;
    }

    /**
     * Setting 3 here leaves getTotalBlockerIssues and getBlockerBugsIssues unchanged, because the
     * count and the list are kept apart.
     */
    public void setTotalBlockerBugsIssues(final Long totalBlockerBugsIssues) {
        this.totalBlockerBugsIssues = totalBlockerBugsIssues;
    }

    public Long getTotalBlockerVulnerabilitiesIssues() {
        return totalBlockerVulnerabilitiesIssues;
    }

    public void setTotalBlockerVulnerabilitiesIssues(final Long totalBlockerVulnerabilitiesIssues) {
        this.totalBlockerVulnerabilitiesIssues = totalBlockerVulnerabilitiesIssues;
    }

    /**
     * Blocker code smell total, read straight from the field with nothing computed on access.
     */
    public Long getTotalBlockerCodeSmellsIssues() {
        return totalBlockerCodeSmellsIssues;
    }

    public void setTotalBlockerCodeSmellsIssues(final Long totalBlockerCodeSmellsIssues) {
        this.totalBlockerCodeSmellsIssues = totalBlockerCodeSmellsIssues;
    }

    public Long getTotalCriticalBugsIssues() {
        return totalCriticalBugsIssues;
    }

    public void setTotalCriticalBugsIssues(final Long totalCriticalBugsIssues) {
        this.totalCriticalBugsIssues = totalCriticalBugsIssues;
    }

    public Long getTotalCriticalVulnerabilitiesIssues() {
        return totalCriticalVulnerabilitiesIssues;
    }

    public void setTotalCriticalVulnerabilitiesIssues(final Long totalCriticalVulnerabilitiesIssues) {
        this.totalCriticalVulnerabilitiesIssues = totalCriticalVulnerabilitiesIssues;
    }

    public Long getTotalCriticalCodeSmellsIssues() {
        return totalCriticalCodeSmellsIssues;
    }

    public void setTotalCriticalCodeSmellsIssues(final Long totalCriticalCodeSmellsIssues) {
        this.totalCriticalCodeSmellsIssues = totalCriticalCodeSmellsIssues;
    }

    /**
     * Major bug total; reads 0 until set, like every counter here.
     */
    public Long getTotalMajorBugsIssues() {
        return totalMajorBugsIssues;
    }

    public void setTotalMajorBugsIssues(final Long totalMajorBugsIssues) {
        this.totalMajorBugsIssues = totalMajorBugsIssues;
    }

    public Long getTotalMajorVulnerabilitiesIssues() {
        return totalMajorVulnerabilitiesIssues;
    }

    public void setTotalMajorVulnerabilitiesIssues(final Long totalMajorVulnerabilitiesIssues) {
        this.totalMajorVulnerabilitiesIssues = totalMajorVulnerabilitiesIssues;
    }

    public Long getTotalMajorCodeSmellsIssues() {
        return totalMajorCodeSmellsIssues;
    }

    /**
     * Overwrites the previous major code smell total. There is no add method, so a running count
     * must be read, increased and set back: read 4, add 2, set 6.
     */
    public void setTotalMajorCodeSmellsIssues(final Long totalMajorCodeSmellsIssues) {
        this.totalMajorCodeSmellsIssues = totalMajorCodeSmellsIssues;
    }

    public Long getTotalMinorBugsIssues() {
        return totalMinorBugsIssues;
    }

    public void setTotalMinorBugsIssues(final Long totalMinorBugsIssues) {
        this.totalMinorBugsIssues = totalMinorBugsIssues;
    }

    /**
     * Minor vulnerability total, stored separately from getMinorVulnerabilitiesIssues and from the
     * minor vulnerability rule map.
     */
    public Long getTotalMinorVulnerabilitiesIssues() {
        return totalMinorVulnerabilitiesIssues;
    }

    public void setTotalMinorVulnerabilitiesIssues(final Long totalMinorVulnerabilitiesIssues) {
        this.totalMinorVulnerabilitiesIssues = totalMinorVulnerabilitiesIssues;
    }

    public Long getTotalMinorCodeSmellsIssues() {
        return totalMinorCodeSmellsIssues;
    }

    public void setTotalMinorCodeSmellsIssues(final Long totalMinorCodeSmellsIssues) {
        this.totalMinorCodeSmellsIssues = totalMinorCodeSmellsIssues;
    }

    public Long getTotalInfoBugsIssues() {
        return totalInfoBugsIssues;
    }

    public void setTotalInfoBugsIssues(final Long totalInfoBugsIssues) {
        this.totalInfoBugsIssues = totalInfoBugsIssues;
    }

    public Long getTotalInfoVulnerabilitiesIssues() {
        return totalInfoVulnerabilitiesIssues;
    }

    public void setTotalInfoVulnerabilitiesIssues(final Long totalInfoVulnerabilitiesIssues) {
        this.totalInfoVulnerabilitiesIssues = totalInfoVulnerabilitiesIssues;
    }

    public Long getTotalInfoCodeSmellsIssues() {
        return totalInfoCodeSmellsIssues;
    }

    /**
     * Last of the twenty-one issue totals. Like the others it accepts null, which turns later
     * unboxing into a NullPointerException.
     */
    public void setTotalInfoCodeSmellsIssues(final Long totalInfoCodeSmellsIssues) {
        this.totalInfoCodeSmellsIssues = totalInfoCodeSmellsIssues;
    }

    /**
     * Issue list getters return null until their setter runs, unlike the Long totals next to them.
     */
    public List<Issues.Issue> getBlockerIssues() {
        return blockerIssues;
    }

    /**
     * Keeps the caller's list object, so if an unmodifiable list is passed, later adds through
     * getBlockerIssues throw UnsupportedOperationException.
     */
    public void setBlockerIssues(final List<Issues.Issue> blockerIssues) {
        this.blockerIssues = blockerIssues;
    }

    public List<Issues.Issue> getCriticalIssues() {
        return criticalIssues;
    }

    public void setCriticalIssues(final List<Issues.Issue> criticalIssues) {
        this.criticalIssues = criticalIssues;
    }

    /**
     * Major issues list, null until set; for a project with no major issues a caller may either
     * set an empty list or leave it null.
     */
    public List<Issues.Issue> getMajorIssues() {
        return majorIssues;
    }

    public void setMajorIssues(final List<Issues.Issue> majorIssues) {
        this.majorIssues = majorIssues;
    }

    public List<Issues.Issue> getMinorIssues() {
        return minorIssues;
    }

    public void setMinorIssues(final List<Issues.Issue> minorIssues) {
        this.minorIssues = minorIssues;
    }

    public List<Issues.Issue> getInfoIssues() {
        return infoIssues;
    }

    public void setInfoIssues(final List<Issues.Issue> infoIssues) {
        this.infoIssues = infoIssues;
    }

    /**
     * Blocker bug issues are held apart from getBlockerIssues; neither list is a view of the
     * other.
     */
    public List<Issues.Issue> getBlockerBugsIssues() {
        return blockerBugsIssues;
    }

    public void setBlockerBugsIssues(final List<Issues.Issue> blockerBugsIssues) {
        this.blockerBugsIssues = blockerBugsIssues;
    }

    public List<Issues.Issue> getBlockerVulnerabilitiesIssues() {
        return blockerVulnerabilitiesIssues;
    }

    public void setBlockerVulnerabilitiesIssues(final List<Issues.Issue> blockerVulnerabilitiesIssues) {
        this.blockerVulnerabilitiesIssues = blockerVulnerabilitiesIssues;
    }

    public List<Issues.Issue> getBlockerCodeSmellsIssues() {
        return blockerCodeSmellsIssues;
    }

    public void setBlockerCodeSmellsIssues(final List<Issues.Issue> blockerCodeSmellsIssues) {
        this.blockerCodeSmellsIssues = blockerCodeSmellsIssues;
    }

    /**
     * Critical bug issues. The same Issue object may also sit in getCriticalIssues and
     * getIssueList, since nothing here prevents sharing.
     */
    public List<Issues.Issue> getCriticalBugsIssues() {
        return criticalBugsIssues;
    }

    public void setCriticalBugsIssues(final List<Issues.Issue> criticalBugsIssues) {
        this.criticalBugsIssues = criticalBugsIssues;
    }

    public List<Issues.Issue> getCriticalVulnerabilitiesIssues() {
        return criticalVulnerabilitiesIssues;
    }

    public void setCriticalVulnerabilitiesIssues(final List<Issues.Issue> criticalVulnerabilitiesIssues) {
        this.criticalVulnerabilitiesIssues = criticalVulnerabilitiesIssues;
    }

    public List<Issues.Issue> getCriticalCodeSmellsIssues() {
        return criticalCodeSmellsIssues;
    }

    public void setCriticalCodeSmellsIssues(final List<Issues.Issue> criticalCodeSmellsIssues) {
        this.criticalCodeSmellsIssues = criticalCodeSmellsIssues;
    }

    public List<Issues.Issue> getMajorBugsIssues() {
        return majorBugsIssues;
    }

    public void setMajorBugsIssues(final List<Issues.Issue> majorBugsIssues) {
        this.majorBugsIssues = majorBugsIssues;
    }

    public List<Issues.Issue> getMajorVulnerabilitiesIssues() {
        return majorVulnerabilitiesIssues;
    }

    public void setMajorVulnerabilitiesIssues(final List<Issues.Issue> majorVulnerabilitiesIssues) {
        this.majorVulnerabilitiesIssues = majorVulnerabilitiesIssues;
    }

    public List<Issues.Issue> getMajorCodeSmellsIssues() {
        return majorCodeSmellsIssues;
    }

    public void setMajorCodeSmellsIssues(final List<Issues.Issue> majorCodeSmellsIssues) {
        this.majorCodeSmellsIssues = majorCodeSmellsIssues;
    }

    public List<Issues.Issue> getMinorBugsIssues() {
        return minorBugsIssues;
    }

    public void setMinorBugsIssues(final List<Issues.Issue> minorBugsIssues) {
        this.minorBugsIssues = minorBugsIssues;
    }

    public List<Issues.Issue> getMinorVulnerabilitiesIssues() {
        return minorVulnerabilitiesIssues;
    }

    public void setMinorVulnerabilitiesIssues(final List<Issues.Issue> minorVulnerabilitiesIssues) {
        this.minorVulnerabilitiesIssues = minorVulnerabilitiesIssues;
    }

    /**
     * Minor code smell issues, returned as stored, including any duplicates the caller put in.
     */
    public List<Issues.Issue> getMinorCodeSmellsIssues() {
        return minorCodeSmellsIssues;
    }

    public void setMinorCodeSmellsIssues(final List<Issues.Issue> minorCodeSmellsIssues) {
        this.minorCodeSmellsIssues = minorCodeSmellsIssues;
    }

    public List<Issues.Issue> getInfoBugsIssues() {
        return infoBugsIssues;
    }

    public void setInfoBugsIssues(final List<Issues.Issue> infoBugsIssues) {
        this.infoBugsIssues = infoBugsIssues;
    }

    public List<Issues.Issue> getInfoVulnerabilitiesIssues() {
        return infoVulnerabilitiesIssues;
    }

    public void setInfoVulnerabilitiesIssues(final List<Issues.Issue> infoVulnerabilitiesIssues) {
        this.infoVulnerabilitiesIssues = infoVulnerabilitiesIssues;
    }

    public List<Issues.Issue> getInfoCodeSmellsIssues() {
        return infoCodeSmellsIssues;
    }

    /**
     * Last of the twenty issue lists; all of them are stored and returned by reference.
     */
    public void setInfoCodeSmellsIssues(final List<Issues.Issue> infoCodeSmellsIssues) {
        this.infoCodeSmellsIssues = infoCodeSmellsIssues;
    }

    /**
     * Per-rule summary lists start null, and the list returned here is the same object that any
     * later change is made on.
     */
    public List<SonarQubeIssuesPerRule> getBlockerSonarQubeBugsIssuesPerRule() {
        return blockerSonarQubeBugsIssuesPerRule;
    }

    /**
     * Stores the summary list without sorting it or checking its entries against
     * getBlockerBugsRules.
     */
    public void setBlockerSonarQubeBugsIssuesPerRule(final List<SonarQubeIssuesPerRule> blockerSonarQubeBugsIssuesPerRule) {
        this.blockerSonarQubeBugsIssuesPerRule = blockerSonarQubeBugsIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getBlockerSonarQubeVulnerabilitiesIssuesPerRule() {
        return blockerSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public void setBlockerSonarQubeVulnerabilitiesIssuesPerRule(final List<SonarQubeIssuesPerRule> blockerSonarQubeVulnerabilitiesIssuesPerRule) {
        this.blockerSonarQubeVulnerabilitiesIssuesPerRule = blockerSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getBlockerSonarQubeCodeSmellsIssuesPerRule() {
        return blockerSonarQubeCodeSmellsIssuesPerRule;
    }

    public void setBlockerSonarQubeCodeSmellsIssuesPerRule(final List<SonarQubeIssuesPerRule> blockerSonarQubeCodeSmellsIssuesPerRule) {
        this.blockerSonarQubeCodeSmellsIssuesPerRule = blockerSonarQubeCodeSmellsIssuesPerRule;
    }

    /**
     * Critical bug per-rule summaries; null until set, so iterate only after a null check.
     */
    public List<SonarQubeIssuesPerRule> getCriticalSonarQubeBugsIssuesPerRule() {
        return criticalSonarQubeBugsIssuesPerRule;
    }

    public void setCriticalSonarQubeBugsIssuesPerRule(final List<SonarQubeIssuesPerRule> criticalSonarQubeBugsIssuesPerRule) {
        this.criticalSonarQubeBugsIssuesPerRule = criticalSonarQubeBugsIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getCriticalSonarQubeVulnerabilitiesIssuesPerRule() {
        return criticalSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public void setCriticalSonarQubeVulnerabilitiesIssuesPerRule(final List<SonarQubeIssuesPerRule> criticalSonarQubeVulnerabilitiesIssuesPerRule) {
        this.criticalSonarQubeVulnerabilitiesIssuesPerRule = criticalSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getCriticalSonarQubeCodeSmellsIssuesPerRule() {
        return criticalSonarQubeCodeSmellsIssuesPerRule;
    }

    public void setCriticalSonarQubeCodeSmellsIssuesPerRule(final List<SonarQubeIssuesPerRule> criticalSonarQubeCodeSmellsIssuesPerRule) {
        this.criticalSonarQubeCodeSmellsIssuesPerRule = criticalSonarQubeCodeSmellsIssuesPerRule;
    }

    /**
     * Major bug per-rule list; its entries are not checked against getTotalMajorBugsIssues or
     * getMajorBugsIssues.
     */
    public List<SonarQubeIssuesPerRule> getMajorSonarQubeBugsIssuesPerRule() {
        return majorSonarQubeBugsIssuesPerRule;
    }

    public void setMajorSonarQubeBugsIssuesPerRule(final List<SonarQubeIssuesPerRule> majorSonarQubeBugsIssuesPerRule) {
        this.majorSonarQubeBugsIssuesPerRule = majorSonarQubeBugsIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getMajorSonarQubeVulnerabilitiesIssuesPerRule() {
        return majorSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public void setMajorSonarQubeVulnerabilitiesIssuesPerRule(final List<SonarQubeIssuesPerRule> majorSonarQubeVulnerabilitiesIssuesPerRule) {
        this.majorSonarQubeVulnerabilitiesIssuesPerRule = majorSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getMajorSonarQubeCodeSmellsIssuesPerRule() {
        return majorSonarQubeCodeSmellsIssuesPerRule;
    }

    public void setMajorSonarQubeCodeSmellsIssuesPerRule(final List<SonarQubeIssuesPerRule> majorSonarQubeCodeSmellsIssuesPerRule) {
        this.majorSonarQubeCodeSmellsIssuesPerRule = majorSonarQubeCodeSmellsIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getMinorSonarQubeBugsIssuesPerRule() {
        return minorSonarQubeBugsIssuesPerRule;
    }

    public void setMinorSonarQubeBugsIssuesPerRule(final List<SonarQubeIssuesPerRule> minorSonarQubeBugsIssuesPerRule) {
        this.minorSonarQubeBugsIssuesPerRule = minorSonarQubeBugsIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getMinorSonarQubeVulnerabilitiesIssuesPerRule() {
        return minorSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public void setMinorSonarQubeVulnerabilitiesIssuesPerRule(final List<SonarQubeIssuesPerRule> minorSonarQubeVulnerabilitiesIssuesPerRule) {
        this.minorSonarQubeVulnerabilitiesIssuesPerRule = minorSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getMinorSonarQubeCodeSmellsIssuesPerRule() {
        return minorSonarQubeCodeSmellsIssuesPerRule;
    }

    public void setMinorSonarQubeCodeSmellsIssuesPerRule(final List<SonarQubeIssuesPerRule> minorSonarQubeCodeSmellsIssuesPerRule) {
        this.minorSonarQubeCodeSmellsIssuesPerRule = minorSonarQubeCodeSmellsIssuesPerRule;
    }

    /**
     * Info bug per-rule summaries; both an empty list and null are possible results.
     */
    public List<SonarQubeIssuesPerRule> getInfoSonarQubeBugsIssuesPerRule() {
        return infoSonarQubeBugsIssuesPerRule;
    }

    public void setInfoSonarQubeBugsIssuesPerRule(final List<SonarQubeIssuesPerRule> infoSonarQubeBugsIssuesPerRule) {
        this.infoSonarQubeBugsIssuesPerRule = infoSonarQubeBugsIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getInfoSonarQubeVulnerabilitiesIssuesPerRule() {
        return infoSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public void setInfoSonarQubeVulnerabilitiesIssuesPerRule(final List<SonarQubeIssuesPerRule> infoSonarQubeVulnerabilitiesIssuesPerRule) {
        this.infoSonarQubeVulnerabilitiesIssuesPerRule = infoSonarQubeVulnerabilitiesIssuesPerRule;
    }

    public List<SonarQubeIssuesPerRule> getInfoSonarQubeCodeSmellsIssuesPerRule() {
        return infoSonarQubeCodeSmellsIssuesPerRule;
    }

    /**
     * The last per-rule setter also only keeps the reference, and updates no total or map.
     */
    public void setInfoSonarQubeCodeSmellsIssuesPerRule(final List<SonarQubeIssuesPerRule> infoSonarQubeCodeSmellsIssuesPerRule) {
        this.infoSonarQubeCodeSmellsIssuesPerRule = infoSonarQubeCodeSmellsIssuesPerRule;
    }

    /**
     * Returns the list in the order it was set; the class applies no sort by severity.
     */
    public List<SonarQubeIssuesPerRule> getSonarQubeIssuesPerRuleBySeverity() {
        return sonarQubeIssuesPerRuleBySeverity;
    }

    public void setSonarQubeIssuesPerRuleBySeverity(final List<SonarQubeIssuesPerRule> sonarQubeIssuesPerRuleBySeverity) {
        this.sonarQubeIssuesPerRuleBySeverity = sonarQubeIssuesPerRuleBySeverity;
    }

    /**
     * No sort by size happens here either; the list keeps the order in which it was set.
     */
    public List<SonarQubeIssuesPerRule> getSonarQubeIssuesPerRuleBySize() {
        return sonarQubeIssuesPerRuleBySize;
    }

    public void setSonarQubeIssuesPerRuleBySize(final List<SonarQubeIssuesPerRule> sonarQubeIssuesPerRuleBySize) {
        this.sonarQubeIssuesPerRuleBySize = sonarQubeIssuesPerRuleBySize;
    }

    /**
     * May hold any number of issues, none included, and may also be null.
     */
    public List<Issues.Issue> getIssueList() {
        return issueList;
    }

    /**
     * Stores the full issue list as given; the severity and type lists above are not split out
     * from it here.
     */
    public void setIssueList(final List<Issues.Issue> issueList) {
        this.issueList = issueList;
    }

    public List<String> getIssuesKeysList() {
        return issuesKeysList;
    }

    /**
     * Keys are stored as a list, so duplicates and order are kept exactly as given, and nothing
     * checks them against issueList.
     */
    public void setIssuesKeysList(final List<String> issuesKeysList) {
        this.issuesKeysList = issuesKeysList;
    }

    /**
     * Returns null until setRulesObjects is called, and a lookup for an absent rule key returns
     * null from the map.
     */
    public Map<String, Common.Rule> getRulesObjects() {
        return rulesObjects;
    }

    /**
     * Keeps the map passed in, so a rule added to it later is visible here, while totalRulesCount
     * stays as it was.
     */
    public void setRulesObjects(final Map<String, Common.Rule> rulesObjects) {
        this.rulesObjects = rulesObjects;
    }

    /**
     * Defaults to 0; compare it with equals, not ==, as with the other Long counters.
     */
    public Long getTotalRulesCount() {
        return totalRulesCount;
    }

    /**
     * Stores the rule count as given. It need not equal the size of rulesObjects, so a map of 7
     * rules can sit beside a count of 0.
     */
    public void setTotalRulesCount(final Long totalRulesCount) {
        this.totalRulesCount = totalRulesCount;
    }
}
