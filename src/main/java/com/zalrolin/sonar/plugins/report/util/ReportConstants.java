package com.zalrolin.sonar.plugins.report.util;

/** Constants of the report layout. */
public final class ReportConstants {

  /** Footer images taller than this (in points) are scaled down to it. */
  public static final Integer MAX_FOOTER_LOGO_HEIGHT = 40;

  /**
   * Holds only constants, so it is never instantiated.
   */
  private ReportConstants() {}
}
