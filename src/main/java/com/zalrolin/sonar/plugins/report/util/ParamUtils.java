package com.zalrolin.sonar.plugins.report.util;

import es.lornelio.api.SonarQubeProject;
import es.lornelio.utils.ParamsUtils;

/** Helpers for the values a report shows. */
public final class ParamUtils {

  private ParamUtils() {}

  /**
   * The analysed version of a project, optionally followed by the date of its last analysis.
   *
   * @param project the project
   * @param appendLastAnalysisTimestamp true to add " (date)" after the version
   * @return the text to show
   */
  public static String getProjectVersion(
      SonarQubeProject project, boolean appendLastAnalysisTimestamp) {
    // A missing version shows as "-"; the last analysis is appended only when asked for and
    // present, as stored, so "1.2" becomes "1.2 (" + last analysis + ")".
    String version = ParamsUtils.hasValue(project.getVersion()) ? project.getVersion() : "-";
    if (appendLastAnalysisTimestamp && ParamsUtils.hasValue(project.getLastAnalysis())) {
      version += " (" + project.getLastAnalysis() + ")";
    }
    return version;
  }
}
