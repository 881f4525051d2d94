package es.lornelio.model;

/**
 * The issue types that a breakdown can be asked for; ALL stands for the three of them.
 */
public enum SonarQubeIssueType {
    /**
     * An empty selection, or one that holds ALL, turns on every type in ParamsUtils.
     */
    ALL,
    BUGS,
    VULNERABILITIES,
    CODE_SMELLS
}
