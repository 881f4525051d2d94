/*
 * Provides static helpers for the report plugin: loading the report template with fallback to a
 * bundled default, reading the plugin version from packaged Maven properties, formatting an
 * expiration date, and querying SonarCloud through a WsClient for a project's basic data and for
 * whether a branch exists. The client built by getWsClient is what the query methods expect to
 * receive. No mutable state is shared; only constants and the logger are static. Template and
 * version failures are logged and replaced by defaults, while project lookup turns failures into
 * SonarQubeException.
 */
package com.zalrolin.sonar.plugins.report.util;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.model.SonarQubeQualifier;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Components;
import org.sonarqube.ws.ProjectBranches;
import org.sonarqube.ws.client.HttpConnector;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.WsClientFactories;
import org.sonarqube.ws.client.components.ShowRequest;
import org.sonarqube.ws.client.projectbranches.ListRequest;

public final class ReportUtils {

  private static final String URL_COULD_NOT_BE_OPENED = "URL %s could not be opened.";

  private static final String MALFORMED_TEMPLATE_URL =
      "Template file url %s is malformed. Using default...";

  private static final String ILLEGAL_ARGUMENT = "The path %s is incorrect. Using default...";

  /**
   * Classpath location of the template bundled in the jar; the leading slash makes it absolute
   * rather than relative to this class's package.
   */
  private static final String DEFAULT_TEMPLATE_PATH_IN_JAR =
      "/static/templates/default-template.odt";

  private static final String SONARCLOUD_URL = "https://sonarcloud.io";

  private static final Logger LOGGER = LoggerFactory.getLogger(ReportUtils.class);

  private ReportUtils() {}

  /**
   * Get the template input stream given the url
   *
   * @param templateUrl the template url (can be null)
   * @return the template input stream
   */
  public static InputStream getTemplateInputStream(final String templateUrl) {

    InputStream inputStreamTemplate = null;

    // A null URL goes straight to the bundled template, and a URL that cannot be parsed or opened
    // is logged and replaced by it too. The returned stream belongs to the caller, who must close
    // it.
    if (templateUrl == null) {
      inputStreamTemplate = getDefaultTemplate();
    } else {
      try {
        inputStreamTemplate = new URL(templateUrl).openStream();
      } catch (final MalformedURLException e) {
        LOGGER.warn(String.format(MALFORMED_TEMPLATE_URL, templateUrl));
        inputStreamTemplate = getDefaultTemplate();
      } catch (final IOException e) {
        LOGGER.warn(String.format(URL_COULD_NOT_BE_OPENED, templateUrl), e);
        inputStreamTemplate = getDefaultTemplate();
      } catch (final IllegalArgumentException e) {
        LOGGER.warn(String.format(ILLEGAL_ARGUMENT, templateUrl), e);
        inputStreamTemplate = getDefaultTemplate();
      }
    }
    return inputStreamTemplate;
  }

  /**
   * Get the default template input stream
   *
   * @return the default template input stream
   */
  public static InputStream getDefaultTemplate() {
    // getResourceAsStream returns null when the resource is missing from the classpath, so both
    // template methods can hand back null.
    return ReportUtils.class.getResourceAsStream(DEFAULT_TEMPLATE_PATH_IN_JAR);
  }

  /**
   * Get the current version from pom.properties
   *
   * @return the current version
   */
  public static String getVersion() {
    // try-with-resources closes the stream, and the null check sits inside the block because a
    // null resource is legal there.
    try (InputStream pomProperties = ReportUtils.class.getResourceAsStream(
        "/META-INF/maven/com.zalrolin.sonar.plugins/zalrolin-sonarcloud-report/pom.properties")) {

      final Properties props = new Properties();
      // Outside the packaged jar the properties resource is absent: that is read as "unknown" too.
      if (pomProperties == null) {
        throw new FileNotFoundException("pom.properties");
      }
      props.load(pomProperties);
      // A properties file with no version key also yields "unknown".
      return props.getProperty("version", "unknown");

    } catch (IOException e) {
      LOGGER.warn("Unable to get version: {}", e.getMessage(), e);
      return "unknown";
    }
  }

  /**
   * Get expiration date from remaining days
   *
   * @param remainingDays the remaining days
   * @return the expiration date
   */
  public static String getExpirationDateFromRemainingDays(long remainingDays) {
    Calendar gregorianCalendar = new GregorianCalendar();
    // Counting starts from the current date in the default time zone; the long is narrowed to int
    // before adding, and a negative count moves the date backwards.
    gregorianCalendar.add(GregorianCalendar.DATE, (int) remainingDays);
    int day = gregorianCalendar.get(GregorianCalendar.DAY_OF_MONTH);
    final String month =
        gregorianCalendar.getDisplayName(
            GregorianCalendar.MONTH, GregorianCalendar.LONG, Locale.ENGLISH);
    final int year = gregorianCalendar.get(GregorianCalendar.YEAR);

    // Result is the English month name, comma, day without leading zero, comma, year; adding 10
    // days on the 25th of a 31-day month gives day 4 under the next month's name.
    return month + ", " + day + ", " + year;
  }

  /**
   * Get project basic information from search components
   *
   * @param wsClient the WS client
   * @param resourceId the resource id
   * @return the SonarQube project
   */
  public static SonarQubeProject getBasicProjectInformation(
      final WsClient wsClient, final String resourceId) throws SonarQubeException {
    // A null or empty key skips the remote call and falls through to the empty project at the end.
    if (resourceId != null && !resourceId.isEmpty()) {
      try {
        LOGGER.debug("Getting basic project information from resource id -> {}", resourceId);
        ShowRequest request = new ShowRequest();
        request.setComponent(resourceId);
        final Components.ShowWsResponse response = wsClient.components().show(request);

        if (response != null) {
          // From Response we return one project
          final Components.Component component = response.getComponent();
          // An empty key in the response is replaced by the requested id, so the check below
          // passes and the project is still built.
          final String componentKey = component.getKey().isEmpty() ? resourceId : component.getKey();

          // A different non-empty key means the server answered for another component; only a
          // warning is logged and an empty SonarQubeProject is returned.
          if (componentKey.equals(resourceId)) {
            return generateSonarQubeProjectWithBasicInfo(componentKey, component);
          } else {
            LOGGER.warn(
                "Project key ({}) and component key ({}) are not the same value. Returning empty project...",
                resourceId,
                componentKey);
          }
        }

      } catch (final HttpException e) {
        // HTTP failures are translated by ExceptionUtils; any other exception is wrapped with the
        // resource id and its message.
        throw ExceptionUtils.getSonarQubeException(e);
      } catch (final Exception e) {
        throw new SonarQubeException(
            String.format("Error getting basic project info (%s) info: %s", resourceId, e.getMessage()), e);
      }

    } else {
      LOGGER.warn("We cannot getting basic info from null or empty project key");
    }
    return new SonarQubeProject();
  }

  /**
   * Generate a SonarQubeProject with the basic information (uuid, name, key, lastAnalysis and
   * version) of the given component.
   *
   * @param componentKey the component key
   * @param component the component
   * @return the SonarQube project
   */
  private static SonarQubeProject generateSonarQubeProjectWithBasicInfo(
      final String componentKey, final Components.Component component) {

    final SonarQubeProject project = new SonarQubeProject();
    final String lastAnalysis =
        component.getAnalysisDate().isEmpty() ? "" : component.getAnalysisDate().substring(0, 10);
    final String name = component.getName().isEmpty() ? componentKey : component.getName();

    project.setKey(componentKey);
    project.setName(name);
    project.setLastAnalysis(lastAnalysis);
    project.setVersion(component.getVersion());
    // The uuid is the raw component key, so it can be empty even when the key above fell back to
    // the requested id.
    project.setUuid(component.getKey());
    project.setSonarQubeQualifier(SonarQubeQualifier.PROJECT);
    return project;
  }

  /**
   * Branch names are compared with exact, case-sensitive equality; a null response, an empty list
   * or no match logs a warning and returns false.
   */
  public static boolean branchExists(
      final WsClient wsClient, final String projectKey, final String branchName) {
    final ListRequest request = new ListRequest();
    request.setProject(projectKey);

    final ProjectBranches.ListWsResponse response = wsClient.projectBranches().list(request);

    if (response != null && !response.getBranchesList().isEmpty()) {
      for (final ProjectBranches.Branch branch : response.getBranchesList()) {
        if (branch.getName().equals(branchName)) {
          return true;
        }
      }
    }
    LOGGER.warn("Provided branch ({}) not exists, we use main project branch...", branchName);
    return false;
  }

  /**
   * The client targets SonarCloud unless the system property "sonarcloud.url" names another base
   * URL.
   */
  public static WsClient getWsClient(String sonarcloudToken) {
    return WsClientFactories.getDefault()
        .newClient(
            HttpConnector.newBuilder()
                .url(System.getProperty("sonarcloud.url", SONARCLOUD_URL))
                .token(sonarcloudToken)
                .build());
  }
}
