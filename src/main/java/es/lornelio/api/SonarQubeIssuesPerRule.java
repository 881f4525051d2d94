/*
 * Holds one rule's key, type, severity, message, language and status together with that rule's
 * issues, their count, their keys and a browser URL. Each field starts null and is filled only
 * through its own setter. Nothing ties the fields to each other, so issueCount need not equal the
 * size of issueList or issuesKeysList unless the caller sets them that way.
 */
package es.lornelio.api;

import java.util.List;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Issues;

/**
 * The issues of one rule, with the rule's details and the browser URL of those issues.
 */
public class SonarQubeIssuesPerRule {

    private String ruleKey;
    private Common.RuleType ruleType;
    private Common.Severity severity;
    private String ruleMessage;
    private String ruleLanguage;
    private String ruleLanguageName;
    private Common.RuleStatus ruleStatus;
    /**
     * A boxed Long, so it stays null until set, and unboxing it before setIssueCount runs throws
     * NullPointerException.
     */
    private Long issueCount;
    private String issuesUrl;
    /**
     * The issue messages from the SonarQube issues web service types, kept apart from
     * issuesKeysList, which holds plain key strings.
     */
    private List<Issues.Issue> issueList;
    private List<String> issuesKeysList;

    public String getRuleKey() {
        return ruleKey;
    }

    public void setRuleKey(final String ruleKey) {
        this.ruleKey = ruleKey;
    }

    public Common.RuleType getRuleType() {
        return ruleType;
    }

    public void setRuleType(final Common.RuleType ruleType) {
        this.ruleType = ruleType;
    }

    public Common.Severity getSeverity() {
        return severity;
    }

    public void setSeverity(final Common.Severity severity) {
        this.severity = severity;
    }

    public String getRuleMessage() {
        return ruleMessage;
    }

    public void setRuleMessage(final String ruleMessage) {
        this.ruleMessage = ruleMessage;
    }

    public String getRuleLanguage() {
        return ruleLanguage;
    }

    public void setRuleLanguage(final String ruleLanguage) {
        this.ruleLanguage = ruleLanguage;
    }

    public String getRuleLanguageName() {
        return ruleLanguageName;
    }

    public void setRuleLanguageName(final String ruleLanguageName) {
        this.ruleLanguageName = ruleLanguageName;
    }

    public Common.RuleStatus getRuleStatus() {
        return ruleStatus;
    }

    public void setRuleStatus(final Common.RuleStatus ruleStatus) {
        this.ruleStatus = ruleStatus;
    }

    public Long getIssueCount() {
        return issueCount;
    }

    public void setIssueCount(final Long issueCount) {
        this.issueCount = issueCount;
    }

    public String getIssuesUrl() {
        return issuesUrl;
    }

    public void setIssuesUrl(final String issuesUrl) {
        this.issuesUrl = issuesUrl;
    }

    public List<Issues.Issue> getIssueList() {
        return issueList;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to the caller's list show through
     * getIssueList.
     */
    public void setIssueList(final List<Issues.Issue> issueList) {
        this.issueList = issueList;
    }

    public List<String> getIssuesKeysList() {
        return issuesKeysList;
    }

    /**
     * Like setIssueList, keeps the caller's list reference rather than copying it.
     */
    public void setIssuesKeysList(final List<String> issuesKeysList) {
        this.issuesKeysList = issuesKeysList;
    }
}
