/*
 * Adds a list of member projects to the project fields; the portfolio's own key, name, branches
 * and quality gate come from SonarQubeProject.
 */
package es.lornelio.api;

import java.util.List;

/**
 * A SonarQube portfolio: a set of projects.
 */
public class SonarQubePortfolio extends SonarQubeProject {

    private List<SonarQubeProject> sonarQubeProjectList;

    public List<SonarQubeProject> getSonarQubeProjectList() {
        return sonarQubeProjectList;
    }

    public void setSonarQubeProjectList(final List<SonarQubeProject> sonarQubeProjectList) {
        this.sonarQubeProjectList = sonarQubeProjectList;
    }
}
