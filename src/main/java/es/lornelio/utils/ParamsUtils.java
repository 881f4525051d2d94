/*
 * Carries values between report options and SonarQube web-service types: it tests text for a real
 * value, builds the SonarCloud organization parameter, copies a rule read as JSON into the
 * client's Rules.Rule message, and turns a list of requested issue types into yes-or-no answers
 * for bugs, vulnerabilities and code smells. The three add methods all share the single selection
 * rule in isSelected, and the rule copy leans on hasValue for every text field.
 */
package es.lornelio.utils;

import es.lornelio.api.SearchRulesResponse;
import es.lornelio.api.SonarQubeCustomRequestParam;
import es.lornelio.model.SonarQubeIssueType;

import java.util.List;

import org.sonarqube.ws.Common;
import org.sonarqube.ws.Rules;

/**
 * Helpers for request parameters and the values that come back.
 */
public final class ParamsUtils {

    private ParamsUtils() {
    }

    /**
     * True when the text is neither null nor blank.
     */
    public static boolean hasValue(final String value) {
        // The null test comes first so trim is never called on null; trimming makes
        // whitespace-only text such as "   " count as no value.
        return value != null && !value.trim().isEmpty();
    }

    /**
     * The "organization" parameter of a SonarCloud request.
     */
    public static SonarQubeCustomRequestParam getOrganizationParam(final String organization) {
        final SonarQubeCustomRequestParam param = new SonarQubeCustomRequestParam();
        param.setParamKey("organization");
        param.setParamValue(organization);
        return param;
    }

    /**
     * Builds the web service client's rule from a rule read as JSON.
     */
    public static Rules.Rule sonarQubeRuleToRule(final SearchRulesResponse.Rule rule) {
        // Each text field is set only when hasValue passes, so a null or blank field is left unset
        // on the builder instead of reaching its setter.
        final Rules.Rule.Builder builder = Rules.Rule.newBuilder();
        if (hasValue(rule.getKey())) {
            builder.setKey(rule.getKey());
        }
        if (hasValue(rule.getName())) {
            builder.setName(rule.getName());
        }
        if (hasValue(rule.getLang())) {
            builder.setLang(rule.getLang());
        }
        if (hasValue(rule.getLangName())) {
            builder.setLangName(rule.getLangName());
        }
        if (hasValue(rule.getSeverity())) {
            builder.setSeverity(rule.getSeverity());
        }
        if (hasValue(rule.getType())) {
            // The text must match a Common.RuleType constant name exactly, case included;
            // otherwise valueOf throws IllegalArgumentException, which is not caught here and
            // reaches the caller.
            builder.setType(Common.RuleType.valueOf(rule.getType()));
        }
        if (hasValue(rule.getHtmlDesc())) {
            builder.setHtmlDesc(rule.getHtmlDesc());
        }
        // The tag lists are checked only for null, so an empty list still sets an empty SysTags or
        // Tags message.
        if (rule.getSysTags() != null) {
            builder.setSysTags(Rules.SysTags.newBuilder().addAllSysTags(rule.getSysTags()));
        }
        if (rule.getTags() != null) {
            builder.setTags(Rules.Tags.newBuilder().addAllTags(rule.getTags()));
        }
        return builder.build();
    }

    public static boolean addBugs(final List<SonarQubeIssueType> types) {
        return isSelected(types, SonarQubeIssueType.BUGS);
    }

    public static boolean addVulnerabilities(final List<SonarQubeIssueType> types) {
        return isSelected(types, SonarQubeIssueType.VULNERABILITIES);
    }

    public static boolean addCodeSmells(final List<SonarQubeIssueType> types) {
        return isSelected(types, SonarQubeIssueType.CODE_SMELLS);
    }

    // An empty selection, or one that holds ALL, asks for every type
    private static boolean isSelected(final List<SonarQubeIssueType> types, final SonarQubeIssueType type) {
        // The list must not be null, since isEmpty is called on it first. Examples: [BUGS] gives
        // true for addBugs and false for addCodeSmells; [ALL, BUGS] gives true for all three.
        return types.isEmpty() || types.contains(SonarQubeIssueType.ALL) || types.contains(type);
    }
}
