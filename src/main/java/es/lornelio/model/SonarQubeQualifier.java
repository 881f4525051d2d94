package es.lornelio.model;

/**
 * The kinds of SonarQube component that a report or breakdown reads.
 */
public enum SonarQubeQualifier {
    /**
     * The tests expect the sample project to read as this kind.
     */
    PROJECT,
    APPLICATION,
    PORTFOLIO
}
