package es.lornelio.api;

import java.util.List;

/**
 * A SonarQube application: a project made of other projects, each on its own branch.
 */
public class SonarQubeApplication extends SonarQubeProject {

    /**
     * Null until setProjects is called; the inherited project fields are untouched by this class.
     */
    private List<SonarQubeApplicationProject> projects;

    public List<SonarQubeApplicationProject> getProjects() {
        return projects;
    }

    public void setProjects(final List<SonarQubeApplicationProject> projects) {
        this.projects = projects;
    }
}
