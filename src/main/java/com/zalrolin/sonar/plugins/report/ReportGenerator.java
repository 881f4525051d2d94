/*
 * Reads the command line, loads the two PDF templates bundled on the classpath, has a ReportEngine
 * fill a new document in one of three modes, and saves that document to the given path. Arguments
 * are checked in full before any document is opened or the token is used, so a bad command line
 * costs only a usage line and status 2.
 */
package com.zalrolin.sonar.plugins.report;

import com.zalrolin.sonar.plugins.report.pdf.ReportEngine;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import es.lornelio.exceptions.SonarQubeException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program's start: builds one report of a SonarCloud project and saves it as a PDF file.
 */
public final class ReportGenerator {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReportGenerator.class);

  /**
   * Printed to standard error for every argument problem, so it should list the same positions and
   * options that run accepts.
   */
  private static final String USAGE =
      "usage: <token> <projectKey> <executive|breakdown|full> <output.pdf> [--branch=NAME]"
          + " [--locale=TAG] [--footer-image=URL] [--disable-quality-gate] [--disable-coverage]";

  private static final String SUMMARY_TEMPLATE = "/static/templates/summary-template.pdf";
  private static final String ISSUES_TEMPLATE = "/static/templates/issues-template.pdf";

  private ReportGenerator() {}

  public static void main(String[] args) {
    System.exit(run(args));
  }

  /**
   * Runs the program.
   *
   * @param args the command line
   * @return the exit status: 0 done, 1 the report failed, 2 wrong arguments
   */
  static int run(String[] args) {
    // The first four arguments are positional: token, project key, mode and output path. matches
    // needs the whole mode to match, so "fulls" or "Full" is refused.
    if (args.length < 4 || !args[2].matches("executive|breakdown|full")) {
      System.err.println(USAGE);
      return 2;
    }
    String branch = "";
    Locale locale = Locale.ENGLISH;
    String footerImageUrl = "";
    boolean qualityGateDisabled = false;
    boolean coverageDisabled = false;
    // Options are read left to right, so a repeated one overrides: "--branch=a --branch=b" leaves
    // branch "b".
    for (int i = 4; i < args.length; i++) {
      String arg = args[i];
      if (arg.startsWith("--branch=")) {
        branch = arg.substring("--branch=".length());
      } else if (arg.startsWith("--locale=")) {
        locale = Locale.forLanguageTag(arg.substring("--locale=".length()));
      } else if (arg.startsWith("--footer-image=")) {
        footerImageUrl = arg.substring("--footer-image=".length());
      } else if ("--disable-quality-gate".equals(arg)) {
        qualityGateDisabled = true;
      } else if ("--disable-coverage".equals(arg)) {
        coverageDisabled = true;
      } else {
        // Anything else, including "--branch" without "=", ends the run with status 2.
        System.err.println(USAGE);
        return 2;
      }
    }

    LOGGER.info("Report generator version {}", ReportUtils.getVersion());
    // try-with-resources closes all three documents on every way out of this block, the error
    // return included.
    try (PDDocument document = new PDDocument();
        PDDocument templateSummary = PDDocument.load(ReportGenerator.class.getResourceAsStream(SUMMARY_TEMPLATE));
        PDDocument templateIssues = PDDocument.load(ReportGenerator.class.getResourceAsStream(ISSUES_TEMPLATE))) {
      document.addPage(new PDPage(PDRectangle.A4));
      // Nothing here can verify a licence, so every report is a trial one and carries its watermark
      ReportEngine engine =
          new ReportEngine(
              document,
              templateSummary,
              templateIssues,
              args[1],
              branch,
              locale,
              qualityGateDisabled,
              coverageDisabled,
              footerImageUrl,
              ReportUtils.getWsClient(args[0]),
              true);
      switch (args[2]) {
        case "executive":
          engine.generateExecutiveReport();
          break;
        case "breakdown":
          engine.generateIssuesBreakdownReport();
          break;
        // Only "full" can reach here, because the mode was matched against the three names above.
        default:
          engine.generateFullIssuesBreakdownReport();
          break;
      }
      // Saving comes after generation, so this method writes no file when the engine throws.
      document.save(new File(args[3]));
      LOGGER.info("Report saved to {}", args[3]);
      return 0;
    } catch (SonarQubeException | IOException e) {
      System.err.println("Unable to generate the report: " + e.getMessage());
      return 1;
    }
  }
}
