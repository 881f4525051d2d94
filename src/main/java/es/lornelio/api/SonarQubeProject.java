/*
 * Holds a component's identity (key, name, uuid, version and last analysis text), its qualifier,
 * its branches and main branch, and its quality gate status, using the SonarQube web service
 * types. Each field is null until its setter runs. SonarQubePortfolio extends this class and
 * reuses these fields for the portfolio itself.
 */
package es.lornelio.api;

import es.lornelio.model.SonarQubeQualifier;
import java.util.List;
import org.sonarqube.ws.Qualitygates;

/**
 * A SonarQube project (or application, or portfolio) with its branches and quality gate status.
 */
public class SonarQubeProject {

    private String key;
    private String name;
    /**
     * Kept as the text passed to the setter, and no date parsing happens here.
     */
    private String lastAnalysis;
    private String version;
    private String uuid;
    private SonarQubeQualifier sonarQubeQualifier;
    private List<SonarQubeBranch> sonarQubeBranchList;
    /**
     * Set apart from sonarQubeBranchList, and nothing here checks that the main branch is one of
     * the listed branches.
     */
    private SonarQubeBranch mainBranch;
    /**
     * The ProjectStatus message from the quality gates web service, which carries the gate status
     * for this project.
     */
    private Qualitygates.ProjectStatusResponse.ProjectStatus qualityGate;

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getLastAnalysis() {
        return lastAnalysis;
    }

    public void setLastAnalysis(final String lastAnalysis) {
        this.lastAnalysis = lastAnalysis;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(final String version) {
        this.version = version;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    public SonarQubeQualifier getSonarQubeQualifier() {
        return sonarQubeQualifier;
    }

    public void setSonarQubeQualifier(final SonarQubeQualifier sonarQubeQualifier) {
        this.sonarQubeQualifier = sonarQubeQualifier;
    }

    public List<SonarQubeBranch> getSonarQubeBranchList() {
        return sonarQubeBranchList;
    }

    /**
     * Stores the list itself, not a copy.
     */
    public void setSonarQubeBranchList(final List<SonarQubeBranch> sonarQubeBranchList) {
        this.sonarQubeBranchList = sonarQubeBranchList;
    }

    public SonarQubeBranch getMainBranch() {
        return mainBranch;
    }

    public void setMainBranch(final SonarQubeBranch mainBranch) {
        this.mainBranch = mainBranch;
    }

    public Qualitygates.ProjectStatusResponse.ProjectStatus getQualityGate() {
        return qualityGate;
    }

    public void setQualityGate(final Qualitygates.ProjectStatusResponse.ProjectStatus qualityGate) {
        this.qualityGate = qualityGate;
    }
}
