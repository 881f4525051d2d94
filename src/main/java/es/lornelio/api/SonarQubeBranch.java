/*
 * A branch name and whether it is the main branch; main stays false until setMain(true) is called.
 */
package es.lornelio.api;

/**
 * A branch of a project.
 */
public class SonarQubeBranch {

    private String name;
    private boolean main;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(final boolean main) {
        this.main = main;
    }
}
