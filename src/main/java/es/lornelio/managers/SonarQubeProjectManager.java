package es.lornelio.managers;

import es.lornelio.api.SonarQubeBranch;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.Qualitygates;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.components.ShowRequest;
import org.sonarqube.ws.client.projectbranches.ListRequest;
import org.sonarqube.ws.client.qualitygates.ProjectStatusRequest;

/**
 * The type Sonar qube project manager: branches, analysis date and quality gate status of a project.
 */
public class SonarQubeProjectManager {

    /**
     * One logger for the class; messages go out at debug level only.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeProjectManager.class);

    private final WsClient wsClient;

    /**
     * Instantiates a new Sonar qube project manager.
     *
     * @param wsClient   the ws client
     * @param userLocale the user locale (the server's messages come in its own language)
     */
    public SonarQubeProjectManager(final WsClient wsClient, final Locale userLocale) {
        this.wsClient = wsClient;
    }

    /**
     * Builds a new manager for each call, so callers that hold no instance can ask for a project's
     * branches.
     */
    protected static List<SonarQubeBranch> getProjectBranches(final WsClient wsClient, final String projectKey,
                                                              final Locale locale) throws SonarQubeException {
        return new SonarQubeProjectManager(wsClient, locale).getProjectBranches(projectKey);
    }

    /**
     * Same as above for the main branch; no request goes to the server.
     */
    protected static SonarQubeBranch getProjectMainBranch(final WsClient wsClient, final List<SonarQubeBranch> branches,
                                                          final Locale locale) {
        return new SonarQubeProjectManager(wsClient, locale).getProjectMainBranch(branches);
    }

    /**
     * Gets the branches of a project.
     *
     * @param projectKey the project key
     * @return the branches
     * @throws SonarQubeException the sonar qube exception
     */
    public List<SonarQubeBranch> getProjectBranches(final String projectKey) throws SonarQubeException {
        try {
            // Logged before the request so a failing call still shows which project was asked for.
            LOGGER.debug("Getting branches of project {}", projectKey);
            final ListRequest request = new ListRequest();
            request.setProject(projectKey);
            final List<SonarQubeBranch> branches = new ArrayList<>();
            // Branches keep the order the server returns them in. A project with no branches gives
            // an empty list, not null.
            for (final ProjectBranches.Branch branch : wsClient.projectBranches().list(request).getBranchesList()) {
                final SonarQubeBranch sonarQubeBranch = new SonarQubeBranch();
                sonarQubeBranch.setName(branch.getName());
                // The only branch fields copied are the name and the main flag.
                sonarQubeBranch.setMain(branch.getIsMain());
                branches.add(sonarQubeBranch);
            }
            return branches;
        } catch (final HttpException e) {
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (final Exception e) {
            throw new SonarQubeException(String.format("Error getting branches of project (%s): %s", projectKey, e.getMessage()), e);
        }
    }

    /**
     * Gets the main branch among the branches of a project.
     *
     * @param branches the branches
     * @return the main branch, or null when none is
     */
    public SonarQubeBranch getProjectMainBranch(final List<SonarQubeBranch> branches) {
        // Returns the first branch marked main, or null when the list is empty or none is marked.
        // The list must not be null.
        return branches.stream().filter(SonarQubeBranch::isMain).findFirst().orElse(null);
    }

    /**
     * Gets the date (yyyy-MM-dd) of the last analysis of a project branch.
     *
     * @param projectKey the project key
     * @param branch     the branch, or empty for the main branch
     * @return the date, or empty when the branch was never analysed
     * @throws SonarQubeException the sonar qube exception
     */
    public String getProjectAnalysisDate(final String projectKey, final String branch) throws SonarQubeException {
        try {
            final ShowRequest request = new ShowRequest();
            request.setComponent(projectKey);
            // A null or empty branch leaves the parameter unset, and the server then answers for
            // the main branch.
            if (branch != null && !branch.isEmpty()) {
                request.setBranch(branch);
            }
            // The server sends an empty string, not null, for a component that was never analysed.
            final String analysisDate = wsClient.components().show(request).getComponent().getAnalysisDate();
            // Keeps the first ten characters, the yyyy-MM-dd part of the server's timestamp. A
            // non-empty value shorter than that throws, and the catch below wraps it.
            return analysisDate.isEmpty() ? "" : analysisDate.substring(0, 10);
        } catch (final HttpException e) {
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (final Exception e) {
            throw new SonarQubeException(String.format("Error getting analysis date of project (%s): %s", projectKey, e.getMessage()), e);
        }
    }

    /**
     * Gets the quality gate status of a project branch.
     *
     * @param projectKey the project key
     * @param branch     the branch, or empty for the main branch
     * @return the quality gate status response
     * @throws SonarQubeException the sonar qube exception
     */
    public Qualitygates.ProjectStatusResponse getProjectStatusResponse(final String projectKey, final String branch)
            throws SonarQubeException {
        try {
            final ProjectStatusRequest request = new ProjectStatusRequest();
            request.setProjectKey(projectKey);
            // Same branch rule as for the analysis date: when it is null or empty, the server uses
            // the main branch.
            if (branch != null && !branch.isEmpty()) {
                request.setBranch(branch);
            }
            // Returns the whole response, so callers read the status and conditions themselves.
            return wsClient.qualitygates().projectStatus(request);
        } catch (final HttpException e) {
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (final Exception e) {
            throw new SonarQubeException(String.format("Error getting quality gate of project (%s): %s", projectKey, e.getMessage()), e);
        }
    }
}
