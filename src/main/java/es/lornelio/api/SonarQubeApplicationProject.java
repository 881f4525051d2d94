package es.lornelio.api;

/**
 * A project of an application, with the branch the application takes from it.
 */
public class SonarQubeApplicationProject {

    private String key;
    /**
     * The branch of this project that the application uses, which need not be its main branch.
     */
    private String branchName;

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getBranchName() {
        return branchName;
    }

    public void setBranchName(final String branchName) {
        this.branchName = branchName;
    }
}
