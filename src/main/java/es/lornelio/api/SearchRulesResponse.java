/*
 * Holds the rules of a rule search reply. There are no setters, so each field keeps whatever was
 * written into it from outside, or null.
 */
package es.lornelio.api;

import java.util.List;

/**
 * The response of api/rules/search.
 */
public class SearchRulesResponse {

    private List<Rule> rules;

    public List<Rule> getRules() {
        return rules;
    }

    /**
     * A rule, with the fields that the report reads.
     */
    public static class Rule {

        private String key;
        private String name;
        /**
         * lang and langName are two separate strings, and nothing ties one to the other.
         */
        private String lang;
        private String langName;
        private String severity;
        private String type;
        private String htmlDesc;
        /**
         * sysTags and tags are kept apart, so a caller that wants every tag must read both and may
         * get null from either.
         */
        private List<String> sysTags;
        private List<String> tags;

        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getLang() {
            return lang;
        }

        public String getLangName() {
            return langName;
        }

        public String getSeverity() {
            return severity;
        }

        public String getType() {
            return type;
        }

        public String getHtmlDesc() {
            return htmlDesc;
        }

        public List<String> getSysTags() {
            return sysTags;
        }

        public List<String> getTags() {
            return tags;
        }
    }
}
