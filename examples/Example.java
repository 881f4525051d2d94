import es.lornelio.managers.SonarQubeIssueManager;

import java.util.Locale;

/**
 * Prints the open issues of a project by rule:
 * java -cp target/zalrolin-sonarcloud-report-1.0.0.jar examples/Example.java URL TOKEN PROJECT
 */
public class Example {

    /**
     * Expects the server URL, a token and a project key in that order; fewer than three arguments
     * throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) {
        SonarQubeIssueManager issues = new SonarQubeIssueManager(args[0], args[1], Locale.ENGLISH);
        // Prints one line per map entry, as the key, a space and the count.
        issues.getIssuesByRule(args[2]).forEach((rule, count) -> System.out.println(rule + " " + count));
    }
}
