/*
 * Builds SonarQube PDF reports with PDFBox by stamping project data onto pages copied from two
 * template documents. The constructor does nearly all server fetching up front through the issue,
 * hotspot, rule, measure and project managers: project details, the resolved branch, measures, and
 * per-rule issue and hotspot counts split by severity. It also prepares fonts, the footer logo,
 * icons and the message bundle. Each public generate method then replaces the target document's
 * first page with a summary page, appends an activity chart page and, for the breakdown variants,
 * rule tables and per-rule pages with running page numbers, overlaying the trial watermark last.
 */
package com.zalrolin.sonar.plugins.report.pdf;

import com.zalrolin.sonar.plugins.report.util.ChartSeries;
import com.zalrolin.sonar.plugins.report.util.ChartUtils;
import com.zalrolin.sonar.plugins.report.util.PdfUtils;
import com.zalrolin.sonar.plugins.report.util.ReportConstants;
import com.zalrolin.sonar.plugins.report.util.ReportUtils;

import es.lornelio.api.SonarQubeBranch;
import es.lornelio.api.SonarQubeHistoryMetricValue;
import es.lornelio.api.SonarQubeIssuesBreakdown;
import es.lornelio.api.SonarQubeProject;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.managers.SonarQubeHotspotManager;
import es.lornelio.managers.SonarQubeIssueManager;
import es.lornelio.managers.SonarQubeMeasureManager;
import es.lornelio.managers.SonarQubeProjectManager;
import es.lornelio.managers.SonarQubeRuleManager;
import es.lornelio.managers.SonarQubeServerManager;
import es.lornelio.utils.FormatUtils;
import es.lornelio.utils.ParamsUtils;

import java.awt.Color;
import java.awt.FontFormatException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;

import org.apache.pdfbox.multipdf.Overlay;
import org.apache.pdfbox.multipdf.Overlay.Position;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonar.api.utils.DateUtils;
import org.sonarqube.ws.Hotspots;
import org.sonarqube.ws.Issues;
import org.sonarqube.ws.Rules;
import org.sonarqube.ws.client.WsClient;

/**
 * Holds the state of one report: a target document, two template documents whose pages are copied
 * into it, the data fetched at construction, and the images registered in the target document. The
 * severity maps filled in the constructor are read by the table drawers, the severity lookups and
 * the per-rule page loops, so they must all be in place before any generate method runs.
 */
public class ReportEngine {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReportEngine.class);
  /**
   * Lower-case rule type names; they match rule.getType().name().toLowerCase(), key
   * iconIssueTypeMap, and are spliced into "reporting.pdf.breakdown.rule.<type>.header" message
   * keys.
   */
  private static final String BUG = "bug";
  private static final String CODE_SMELL = "code_smell";
  private static final String HOTSPOT = "hotspot";
  private static final String SECURITY_HOTSPOT = "security_hotspot";
  private static final String VULNERABILITY = "vulnerability";
  /**
   * Upper-case severity names are passed to the managers as filters; lower-cased, they become the
   * keys of iconSeverityMap.
   */
  private static final String BLOCKER = "BLOCKER";
  private static final String CRITICAL = "CRITICAL";
  private static final String MAJOR = "MAJOR";
  private static final String MINOR = "MINOR";
  private static final String INFO = "INFO";
  /**
   * Target document that receives every page; fonts and images are registered in it so the content
   * streams can use them.
   */
  private final PDDocument document;
  /**
   * Only page 0 of this template is used, as the summary page.
   */
  private final PDDocument templateSummary;
  /**
   * Page 0 of this template backs the activity and table pages, page 1 a rule's first page, and
   * page 2 the continuation pages of a rule's issue list.
   */
  private final PDDocument templateIssues;
  private final SonarQubeProject sonarQubeProject;
  private final SonarQubeIssuesBreakdown sonarQubeIssuesBreakdown;
  /**
   * Measure values keyed by metric key, as returned for PdfUtils.METRIC_KEYS; the overall section
   * adds defaults to this same map with putIfAbsent, so later readers see them.
   */
  private final Map<String, String> projectMeasures;
  private final Fonts fonts;
  private final Locale userLocale;
  /**
   * Footer logo size in points after capping its height; both values are computed once in the
   * constructor and reused by every generateFooter call.
   */
  private final int footerScaledWidth;
  private final int footerScaledHeight;
  private final PDImageXObject pdFooterImage;
  /**
   * Branch the report covers: the requested one when the server knows it, otherwise the project's
   * main branch.
   */
  private final String branch;
  private final SonarQubeIssueManager sonarQubeIssueManager;
  private final SonarQubeMeasureManager sonarQubeMeasureManager;
  private final SonarQubeRuleManager sonarQubeRuleManager;
  private final SonarQubeHotspotManager sonarQubeHotspotManager;
  private final SonarQubeServerManager sonarQubeServerManager;
  /**
   * Issue counts keyed by rule key; generateIssuesByRuleSection removes from it every rule with no
   * severity in the issue maps, so this map is smaller after that section has run.
   */
  private final Map<String, Long> totalIssues;
  private final Map<String, Long> totalHotspots;
  /**
   * Per-severity issue counts keyed by rule key; a rule can sit in several of these maps when its
   * issues carry different severities, which is what hasMultipleSeverities detects.
   */
  private final Map<String, Long> blockerIssues;
  private final Map<String, Long> criticalIssues;
  private final Map<String, Long> majorIssues;
  private final Map<String, Long> minorIssues;
  private final Map<String, Long> infoIssues;
  /**
   * Per-severity hotspot counts keyed by rule key, read by the hotspot table,
   * getActiveSeverityForHotSpot and the per-rule hotspot page loops.
   */
  private final Map<String, Long> blockerHotspots;
  private final Map<String, Long> criticalHotspots;
  private final Map<String, Long> majorHotspots;
  private final Map<String, Long> minorHotspots;
  private final Map<String, Long> infoHotspots;
  /**
   * Icons keyed by the lower-case rule type constants; both hotspot keys share one picture but are
   * registered under separate names.
   */
  private final Map<String, PDImageXObject> iconIssueTypeMap;
  /**
   * Icons keyed by lower-case severity plus the extra keys "multiple" and "none"; lookups
   * lower-case their argument so upper-case severities map here.
   */
  private final Map<String, PDImageXObject> iconSeverityMap;
  private final PDImageXObject iconResource;
  private final PDImageXObject iconTags;
  private final ResourceBundle messages;
  /**
   * Rows that fit under the rule header on a rule's first page; later rows go to continuation
   * pages.
   */
  private static final int MAX_ISSUES_IN_RULE_BODY = 16;
  /**
   * Rows that fit on a continuation page, which has no rule header and so holds more rows.
   */
  private static final int MAX_ISSUES_IN_FULL_PAGE = 21;
  private final boolean trialLicense;
  private final boolean qualityGateSectionDisabled;
  private final boolean coverageSectionDisabled;

  /**
   * Every server call happens here, in a fixed order, so a failure raises SonarQubeException and
   * no engine is built; the generate methods then reuse the fetched data.
   */
  public ReportEngine(
      PDDocument document,
      PDDocument templateSummary,
      PDDocument templateIssues,
      String projectKey,
      String branch,
      Locale userLocale,
      boolean qualityGateSectionDisabled,
      boolean coverageSectionDisabled,
      String footerImageUrl,
      WsClient ws,
      boolean trialLicense)
      throws IOException, SonarQubeException {
    this.document = document;
    this.templateSummary = templateSummary;
    this.templateIssues = templateIssues;
    // A FontFormatException does not stop the report; the no-argument Fonts is used instead and a
    // warning is logged.
    Fonts loadedFonts;
    try {
      loadedFonts = new Fonts(document);
    } catch (FontFormatException e) {
      LOGGER.warn("Unable to load fonts. Reports may be wrong: {}", e.getMessage());
      loadedFonts = new Fonts();
    }
    fonts = loadedFonts;
    this.userLocale = userLocale;
    this.trialLicense = trialLicense;
    LOGGER.debug("Creating managers to retrieve information...");
    this.sonarQubeIssueManager = new SonarQubeIssueManager(ws, userLocale);
    this.sonarQubeHotspotManager = new SonarQubeHotspotManager(ws);
    this.sonarQubeRuleManager = new SonarQubeRuleManager(ws);
    this.sonarQubeServerManager = new SonarQubeServerManager(ws);
    this.sonarQubeMeasureManager = new SonarQubeMeasureManager(ws, userLocale);
    SonarQubeProjectManager sonarQubeProjectManager =
        new SonarQubeProjectManager(ws, this.userLocale);
    LOGGER.debug("Managers created!");
    LOGGER.info("");
    // Each fetch below is timed separately between two Instant readings and logged in seconds.
    Instant start = Instant.now();
    sonarQubeProject = ReportUtils.getBasicProjectInformation(ws, projectKey);
    // The key is set explicitly on the project object, since later calls such as the per-rule
    // issue fetches read it back through getKey.
    sonarQubeProject.setKey(projectKey);
    List<SonarQubeBranch> sonarQubeProjectBranchList =
        sonarQubeProjectManager.getProjectBranches(projectKey);
    sonarQubeProject.setSonarQubeBranchList(sonarQubeProjectBranchList);
    // The main branch is picked out of the branch list fetched just above, so the list must be set
    // first.
    sonarQubeProject.setMainBranch(
        sonarQubeProjectManager.getProjectMainBranch(sonarQubeProjectBranchList));

    // Null and empty both mean the main branch; the parameter itself is reassigned too, so every
    // fetch below uses the resolved name rather than the raw argument.
    if (branch == null || branch.isEmpty()) { // If is null or empty get the main branch
      this.branch = sonarQubeProject.getMainBranch().getName();
      branch = sonarQubeProject.getMainBranch().getName();
    } else { // Not null, not empty ....
      // A branch name the server does not know falls back to the main branch instead of failing
      // the report.
      if (!ReportUtils.branchExists(ws, projectKey, branch)) {
        this.branch = sonarQubeProject.getMainBranch().getName();
        branch = sonarQubeProject.getMainBranch().getName();
      } else {
        this.branch = branch;
      }
    }
    // The analysis date and quality gate are read for the resolved branch, so the header reflects
    // the same branch as the tables.
    sonarQubeProject.setLastAnalysis(
        sonarQubeProjectManager.getProjectAnalysisDate(projectKey, branch));
    sonarQubeProject.setQualityGate(
        sonarQubeProjectManager
            .getProjectStatusResponse(projectKey, branch)
            .getProjectStatus());
    Instant end = Instant.now();
    // Whole milliseconds divided by 1000 as a Double, so 1534 ms is logged as 1.534 s.
    Double time = Double.valueOf(Duration.between(start, end).toMillis()) / 1000;
    LOGGER.info("Project information retrieved ( {} s )", time);
    Instant startBreakdown = Instant.now();
    // This breakdown feeds only generateIssuesBySeveritySection's severity-by-type grid on the
    // summary page.
    sonarQubeIssuesBreakdown = sonarQubeIssueManager.getIssueBreakdown(projectKey, branch, false);
    Instant endBreakdown = Instant.now();
    Double timeBreakdown =
        Double.valueOf(Duration.between(startBreakdown, endBreakdown).toMillis()) / 1000;
    LOGGER.info("Issues breakdown retrieved ( {} s )", timeBreakdown);
    Instant startMeasures = Instant.now();
    // Values arrive as strings and are drawn as given; the overall section parses some of them
    // with the user's locale.
    projectMeasures =
        sonarQubeMeasureManager.getMeasuresMap(projectKey, branch, PdfUtils.METRIC_KEYS);
    Instant endMeasures = Instant.now();
    Double timeMeasures =
        Double.valueOf(Duration.between(startMeasures, endMeasures).toMillis()) / 1000;
    LOGGER.info("Measures retrieved ( {} s )", timeMeasures);
    Instant startIssues = Instant.now();
    // Counts per rule across all severities, used by the issues-by-rule table.
    totalIssues = sonarQubeIssueManager.getIssuesByRule(projectKey, branch);
    Instant endIssues = Instant.now();
    Double timeIssues = Double.valueOf(Duration.between(startIssues, endIssues).toMillis()) / 1000;
    LOGGER.info("Issues by rule retrieved ( {} s )", timeIssues);
    Instant startBlockerIssues = Instant.now();
    // The five severity fetches below produce the maps that drive the severity table and the order
    // of the per-rule pages.
    blockerIssues = sonarQubeIssueManager.getIssuesForSeverity(projectKey, BLOCKER, branch);
    Instant endBlockerIssues = Instant.now();
    Double timeBlockerIssues =
        Double.valueOf(Duration.between(startBlockerIssues, endBlockerIssues).toMillis()) / 1000;
    LOGGER.info("  Blocker issues retrieved ( {} s )", timeBlockerIssues);
    Instant startCriticalIssues = Instant.now();
    criticalIssues = sonarQubeIssueManager.getIssuesForSeverity(projectKey, CRITICAL, branch);
    Instant endCriticalIssues = Instant.now();
    Double timeCriticalIssues =
        Double.valueOf(Duration.between(startCriticalIssues, endCriticalIssues).toMillis()) / 1000;
    LOGGER.info("  Critical issues retrieved ( {} s )", timeCriticalIssues);
    Instant startMajorIssues = Instant.now();
    majorIssues = sonarQubeIssueManager.getIssuesForSeverity(projectKey, MAJOR, branch);
    Instant endMajorIssues = Instant.now();
    Double timeMajorIssues =
        Double.valueOf(Duration.between(startMajorIssues, endMajorIssues).toMillis()) / 1000;
    LOGGER.info("  Major issues retrieved ( {} s )", timeMajorIssues);
    Instant startMinorIssues = Instant.now();
    minorIssues = sonarQubeIssueManager.getIssuesForSeverity(projectKey, MINOR, branch);
    Instant endMinorIssues = Instant.now();
    Double timeMinorIssues =
        Double.valueOf(Duration.between(startMinorIssues, endMinorIssues).toMillis()) / 1000;
    LOGGER.info("  Minor issues retrieved ( {} s )", timeMinorIssues);
    Instant startInfoIssues = Instant.now();
    infoIssues = sonarQubeIssueManager.getIssuesForSeverity(projectKey, INFO, branch);
    Instant endInfoIssues = Instant.now();
    Double timeInfoIssues =
        Double.valueOf(Duration.between(startInfoIssues, endInfoIssues).toMillis()) / 1000;
    LOGGER.info("  Info issues retrieved ( {} s )", timeInfoIssues);
    Instant startHotspots = Instant.now();
    // totalHotspots is keyed by rule key, like totalIssues, and feeds the hotspots-by-rule table.
    totalHotspots = sonarQubeHotspotManager.getSecurityHotspotsByRule(projectKey, branch);
    Instant endHotspots = Instant.now();
    Double timeHotspots = Double.valueOf(Duration.between(startHotspots, endHotspots).toMillis()) / 1000;
    LOGGER.info("Security hotspots by rule retrieved ( {} s )", timeHotspots);
    Instant startBlockerHotspots = Instant.now();
    // Hotspot maps are fetched per severity in the same order as the issue maps and interleave
    // with them when rule pages are generated.
    blockerHotspots =
        sonarQubeHotspotManager.getSecurityHotspotsForSeverity(projectKey, BLOCKER, branch);
    Instant endBlockerHotspots = Instant.now();
    Double timeBlockerHotspots =
        Double.valueOf(Duration.between(startBlockerHotspots, endBlockerHotspots).toMillis())
            / 1000;
    LOGGER.info("  Blocker hotspots retrieved ( {} s )", timeBlockerHotspots);
    Instant startCriticalHotspots = Instant.now();
    criticalHotspots =
        sonarQubeHotspotManager.getSecurityHotspotsForSeverity(projectKey, CRITICAL, branch);
    Instant endCriticalHotspots = Instant.now();
    Double timeCriticalHotspots =
        Double.valueOf(Duration.between(startCriticalHotspots, endCriticalHotspots).toMillis())
            / 1000;
    LOGGER.info("  Critical hotspots retrieved ( {} s )", timeCriticalHotspots);
    Instant startMajorHotspots = Instant.now();
    majorHotspots = sonarQubeHotspotManager.getSecurityHotspotsForSeverity(projectKey, MAJOR, branch);
    Instant endMajorHotspots = Instant.now();
    Double timeMajorHotspots =
        Double.valueOf(Duration.between(startMajorHotspots, endMajorHotspots).toMillis()) / 1000;
    LOGGER.info("  Major hotspots retrieved ( {} s )", timeMajorHotspots);
    Instant startMinorHotspots = Instant.now();
    minorHotspots = sonarQubeHotspotManager.getSecurityHotspotsForSeverity(projectKey, MINOR, branch);
    Instant endMinorHotspots = Instant.now();
    Double timeMinorHotspots =
        Double.valueOf(Duration.between(startMinorHotspots, endMinorHotspots).toMillis()) / 1000;
    LOGGER.info("  Minor hotspots retrieved ( {} s )", timeMinorHotspots);
    Instant startInfoHotspots = Instant.now();
    infoHotspots = sonarQubeHotspotManager.getSecurityHotspotsForSeverity(projectKey, INFO, branch);
    Instant endInfoHotspots = Instant.now();
    Double timeInfoHotspots =
        Double.valueOf(Duration.between(startInfoHotspots, endInfoHotspots).toMillis()) / 1000;
    LOGGER.info("  Info hotspots retrieved ( {} s )", timeInfoHotspots);

    // The two section flags are only read by disableSections when the summary page is finished.
    this.qualityGateSectionDisabled = qualityGateSectionDisabled;

    this.coverageSectionDisabled = coverageSectionDisabled;

    // Load footer logo image
    BufferedImage buffImage;
    // footerImageUrl must not be null; an empty string selects the logo bundled on the classpath.
    if (footerImageUrl.isEmpty()) { // Use embedded image
      LOGGER.debug("Loading default footer image from classpath");
      buffImage = ImageIO.read(ReportEngine.class.getResource("/static/zalrolin.png"));
    } else { // Load image from given URL
      LOGGER.debug("Loading footer image URL from settings: {}", footerImageUrl);
      try {
        // An unreadable or malformed URL is logged and replaced by the bundled error image, so the
        // report still gets a footer.
        buffImage = ImageIO.read(new URL(footerImageUrl));
      } catch (IIOException | MalformedURLException ex) {
        LOGGER.error("Error loading custom footer image: {}", footerImageUrl);
        LOGGER.error("Error: {}", ex.getMessage());
        // In case of error load footer error image
        LOGGER.debug("Loading footer error image from classpath");
        buffImage =
            ImageIO.read(ReportEngine.class.getResource("/static/images/footer-error.png"));
      }
    }
    // ImageIO.read returns null when no installed reader recognises the data; that case also falls
    // back to the error image.
    if (buffImage == null) {
      LOGGER.error("Error loading custom footer image: {}", footerImageUrl);
      // In case of error load footer error image
      LOGGER.debug("Loading footer error image from classpath");
      buffImage =
          ImageIO.read(ReportEngine.class.getResource("/static/images/footer-error.png"));
    }

    // Width is scaled by the same factor as the height so the aspect ratio holds: an image twice
    // the height cap is drawn at half its pixel width; smaller images keep their pixel size.
    footerScaledWidth =
        (buffImage.getHeight() > ReportConstants.MAX_FOOTER_LOGO_HEIGHT.intValue())
            ? buffImage.getWidth() * ReportConstants.MAX_FOOTER_LOGO_HEIGHT.intValue() / buffImage.getHeight()
            : buffImage.getWidth();
    footerScaledHeight =
        (buffImage.getHeight() > ReportConstants.MAX_FOOTER_LOGO_HEIGHT.intValue())
            ? ReportConstants.MAX_FOOTER_LOGO_HEIGHT.intValue()
            : buffImage.getHeight();

    // The image is re-encoded as PNG bytes so PDImageXObject.createFromByteArray can embed it
    // regardless of the source format.
    ByteArrayOutputStream bytesFooter = new ByteArrayOutputStream();
    ImageIO.write(buffImage, "PNG", bytesFooter);
    bytesFooter.flush();
    byte[] bufferFooter = bytesFooter.toByteArray();
    bytesFooter.close();
    pdFooterImage = PDImageXObject.createFromByteArray(document, bufferFooter, "footer");

    // Load issue types icons images
    iconIssueTypeMap = new HashMap<>();
    iconIssueTypeMap.put(
        BUG,
        generatePDImage(
            document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/icon-bug.png")),
            "icon-bug"));
    iconIssueTypeMap.put(
        CODE_SMELL,
        generatePDImage(
            document,
            ImageIO.read(
                ReportEngine.class.getResource("/static/images/icon-code_smell.png")),
            "icon-code_smell"));
    iconIssueTypeMap.put(
        HOTSPOT,
        generatePDImage(
            document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/icon-hotspot.png")),
            "icon-hotspot"));
    // Uses the same picture as the plain hotspot key, so either type name returned by a rule finds
    // an icon.
    iconIssueTypeMap.put(
        SECURITY_HOTSPOT,
        generatePDImage(
            document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/icon-hotspot.png")),
            "icon-security_hotspot"));
    iconIssueTypeMap.put(
        VULNERABILITY,
        generatePDImage(
            document,
            ImageIO.read(
                ReportEngine.class.getResource("/static/images/icon-vulnerability.png")),
            "icon-vulnerability"));

    // Keys are lower-cased here because callers look up severity.toLowerCase().
    this.iconSeverityMap = new HashMap<>();
    iconSeverityMap.put(
        BLOCKER.toLowerCase(),
        generatePDImage(
            document,
            ImageIO.read(
                ReportEngine.class.getResource("/static/images/severity-blocker.png")),
            "icon-blocker"));
    iconSeverityMap.put(
        CRITICAL.toLowerCase(),
        generatePDImage(
            document,
            ImageIO.read(
                ReportEngine.class.getResource("/static/images/severity-critical.png")),
            "icon-critical"));
    iconSeverityMap.put(
        MAJOR.toLowerCase(),
        generatePDImage(
            document,
            ImageIO.read(
                ReportEngine.class.getResource("/static/images/severity-major.png")),
            "icon-major"));
    iconSeverityMap.put(
        MINOR.toLowerCase(),
        generatePDImage(
            document,
            ImageIO.read(
                ReportEngine.class.getResource("/static/images/severity-minor.png")),
            "icon-minor"));
    iconSeverityMap.put(
        INFO.toLowerCase(),
        generatePDImage(
            document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/severity-info.png")),
            "icon-info"));
    // "multiple" marks rules whose issues or hotspots span several severities; "none" marks a rule
    // with no severity found.
    iconSeverityMap.put(
        "multiple",
        generatePDImage(
            document,
            ImageIO.read(
                ReportEngine.class.getResource("/static/images/severity-multiple.png")),
            "icon-multiple"));
    iconSeverityMap.put(
        "none",
        generatePDImage(
            document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/severity-none.png")),
            "icon-none"));

    // The resource icon precedes each issue or hotspot row in the rule bodies.
    iconResource =
        generatePDImage(
            document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/resource.png")),
            "icon-resource");

    // Drawn beside the tag line of a rule header, and only when the rule has tags.
    iconTags =
        generatePDImage(
            document,
            ImageIO.read(ReportEngine.class.getResource("/static/images/icon-tag.png")),
            "icon-tags");
    // Changes the JVM-wide default locale; ResourceBundle falls back to the default locale when no
    // bundle matches userLocale, so an unmatched locale resolves through the English bundle before
    // the base one.
    Locale.setDefault(Locale.ENGLISH);
    this.messages = ResourceBundle.getBundle("org.sonar.l10n.zalrolinReport", userLocale);
  }

  /**
   * Generates the Executive Summary Report and the Evolution Section
   *
   * @throws IOException If fails to generate the PDF report
   * @throws SonarQubeException If fails to retrieve Sonarqube data
   */
  public void generateExecutiveReport() throws IOException, SonarQubeException {
    // Executive report: summary page, one activity page, then the optional watermark.
    PDPage pageSummary = templateSummary.getPage(0);
    // Expects the target document to hold a first page already; it is removed and replaced by the
    // summary page.
    document.removePage(0);
    // The template page is appended; it is page 1 only when the document held that single page
    // before removal.
    document.addPage(pageSummary);

    // APPEND mode keeps the template's printed layout and adds drawing on top; the final true
    // compresses the new stream.
    try (PDPageContentStream streamSummary =
        new PDPageContentStream(document, pageSummary, AppendMode.APPEND, true)) {
      // Sets a base font on the stream before the helpers draw, which some of them may rely on.
      streamSummary.setFont(fonts.getRegularFont(), 10);
      this.generateHeader(streamSummary, sonarQubeProject, projectMeasures, branch, fonts);
      this.generateMainRatings(streamSummary, projectMeasures, fonts);
      this.generateOverallSection(streamSummary, projectMeasures, fonts, userLocale);
      this.generateIssuesBySeveritySection(
          streamSummary, sonarQubeIssuesBreakdown, userLocale, fonts);
      this.generateFooter(streamSummary, pdFooterImage, footerScaledWidth, footerScaledHeight);
      // The summary page is always numbered 1 and the activity page 2.
      this.generatePageNumber(streamSummary, fonts.getRegularFont(), 1);
      // Runs last in the block so its white boxes cover anything drawn in the disabled areas.
      this.disableSections(streamSummary);
    }
    generateActivityPage(2);
    // Overlay comes after all pages exist, so every page gets the watermark.
    this.generateLicenseWaterMark(document, trialLicense);
  }

  /**
   * Generates the Issues Breakdown Summary Report and the Evolution Section
   *
   * @throws IOException If fails to generate the PDF report
   * @throws SonarQubeException If fails to retrieve Sonarqube data
   */
  public void generateIssuesBreakdownReport() throws SonarQubeException, IOException {

    // ---------------------------------------------------------------------
    // Add Summary Page for Issues Breakdown
    // ---------------------------------------------------------------------
    PDPage pageSummary = templateSummary.getPage(0);
    // Same summary page as the executive report; page numbers 1 to 5 are fixed and rule pages
    // start at 6.
    document.removePage(0);
    document.addPage(pageSummary);

    try (PDPageContentStream streamSummary =
        new PDPageContentStream(document, pageSummary, AppendMode.APPEND, true)) {
      streamSummary.setFont(fonts.getRegularFont(), 10);
      this.generateHeader(streamSummary, sonarQubeProject, projectMeasures, branch, fonts);
      this.generateMainRatings(streamSummary, projectMeasures, fonts);
      this.generateOverallSection(streamSummary, projectMeasures, fonts, userLocale);
      this.generateIssuesBySeveritySection(
          streamSummary, sonarQubeIssuesBreakdown, userLocale, fonts);
      this.generateFooter(streamSummary, pdFooterImage, footerScaledWidth, footerScaledHeight);
      this.generatePageNumber(streamSummary, fonts.getRegularFont(), 1);
      this.disableSections(streamSummary);
    }
    // ---------------------------------------------------------------------
    // Add Activity pages
    // ---------------------------------------------------------------------
    generateActivityPage(2);
    // ---------------------------------------------------------------------
    // Add Issues Breakdown Pages
    // ---------------------------------------------------------------------
    PDPage pageIssuesRules = templateIssues.getPage(0);
    // importPage copies the template page into the target and returns the copy, which is what the
    // content stream must write to.
    pageIssuesRules = document.importPage(pageIssuesRules);
    try (PDPageContentStream streamRules =
        new PDPageContentStream(document, pageIssuesRules, AppendMode.APPEND, true)) {
      // Right-aligned section title at x 515, y 802; the rule pages put the rule key in the same
      // spot.
      PdfUtils.drawRightAlignedText(
          streamRules,
          fonts.getBoldFont(),
          16,
          this.messages.getString("reporting.pdf.breakdown.issues.header"),
          515,
          802);
      streamRules.setFont(fonts.getRegularFont(), 10);
      PdfUtils.generateSimpleHeader(streamRules, sonarQubeProject, branch, fonts, this.messages);
      // Also prunes totalIssues of rules with no issue severity before drawing.
      this.generateIssuesByRuleSection(streamRules);
      this.generateFooter(streamRules, pdFooterImage, footerScaledWidth, footerScaledHeight);
      this.generatePageNumber(streamRules, fonts.getRegularFont(), 3);
    }
    PDPage pageIssuesBySeverity = templateIssues.getPage(0);
    pageIssuesBySeverity = document.importPage(pageIssuesBySeverity);
    try (PDPageContentStream streamBySeverity =
        new PDPageContentStream(document, pageIssuesBySeverity, AppendMode.APPEND, true)) {
      PdfUtils.drawRightAlignedText(
          streamBySeverity,
          fonts.getBoldFont(),
          16,
          this.messages.getString("reporting.pdf.breakdown.issues.header"),
          515,
          802);
      streamBySeverity.setFont(fonts.getRegularFont(), 10);
      PdfUtils.generateSimpleHeader(
          streamBySeverity, sonarQubeProject, branch, fonts, this.messages);
      // Uses the per-severity maps, not the summary breakdown, so it lists rules rather than
      // counts by type.
      this.generateIssuesBySeveritySection(streamBySeverity);
      this.generateFooter(streamBySeverity, pdFooterImage, footerScaledWidth, footerScaledHeight);
      this.generatePageNumber(streamBySeverity, fonts.getRegularFont(), 4);
    }
    PDPage pageHotspotsRules = templateIssues.getPage(0);
    pageHotspotsRules = document.importPage(pageHotspotsRules);
    try (PDPageContentStream streamHotspotsRules =
        new PDPageContentStream(document, pageHotspotsRules, AppendMode.APPEND, true)) {
      PdfUtils.drawRightAlignedText(
          streamHotspotsRules,
          fonts.getBoldFont(),
          16,
          this.messages.getString("reporting.pdf.breakdown.hotspots.header"),
          515,
          802);
      streamHotspotsRules.setFont(fonts.getRegularFont(), 10);
      PdfUtils.generateSimpleHeader(
          streamHotspotsRules, sonarQubeProject, branch, fonts, this.messages);
      this.generateHotspotByRuleSection(streamHotspotsRules);
      this.generateFooter(streamHotspotsRules, pdFooterImage, footerScaledWidth, footerScaledHeight);
      this.generatePageNumber(streamHotspotsRules, fonts.getRegularFont(), 5);
    }
    // Rule pages are numbered from 6, after summary, activity and the three table pages.
    int pageCounter = 6;
    // One page per blocker rule, drawn from template page 1; the rule, its metadata and its first
    // issues are fetched per page, and the counter advances once per page.
    for (Map.Entry<String, Long> issue : blockerIssues.entrySet()) {
      String key = issue.getKey();
      Long value = issue.getValue();
      PDPage pageIssue = templateIssues.getPage(1);
      pageIssue = document.importPage(pageIssue);
      try (PDPageContentStream streamIssue =
          new PDPageContentStream(document, pageIssue, AppendMode.APPEND, true)) {
        streamIssue.setFont(fonts.getRegularFont(), 10);
        PdfUtils.generateSimpleHeader(streamIssue, sonarQubeProject, branch, fonts, this.messages);
        // isHotspot false makes hotspot-type rules show as vulnerabilities in the header text and
        // icon.
        this.generateRuleHeader(
            streamIssue, this.sonarQubeRuleManager.getRule(key), value, BLOCKER, false);
        // Fetches this rule's issues of the given severity and lists at most
        // MAX_ISSUES_IN_RULE_BODY, ending with an ellipsis row when there are more.
        this.generateRuleSummaryIssuesBody(streamIssue, key, BLOCKER);
        this.generateFooter(streamIssue, pdFooterImage, footerScaledWidth, footerScaledHeight);
        this.generatePageNumber(streamIssue, fonts.getRegularFont(), pageCounter);
        pageCounter++;
      }
    }
    // Hotspot pages for a severity follow that severity's issue pages, giving the order blocker
    // issues, blocker hotspots, critical issues and so on down to info.
    for (Map.Entry<String, Long> hotspot : blockerHotspots.entrySet()) {
      String key = hotspot.getKey();
      Long value = hotspot.getValue();
      PDPage pageHotspot = templateIssues.getPage(1);
      pageHotspot = document.importPage(pageHotspot);
      try (PDPageContentStream streamHotspot =
          new PDPageContentStream(document, pageHotspot, AppendMode.APPEND, true)) {
        streamHotspot.setFont(fonts.getRegularFont(), 10);
        PdfUtils.generateSimpleHeader(streamHotspot, sonarQubeProject, branch, fonts, this.messages);
        // isHotspot true keeps the hotspot rule type, so the hotspot header text and icon are
        // used.
        this.generateRuleHeader(
            streamHotspot, this.sonarQubeRuleManager.getRule(key), value, BLOCKER, true);
        this.generateRuleSummaryHotspotsBody(streamHotspot, key);
        this.generateFooter(streamHotspot, pdFooterImage, footerScaledWidth, footerScaledHeight);
        this.generatePageNumber(streamHotspot, fonts.getRegularFont(), pageCounter);
        pageCounter++;
      }
    }
    // Same page pattern as the blocker loop, for critical rules.
    for (Map.Entry<String, Long> issue : criticalIssues.entrySet()) {
      String key = issue.getKey();
      Long value = issue.getValue();
      PDPage pageIssue = templateIssues.getPage(1);
      pageIssue = document.importPage(pageIssue);
      try (PDPageContentStream streamIssue =
          new PDPageContentStream(document, pageIssue, AppendMode.APPEND, true)) {
        streamIssue.setFont(fonts.getRegularFont(), 10);
        PdfUtils.generateSimpleHeader(streamIssue, sonarQubeProject, branch, fonts, this.messages);
        this.generateRuleHeader(
            streamIssue, this.sonarQubeRuleManager.getRule(key), value, CRITICAL, false);
        this.generateRuleSummaryIssuesBody(streamIssue, key, CRITICAL);
        this.generateFooter(streamIssue, pdFooterImage, footerScaledWidth, footerScaledHeight);
        this.generatePageNumber(streamIssue, fonts.getRegularFont(), pageCounter);
        pageCounter++;
      }
    }
    for (Map.Entry<String, Long> hotspot : criticalHotspots.entrySet()) {
      String key = hotspot.getKey();
      Long value = hotspot.getValue();
      PDPage pageHotspot = templateIssues.getPage(1);
      pageHotspot = document.importPage(pageHotspot);
      try (PDPageContentStream streamHotspot =
          new PDPageContentStream(document, pageHotspot, AppendMode.APPEND, true)) {
        streamHotspot.setFont(fonts.getRegularFont(), 10);
        PdfUtils.generateSimpleHeader(streamHotspot, sonarQubeProject, branch, fonts, this.messages);
        this.generateRuleHeader(
            streamHotspot, this.sonarQubeRuleManager.getRule(key), value, CRITICAL, true);
        this.generateRuleSummaryHotspotsBody(streamHotspot, key);
        this.generateFooter(streamHotspot, pdFooterImage, footerScaledWidth, footerScaledHeight);
        this.generatePageNumber(streamHotspot, fonts.getRegularFont(), pageCounter);
        pageCounter++;
      }
    }
    for (Map.Entry<String, Long> issue : majorIssues.entrySet()) {
      String key = issue.getKey();
      Long value = issue.getValue();
      PDPage pageIssue = templateIssues.getPage(1);
      pageIssue = document.importPage(pageIssue);
      try (PDPageContentStream streamIssue =
          new PDPageContentStream(document, pageIssue, AppendMode.APPEND, true)) {
        streamIssue.setFont(fonts.getRegularFont(), 10);
        PdfUtils.generateSimpleHeader(streamIssue, sonarQubeProject, branch, fonts, this.messages);
        this.generateRuleHeader(
            streamIssue, this.sonarQubeRuleManager.getRule(key), value, MAJOR, false);
        this.generateRuleSummaryIssuesBody(streamIssue, key, MAJOR);
        this.generateFooter(streamIssue, pdFooterImage, footerScaledWidth, footerScaledHeight);
        this.generatePageNumber(streamIssue, fonts.getRegularFont(), pageCounter);
        pageCounter++;
      }
    }
    for (Map.Entry<String, Long> hotspot : majorHotspots.entrySet()) {
      String key = hotspot.getKey();
      Long value = hotspot.getValue();
      PDPage pageHotspot = templateIssues.getPage(1);
      pageHotspot = document.importPage(pageHotspot);
      try (PDPageContentStream streamHotspot =
          new PDPageContentStream(document, pageHotspot, AppendMode.APPEND, true)) {
        streamHotspot.setFont(fonts.getRegularFont(), 10);
        PdfUtils.generateSimpleHeader(streamHotspot, sonarQubeProject, branch, fonts, this.messages);
        this.generateRuleHeader(
            streamHotspot, this.sonarQubeRuleManager.getRule(key), value, MAJOR, true);
        this.generateRuleSummaryHotspotsBody(streamHotspot, key);
        this.generateFooter(streamHotspot, pdFooterImage, footerScaledWidth, footerScaledHeight);
        this.generatePageNumber(streamHotspot, fonts.getRegularFont(), pageCounter);
        pageCounter++;
      }
    }
    for (Map.Entry<String, Long> issue : minorIssues.entrySet()) {
      String key = issue.getKey();
      Long value = issue.getValue();
      PDPage pageIssue = templateIssues.getPage(1);
      pageIssue = document.importPage(pageIssue);
      try (PDPageContentStream streamIssue =
          new PDPageContentStream(document, pageIssue, AppendMode.APPEND, true)) {
        streamIssue.setFont(fonts.getRegularFont(), 10);
        PdfUtils.generateSimpleHeader(streamIssue, sonarQubeProject, branch, fonts, this.messages);
        this.generateRuleHeader(
            streamIssue, this.sonarQubeRuleManager.getRule(key), value, MINOR, false);
        this.generateRuleSummaryIssuesBody(streamIssue, key, MINOR);
        this.generateFooter(streamIssue, pdFooterImage, footerScaledWidth, footerScaledHeight);
        this.generatePageNumber(streamIssue, fonts.getRegularFont(), pageCounter);
        pageCounter++;
      }
    }
    for (Map.Entry<String, Long> hotspot : minorHotspots.entrySet()) {
      String key = hotspot.getKey();
      Long value = hotspot.getValue();
      PDPage pageHotspot = templateIssues.getPage(1);
      pageHotspot = document.importPage(pageHotspot);
      try (PDPageContentStream streamHotspot =
          new PDPageContentStream(document, pageHotspot, AppendMode.APPEND, true)) {
        streamHotspot.setFont(fonts.getRegularFont(), 10);
        PdfUtils.generateSimpleHeader(streamHotspot, sonarQubeProject, branch, fonts, this.messages);
        this.generateRuleHeader(
            streamHotspot, this.sonarQubeRuleManager.getRule(key), value, MINOR, true);
        this.generateRuleSummaryHotspotsBody(streamHotspot, key);
        this.generateFooter(streamHotspot, pdFooterImage, footerScaledWidth, footerScaledHeight);
        this.generatePageNumber(streamHotspot, fonts.getRegularFont(), pageCounter);
        pageCounter++;
      }
    }
    for (Map.Entry<String, Long> issue : infoIssues.entrySet()) {
      String key = issue.getKey();
      Long value = issue.getValue();
      PDPage pageIssue = templateIssues.getPage(1);
      pageIssue = document.importPage(pageIssue);
      try (PDPageContentStream streamIssue =
          new PDPageContentStream(document, pageIssue, AppendMode.APPEND, true)) {
        streamIssue.setFont(fonts.getRegularFont(), 10);
        PdfUtils.generateSimpleHeader(streamIssue, sonarQubeProject, branch, fonts, this.messages);
        this.generateRuleHeader(
            streamIssue, this.sonarQubeRuleManager.getRule(key), value, INFO, false);
        this.generateRuleSummaryIssuesBody(streamIssue, key, INFO);
        this.generateFooter(streamIssue, pdFooterImage, footerScaledWidth, footerScaledHeight);
        this.generatePageNumber(streamIssue, fonts.getRegularFont(), pageCounter);
        pageCounter++;
      }
    }
    // Last rule group; pageCounter ends one past the final rule page number.
    for (Map.Entry<String, Long> hotspot : infoHotspots.entrySet()) {
      String key = hotspot.getKey();
      Long value = hotspot.getValue();
      PDPage pageHotspot = templateIssues.getPage(1);
      pageHotspot = document.importPage(pageHotspot);
      try (PDPageContentStream streamHotspot =
          new PDPageContentStream(document, pageHotspot, AppendMode.APPEND, true)) {
        streamHotspot.setFont(fonts.getRegularFont(), 10);
        PdfUtils.generateSimpleHeader(streamHotspot, sonarQubeProject, branch, fonts, this.messages);
        this.generateRuleHeader(
            streamHotspot, this.sonarQubeRuleManager.getRule(key), value, INFO, true);
        this.generateRuleSummaryHotspotsBody(streamHotspot, key);
        this.generateFooter(streamHotspot, pdFooterImage, footerScaledWidth, footerScaledHeight);
        this.generatePageNumber(streamHotspot, fonts.getRegularFont(), pageCounter);
        pageCounter++;
      }
    }
    // Watermark is applied after the final rule page so every page is covered.
    this.generateLicenseWaterMark(document, this.trialLicense);
  }

  /**
   * Generates the Full Issues Breakdown Report and the Evolution Section
   *
   * @throws IOException If fails to generate the PDF report
   * @throws SonarQubeException If fails to retrieve Sonarqube data
   */
  public void generateFullIssuesBreakdownReport() throws SonarQubeException, IOException {

    // ---------------------------------------------------------------------
    // Add Summary Page for Issues Breakdown
    // ---------------------------------------------------------------------
    PDPage pageSummary = templateSummary.getPage(0);
    // Full breakdown repeats the first five pages of the issues breakdown, then lists every issue
    // of each rule across as many pages as needed.
    document.removePage(0);
    document.addPage(pageSummary);

    try (PDPageContentStream streamSummary =
        new PDPageContentStream(document, pageSummary, AppendMode.APPEND, true)) {
      streamSummary.setFont(fonts.getRegularFont(), 10);
      this.generateHeader(streamSummary, sonarQubeProject, projectMeasures, branch, fonts);
      this.generateMainRatings(streamSummary, projectMeasures, fonts);
      this.generateOverallSection(streamSummary, projectMeasures, fonts, userLocale);
      this.generateIssuesBySeveritySection(
          streamSummary, sonarQubeIssuesBreakdown, userLocale, fonts);
      this.generateFooter(streamSummary, pdFooterImage, footerScaledWidth, footerScaledHeight);
      this.generatePageNumber(streamSummary, fonts.getRegularFont(), 1);
      this.disableSections(streamSummary);
    }
    // ---------------------------------------------------------------------
    // Add Activity pages
    // ---------------------------------------------------------------------
    generateActivityPage(2);
    // ---------------------------------------------------------------------
    // Add Issues Breakdown Pages
    // ---------------------------------------------------------------------
    PDPage pageIssuesRules = templateIssues.getPage(0);
    pageIssuesRules = document.importPage(pageIssuesRules);
    try (PDPageContentStream streamRules =
        new PDPageContentStream(document, pageIssuesRules, AppendMode.APPEND, true)) {
      PdfUtils.drawRightAlignedText(
          streamRules,
          fonts.getBoldFont(),
          16,
          this.messages.getString("reporting.pdf.breakdown.issues.header"),
          515,
          802);
      streamRules.setFont(fonts.getRegularFont(), 10);
      PdfUtils.generateSimpleHeader(streamRules, sonarQubeProject, branch, fonts, this.messages);
      this.generateIssuesByRuleSection(streamRules);
      this.generateFooter(streamRules, pdFooterImage, footerScaledWidth, footerScaledHeight);
      this.generatePageNumber(streamRules, fonts.getRegularFont(), 3);
    }
    PDPage pageIssuesBySeverity = templateIssues.getPage(0);
    pageIssuesBySeverity = document.importPage(pageIssuesBySeverity);
    try (PDPageContentStream streamBySeverity =
        new PDPageContentStream(document, pageIssuesBySeverity, AppendMode.APPEND, true)) {
      PdfUtils.drawRightAlignedText(
          streamBySeverity,
          fonts.getBoldFont(),
          16,
          this.messages.getString("reporting.pdf.breakdown.issues.header"),
          515,
          802);
      streamBySeverity.setFont(fonts.getRegularFont(), 10);
      PdfUtils.generateSimpleHeader(
          streamBySeverity, sonarQubeProject, branch, fonts, this.messages);
      this.generateIssuesBySeveritySection(streamBySeverity);
      this.generateFooter(streamBySeverity, pdFooterImage, footerScaledWidth, footerScaledHeight);
      this.generatePageNumber(streamBySeverity, fonts.getRegularFont(), 4);
    }
    PDPage pageHotspotsRules = templateIssues.getPage(0);
    pageHotspotsRules = document.importPage(pageHotspotsRules);
    try (PDPageContentStream streamHotspotsRules =
        new PDPageContentStream(document, pageHotspotsRules, AppendMode.APPEND, true)) {
      PdfUtils.drawRightAlignedText(
          streamHotspotsRules,
          fonts.getBoldFont(),
          16,
          this.messages.getString("reporting.pdf.breakdown.hotspots.header"),
          515,
          802);
      streamHotspotsRules.setFont(fonts.getRegularFont(), 10);
      PdfUtils.generateSimpleHeader(
          streamHotspotsRules, sonarQubeProject, branch, fonts, this.messages);
      this.generateHotspotByRuleSection(streamHotspotsRules);
      this.generateFooter(streamHotspotsRules, pdFooterImage, footerScaledWidth, footerScaledHeight);
      this.generatePageNumber(streamHotspotsRules, fonts.getRegularFont(), 5);
    }
    int pageCounter = 6;
    for (Map.Entry<String, Long> issue : blockerIssues.entrySet()) {
      String key = issue.getKey();
      Long value = issue.getValue();
      // The issue list is fetched once and shared by the rule's first page and its continuation
      // pages, so rows are split consistently.
      List<Issues.Issue> issues =
          this.sonarQubeIssueManager.getIssuesForRule(
              this.sonarQubeProject.getKey(), BLOCKER, key, branch);
      // Each helper returns the next free page number, which is threaded through so numbering
      // stays continuous across rules.
      pageCounter = generateFullIssuesBreakdownFirstPage(pageCounter, key, value, issues, BLOCKER, false);
      // Adds continuation pages only when the list is longer than the first page holds.
      pageCounter = generateFullIssuesBreakdownPages(pageCounter, key, issues, false);
    }
    for (Map.Entry<String, Long> hotspot : blockerHotspots.entrySet()) {
      String key = hotspot.getKey();
      Long value = hotspot.getValue();
      // Hotspots for a rule are fetched without a severity filter; the severity only labels the
      // header icon.
      List<Hotspots.ShowWsResponse> hotspots =
          this.sonarQubeHotspotManager.getSecurityHotspotsForRule(
              this.sonarQubeProject.getKey(), key, branch);
      // Same first-page and continuation chaining as the issues, using the hotspot drawing
      // helpers.
      pageCounter = generateFullHotspotsBreakdownFirstPage(pageCounter, key, value, hotspots, BLOCKER);
      pageCounter = generateFullHotspotsBreakdownPages(pageCounter, key, hotspots);
    }
    for (Map.Entry<String, Long> issue : criticalIssues.entrySet()) {
      String key = issue.getKey();
      Long value = issue.getValue();
      List<Issues.Issue> issues =
          this.sonarQubeIssueManager.getIssuesForRule(
              this.sonarQubeProject.getKey(), CRITICAL, key, branch);
      pageCounter = generateFullIssuesBreakdownFirstPage(pageCounter, key, value, issues, CRITICAL, false);
      pageCounter = generateFullIssuesBreakdownPages(pageCounter, key, issues, false);
    }
    for (Map.Entry<String, Long> hotspot : criticalHotspots.entrySet()) {
      String key = hotspot.getKey();
      Long value = hotspot.getValue();
      List<Hotspots.ShowWsResponse> hotspots =
          this.sonarQubeHotspotManager.getSecurityHotspotsForRule(
              this.sonarQubeProject.getKey(), key, branch);
      pageCounter = generateFullHotspotsBreakdownFirstPage(pageCounter, key, value, hotspots, CRITICAL);
      pageCounter = generateFullHotspotsBreakdownPages(pageCounter, key, hotspots);
    }
    for (Map.Entry<String, Long> issue : majorIssues.entrySet()) {
      String key = issue.getKey();
      Long value = issue.getValue();
      List<Issues.Issue> issues =
          this.sonarQubeIssueManager.getIssuesForRule(
              this.sonarQubeProject.getKey(), MAJOR, key, branch);
      pageCounter = generateFullIssuesBreakdownFirstPage(pageCounter, key, value, issues, MAJOR, false);
      pageCounter = generateFullIssuesBreakdownPages(pageCounter, key, issues, false);
    }
    for (Map.Entry<String, Long> hotspot : majorHotspots.entrySet()) {
      String key = hotspot.getKey();
      Long value = hotspot.getValue();
      List<Hotspots.ShowWsResponse> hotspots =
          this.sonarQubeHotspotManager.getSecurityHotspotsForRule(
              this.sonarQubeProject.getKey(), key, branch);
      pageCounter = generateFullHotspotsBreakdownFirstPage(pageCounter, key, value, hotspots, MAJOR);
      pageCounter = generateFullHotspotsBreakdownPages(pageCounter, key, hotspots);
    }
    for (Map.Entry<String, Long> issue : minorIssues.entrySet()) {
      String key = issue.getKey();
      Long value = issue.getValue();
      List<Issues.Issue> issues =
          this.sonarQubeIssueManager.getIssuesForRule(
              this.sonarQubeProject.getKey(), MINOR, key, branch);
      pageCounter = generateFullIssuesBreakdownFirstPage(pageCounter, key, value, issues, MINOR, false);
      pageCounter = generateFullIssuesBreakdownPages(pageCounter, key, issues, false);
    }
    for (Map.Entry<String, Long> hotspot : minorHotspots.entrySet()) {
      String key = hotspot.getKey();
      Long value = hotspot.getValue();
      List<Hotspots.ShowWsResponse> hotspots =
          this.sonarQubeHotspotManager.getSecurityHotspotsForRule(
              this.sonarQubeProject.getKey(), key, branch);
      pageCounter = generateFullHotspotsBreakdownFirstPage(pageCounter, key, value, hotspots, MINOR);
      pageCounter = generateFullHotspotsBreakdownPages(pageCounter, key, hotspots);
    }
    for (Map.Entry<String, Long> issue : infoIssues.entrySet()) {
      String key = issue.getKey();
      Long value = issue.getValue();
      List<Issues.Issue> issues =
          this.sonarQubeIssueManager.getIssuesForRule(
              this.sonarQubeProject.getKey(), INFO, key, branch);
      pageCounter = generateFullIssuesBreakdownFirstPage(pageCounter, key, value, issues, INFO, false);
      pageCounter = generateFullIssuesBreakdownPages(pageCounter, key, issues, false);
    }
    for (Map.Entry<String, Long> hotspot : infoHotspots.entrySet()) {
      String key = hotspot.getKey();
      Long value = hotspot.getValue();
      List<Hotspots.ShowWsResponse> hotspots =
          this.sonarQubeHotspotManager.getSecurityHotspotsForRule(
              this.sonarQubeProject.getKey(), key, branch);
      pageCounter = generateFullHotspotsBreakdownFirstPage(pageCounter, key, value, hotspots, INFO);
      pageCounter = generateFullHotspotsBreakdownPages(pageCounter, key, hotspots);
    }
    // Watermark last, over every page including continuation pages.
    this.generateLicenseWaterMark(document, this.trialLicense);
  }

  /**
   * Draws a rule's first page with up to MAX_ISSUES_IN_RULE_BODY rows from the given list and no
   * ellipsis, and returns pageCounter plus one.
   */
  private int generateFullIssuesBreakdownFirstPage(
      int pageCounter, String key, Long value, List<Issues.Issue> issues, String type, boolean isHotspot)
      throws IOException, SonarQubeException {
    int currentCounter = pageCounter;
    PDPage pageIssue = templateIssues.getPage(1);
    pageIssue = document.importPage(pageIssue);
    try (PDPageContentStream streamIssue =
        new PDPageContentStream(document, pageIssue, AppendMode.APPEND, true)) {
      streamIssue.setFont(fonts.getRegularFont(), 10);
      PdfUtils.generateSimpleHeader(streamIssue, sonarQubeProject, branch, fonts, this.messages);
      // The rule is fetched here by key; its header draws title, type, severity icon, count,
      // description and tags.
      this.generateRuleHeader(streamIssue, this.sonarQubeRuleManager.getRule(key), value, type, isHotspot);
      this.generateRuleFullIssuesBody(streamIssue, issues);
      this.generateFooter(streamIssue, pdFooterImage, footerScaledWidth, footerScaledHeight);
      this.generatePageNumber(streamIssue, fonts.getRegularFont(), currentCounter);
      currentCounter++;
    }
    return currentCounter;
  }

  /**
   * Hotspot counterpart of the first-page helper; the header is always drawn in hotspot mode.
   */
  private int generateFullHotspotsBreakdownFirstPage(
      int pageCounter, String key, Long value, List<Hotspots.ShowWsResponse> hotspots, String type)
      throws IOException, SonarQubeException {
    int currentCounter = pageCounter;
    PDPage pageHotspot = templateIssues.getPage(1);
    pageHotspot = document.importPage(pageHotspot);
    try (PDPageContentStream streamHotspot =
        new PDPageContentStream(document, pageHotspot, AppendMode.APPEND, true)) {
      streamHotspot.setFont(fonts.getRegularFont(), 10);
      PdfUtils.generateSimpleHeader(streamHotspot, sonarQubeProject, branch, fonts, this.messages);
      this.generateRuleHeader(streamHotspot, this.sonarQubeRuleManager.getRule(key), value, type, true);
      this.generateRuleFullHotspotsBody(streamHotspot, hotspots);
      this.generateFooter(streamHotspot, pdFooterImage, footerScaledWidth, footerScaledHeight);
      this.generatePageNumber(streamHotspot, fonts.getRegularFont(), currentCounter);
      currentCounter++;
    }
    return currentCounter;
  }

  /**
   * Adds continuation pages for the issues beyond the first page and returns the next page number,
   * or pageCounter unchanged when everything fit on the first page.
   */
  private int generateFullIssuesBreakdownPages(
      int pageCounter, String key, List<Issues.Issue> issues, boolean isHotspot) throws IOException {
    // With 16 or fewer issues the first page held them all and no page is added.
    if (issues.size() > MAX_ISSUES_IN_RULE_BODY) {
      int currentCounter = pageCounter;
      // Pages needed for the remainder: 50 issues leave 34 after the first 16, and 34 / 21 = 1.62
      // rounds up to 2 pages.
      int numPages = (int) Math.ceil(((issues.size() - MAX_ISSUES_IN_RULE_BODY) / (double) MAX_ISSUES_IN_FULL_PAGE));
      for (int i = 0; i < numPages; i++) {
        // Template page 2 is a continuation layout without the rule header block.
        PDPage pageNextIssues = templateIssues.getPage(2);
        pageNextIssues = document.importPage(pageNextIssues);
        try (PDPageContentStream streamNextIssues =
            new PDPageContentStream(document, pageNextIssues, AppendMode.APPEND, true)) {
          streamNextIssues.setFont(fonts.getRegularFont(), 10);
          PdfUtils.generateSimpleHeader(
              streamNextIssues, sonarQubeProject, branch, fonts, this.messages);
          // Rule key after its first colon as the page title; a key with no colon stays whole
          // because indexOf returns -1 and substring starts at 0.
          PdfUtils.drawRightAlignedText(
              streamNextIssues,
              fonts.getBoldFont(),
              16,
              key.substring(key.indexOf(':') + 1),
              515,
              802);
          // Rule type is fetched again by key; a failed lookup yields "none", which is then used
          // in the message key.
          String type = getRuleType(key);
          // Same remapping as the rule header so continuation pages label a hotspot-type rule on
          // an issue page as a vulnerability.
          if (!isHotspot && (HOTSPOT.equals(type) || SECURITY_HOTSPOT.equals(type))) {
            type = VULNERABILITY;
          }
          PdfUtils.drawRightAlignedText(
              streamNextIssues,
              fonts.getRegularFont(),
              8,
              this.messages.getString("reporting.pdf.breakdown.rule." + type + ".header"),
              515,
              807);
          // Start index for page i: 16 for the first continuation page, 37 for the second, so with
          // 50 issues they show indices 16 to 36 and 37 to 49.
          this.generateRuleFullIssuesPage(
              streamNextIssues, issues, MAX_ISSUES_IN_RULE_BODY + i * MAX_ISSUES_IN_FULL_PAGE);
          this.generateFooter(
              streamNextIssues, pdFooterImage, footerScaledWidth, footerScaledHeight);
          this.generatePageNumber(streamNextIssues, fonts.getRegularFont(), currentCounter);
          currentCounter++;
        }
      }
      return currentCounter;
    }
    return pageCounter;
  }

  /**
   * Hotspot continuation pages; same page count and start index arithmetic as for issues.
   */
  private int generateFullHotspotsBreakdownPages(
      int pageCounter, String key, List<Hotspots.ShowWsResponse> hotspots) throws IOException {
    if (hotspots.size() > MAX_ISSUES_IN_RULE_BODY) {
      int currentCounter = pageCounter;
      int numPages = (int) Math.ceil(((hotspots.size() - MAX_ISSUES_IN_RULE_BODY) / (double) MAX_ISSUES_IN_FULL_PAGE));
      for (int i = 0; i < numPages; i++) {
        PDPage pageNextIssues = templateIssues.getPage(2);
        pageNextIssues = document.importPage(pageNextIssues);
        try (PDPageContentStream streamNextIssues =
            new PDPageContentStream(document, pageNextIssues, AppendMode.APPEND, true)) {
          streamNextIssues.setFont(fonts.getRegularFont(), 10);
          PdfUtils.generateSimpleHeader(
              streamNextIssues, sonarQubeProject, branch, fonts, this.messages);
          PdfUtils.drawRightAlignedText(
              streamNextIssues,
              fonts.getBoldFont(),
              16,
              key.substring(key.indexOf(':') + 1),
              515,
              802);
          // The fetched type is used without remapping, so hotspot rules keep their own header
          // text.
          String type = getRuleType(key);
          PdfUtils.drawRightAlignedText(
              streamNextIssues,
              fonts.getRegularFont(),
              8,
              this.messages.getString("reporting.pdf.breakdown.rule." + type + ".header"),
              515,
              807);
          this.generateRuleFullHotspotsPage(
              streamNextIssues, hotspots, MAX_ISSUES_IN_RULE_BODY + i * MAX_ISSUES_IN_FULL_PAGE);
          this.generateFooter(
              streamNextIssues, pdFooterImage, footerScaledWidth, footerScaledHeight);
          this.generatePageNumber(streamNextIssues, fonts.getRegularFont(), currentCounter);
          currentCounter++;
        }
      }
      return currentCounter;
    }
    return pageCounter;
  }

  /**
   * Summary variant: fetches the rule's issues filtered by severity and draws up to 16 rows 30
   * points apart, then an ellipsis row if more remain.
   */
  private void generateRuleSummaryIssuesBody(
      PDPageContentStream streamIssue, String key, String severity) throws SonarQubeException {
    this.drawSummaryIssuesInRuleBody(
        streamIssue,
        30,
        MAX_ISSUES_IN_RULE_BODY,
        this.sonarQubeIssueManager.getIssuesForRule(
            this.sonarQubeProject.getKey(), severity, key, branch));
  }

  /**
   * Hotspot summary variant, fetching all hotspots of the rule on the branch.
   */
  private void generateRuleSummaryHotspotsBody(PDPageContentStream streamIssue, String key)
      throws SonarQubeException {
    this.drawSummaryHotspotsInRuleBody(
        streamIssue,
        30,
        MAX_ISSUES_IN_RULE_BODY,
        this.sonarQubeHotspotManager.getSecurityHotspotsForRule(
            this.sonarQubeProject.getKey(), key, branch));
  }

  /**
   * Full-report first page: draws up to 16 rows from a list already fetched by the caller, with no
   * ellipsis since continuation pages follow.
   */
  private void generateRuleFullIssuesBody(
      PDPageContentStream streamIssue, List<Issues.Issue> issues) {
    drawIssuesInRuleBody(streamIssue, 30, issues);
  }

  private void generateRuleFullHotspotsBody(
      PDPageContentStream streamIssue, List<Hotspots.ShowWsResponse> hotspots) {
    drawHotspotsInRuleBody(streamIssue, 30, hotspots);
  }

  /**
   * Draws up to 21 rows starting at startIndex on a continuation page, 30 points apart.
   */
  private void generateRuleFullIssuesPage(
      PDPageContentStream streamIssue, List<Issues.Issue> issues, int startIndex) {
    drawIssuesInFullPage(streamIssue, 30, issues, startIndex);
  }

  private void generateRuleFullHotspotsPage(
      PDPageContentStream streamIssue, List<Hotspots.ShowWsResponse> hotspots, int startIndex) {
    drawHotspotsInFullPage(streamIssue, 30, hotspots, startIndex);
  }

  /**
   * Draws the rule block of a rule page at fixed template positions: key title, type label,
   * severity icon, name on one or two lines, language, count, type icon, description text and
   * tags.
   */
  private void generateRuleHeader(
      PDPageContentStream streamIssue,
      Rules.Rule rule,
      Long value,
      String severity,
      boolean isHotspot)
      throws IOException {
    // Protobuf enum name lower-cased, so it matches the type constants and the icon map keys.
    String ruleType = rule.getType().name().toLowerCase();
    if (!isHotspot && (HOTSPOT.equals(ruleType) || SECURITY_HOTSPOT.equals(ruleType))) {
      ruleType = VULNERABILITY;
    }
    LOGGER.debug("Generating rule header for: {}", rule.getKey());
    String ruleKey = rule.getKey();
    // Strips the repository prefix up to the first colon, turning a key like "java:S1234" into
    // "S1234".
    if (rule.getKey().indexOf(':') != -1) {
      ruleKey = rule.getKey().substring(rule.getKey().indexOf(':') + 1);
    }
    PdfUtils.drawRightAlignedText(streamIssue, fonts.getBoldFont(), 16, ruleKey, 515, 802);
    PdfUtils.drawRightAlignedText(
        streamIssue,
        fonts.getRegularFont(),
        8,
        this.messages.getString("reporting.pdf.breakdown.rule." + ruleType + ".header"),
        515,
        807);
    // The severity argument picks the icon; in the summary loops it is the severity group, not
    // anything read from the rule.
    PdfUtils.drawIcon(streamIssue, this.iconSeverityMap.get(severity.toLowerCase()), 26, 685, 20, 20);

    String ruleName = rule.getName();

    try {
      // Names over 70 characters wrap at the first space at or after index 50; a 90-character name
      // with a space at 55 gives a 55-character first line and a 34-character second line.
      if (ruleName.length() > 70) {
        int space = ruleName.indexOf(' ', 50);
        if (space != -1) {
          String firstHalf = ruleName.substring(0, space).trim();
          String secondHalf = ruleName.substring(space).trim();
          // A second half longer than 70 characters is cut to 60 plus " ...", so the block never
          // exceeds two lines.
          if (secondHalf.length() > 70) {
            secondHalf = secondHalf.substring(0, 60) + " ...";
          }
          PdfUtils.drawText(streamIssue, fonts.getBoldFont(), 12, firstHalf, 53, 690);
          PdfUtils.drawText(streamIssue, fonts.getBoldFont(), 12, secondHalf, 53, 674);
        } else {
          // With no space after index 50, the name is cut to 60 characters plus " ..." on one
          // line.
          PdfUtils.drawText(
              streamIssue, fonts.getBoldFont(), 12, ruleName.substring(0, 60) + " ...", 53, 690);
        }
      } else {
        PdfUtils.drawText(streamIssue, fonts.getBoldFont(), 12, rule.getName(), 53, 690);
      }
    } catch (StringIndexOutOfBoundsException e) {
      LOGGER.warn("Error processing rule {} name in header: {}", rule.getKey(), ruleName);
      LOGGER.warn("Error message: {}", e.getMessage());
    }

    // Language centred at x 454 and the issue count at x 529, both on the y 705 baseline.
    PdfUtils.drawCenterText(streamIssue, fonts.getRegularFont(), 10, rule.getLang(), 454, 705);

    // The count comes from the severity map entry passed in, formatted for the user's locale.
    PdfUtils.drawCenterText(
        streamIssue,
        fonts.getBoldFont(),
        12,
        FormatUtils.getNumber(this.userLocale).format(value),
        529,
        705);

    // Same type key as the header text, so a remapped hotspot rule shows the vulnerability icon.
    PdfUtils.drawIcon(streamIssue, this.iconIssueTypeMap.get(ruleType), 485, 685, 20, 20);

    // Jsoup turns the rule's HTML description into plain text before it is drawn as a wrapped
    // block.
    String description = Jsoup.parse(rule.getHtmlDesc()).text();

    // A string index failure inside the text block drawing is logged and the description is
    // skipped rather than failing the page.
    try {
      PdfUtils.drawTextBlock(streamIssue, fonts.getRegularFont(), 9, description, 53, 655, 4, 120);
    } catch (StringIndexOutOfBoundsException e) {
      LOGGER.warn("Error processing rule {} description in header: {}", rule.getKey(), description);
      LOGGER.warn("Error message: {}", e.getMessage());
    }

    // System tags come first, then rule tags, each followed by four spaces, all on a single line.
    StringBuilder tags = new StringBuilder();
    for (String tag : rule.getSysTags().getSysTagsList()) {
      tags.append(tag).append("    ");
    }
    for (String tag : rule.getTags().getTagsList()) {
      tags.append(tag).append("    ");
    }

    if (tags.length() > 0) {
      PdfUtils.drawIcon(streamIssue, this.iconTags, 31, 602, 12, 12);
      PdfUtils.drawText(streamIssue, fonts.getBoldFont(), 9, tags.toString(), 53, 605);
    }
  }

  /**
   * Top-issues table on the issues breakdown pages: one row per rule from totalIssues, up to 36
   * rows 14 points apart.
   */
  private void generateIssuesByRuleSection(PDPageContentStream stream)
      throws IOException, SonarQubeException {
    PdfUtils.drawText(
        stream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.topissues.title"), 53, 690);

    // Iterates over a copied key array so that removing entries inside the loop cannot break the
    // iteration.
    for (String key : totalIssues.keySet().toArray(new String[0])) {
      // Remove rules without an active issue severity from the issue list
      String severity = getActiveSeverityForIssue(key);

      // A rule found in none of the five issue severity maps is dropped from the table and from
      // totalIssues for the rest of the report.
      if ("none".equals(severity.toLowerCase())) {
        LOGGER.debug("Removing security hotspot {} because it is not an issue yet!", key);
        totalIssues.remove(key);
      }
    }

    // Key and count arrays are paired by position, relying on keySet and values of the unchanged
    // map iterating in the same order.
    String[] ruleKeys = totalIssues.keySet().toArray(new String[0]);
    Long[] counts = totalIssues.values().toArray(new Long[0]);

    int ydelta = 14;
    for (int i = 0; i < totalIssues.size(); i++) {
      // Row 36 is never a rule: an ellipsis is drawn there instead, at y 645 - 36 * 14 = 141, and
      // drawing stops.
      if (i == 36) {
        PdfUtils.drawText(stream, fonts.getRegularFont(), 8, "... ... ...", 85, 645 - i * ydelta);
        break;
      }
      String ruleKey = ruleKeys[i];
      Long count = counts[i];
      Rules.Rule rule = sonarQubeRuleManager.getRule(ruleKey);

      // First matching severity from blocker down to info, lower-cased for the icon lookup.
      String severity = getActiveSeverityForIssue(ruleKey).toLowerCase();
      // A rule present in more than one issue severity map gets the "multiple" icon instead of a
      // single severity.
      if (hasMultipleSeverities(
          ruleKey, blockerIssues, criticalIssues, majorIssues, minorIssues, infoIssues)) {
        severity = "multiple";
      }
      PdfUtils.drawIcon(stream, this.iconSeverityMap.get(severity), 60, 649 - i * ydelta, 8, 8);

      String ruleName = rule.getName();

      // Long names are cut to 95 characters plus "..." to stay inside the row.
      if (ruleName.length() > 95) {
        ruleName = ruleName.substring(0, 95) + "...";
      }

      String text = ruleName + " (" + rule.getLang() + ") ";

      PdfUtils.drawText(stream, fonts.getRegularFont(), 8, text, 85, 650 - i * ydelta);

      // Hotspot-type rules are shown with the vulnerability icon in this issues table.
      String type = rule.getType().name().toLowerCase();
      if (HOTSPOT.equals(type) || SECURITY_HOTSPOT.equals(type)) {
        type = VULNERABILITY;
      }

      PdfUtils.drawIcon(stream, this.iconIssueTypeMap.get(type), 464, 648 - i * ydelta, 10, 10);

      // The count sits centred at x 530, 11 points above the row's text baseline.
      PdfUtils.drawCenterText(
          stream,
          fonts.getRegularFont(),
          8,
          FormatUtils.getNumber(this.userLocale).format(count),
          530,
          661 - i * ydelta);
    }
    // An empty table, including one emptied by the pruning above, shows the no-issues message
    // instead.
    if (totalIssues.size() == 0) {
      // The fill colour stays set on the stream after this call for anything drawn later on the
      // page.
      stream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
      PdfUtils.drawCenterText(
          stream,
          fonts.getBoldFont(),
          14,
          messages.getString("reporting.pdf.breakdown.noissues"),
          297,
          571);
    }
  }

  /**
   * Hotspots-by-rule table with the same 36-row layout and ellipsis row as the issues table,
   * reading totalHotspots and the hotspot severity maps.
   */
  private void generateHotspotByRuleSection(PDPageContentStream stream)
      throws IOException, SonarQubeException {
    PdfUtils.drawText(
        stream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.tophotspots.title"), 53, 690);

    // Nothing is pruned here, so every rule in totalHotspots gets a row up to the row limit.
    String[] ruleKeys = totalHotspots.keySet().toArray(new String[0]);
    Long[] counts = totalHotspots.values().toArray(new Long[0]);

    int ydelta = 14;
    for (int i = 0; i < totalHotspots.size(); i++) {
      if (i == 36) {
        PdfUtils.drawText(stream, fonts.getRegularFont(), 8, "... ... ...", 85, 645 - i * ydelta);
        break;
      }
      String ruleKey = ruleKeys[i];
      Long count = counts[i];
      Rules.Rule rule = sonarQubeRuleManager.getRule(ruleKey);

      // Severity and the "multiple" check both come from the hotspot severity maps.
      String severity = getActiveSeverityForHotSpot(ruleKey).toLowerCase();
      if (hasMultipleSeverities(
          ruleKey, blockerHotspots, criticalHotspots, majorHotspots, minorHotspots, infoHotspots)) {
        severity = "multiple";
      }
      PdfUtils.drawIcon(stream, this.iconSeverityMap.get(severity), 60, 649 - i * ydelta, 8, 8);

      String ruleName = rule.getName();

      if (ruleName.length() > 95) {
        ruleName = ruleName.substring(0, 95) + "...";
      }

      String text = ruleName + " (" + rule.getLang() + ") ";

      PdfUtils.drawText(stream, fonts.getRegularFont(), 8, text, 85, 650 - i * ydelta);

      // Type is not remapped, so hotspot rules keep their hotspot icon in this table.
      String type = rule.getType().name().toLowerCase();

      PdfUtils.drawIcon(stream, this.iconIssueTypeMap.get(type), 464, 648 - i * ydelta, 10, 10);

      PdfUtils.drawCenterText(
          stream,
          fonts.getRegularFont(),
          8,
          FormatUtils.getNumber(this.userLocale).format(count),
          530,
          661 - i * ydelta);
    }
    // An empty hotspot map shows the no-hotspots message in the table area.
    if (totalHotspots.size() == 0) {
      stream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
      PdfUtils.drawCenterText(
          stream,
          fonts.getBoldFont(),
          14,
          messages.getString("reporting.pdf.breakdown.nohotspots"),
          297,
          571);
    }
  }

  /**
   * Lists rules grouped by severity, blocker first, in one shared 36-row table; index counts the
   * rules already placed so each group starts below the previous one.
   */
  private void generateIssuesBySeveritySection(PDPageContentStream stream)
      throws IOException, SonarQubeException {
    PdfUtils.drawText(
        stream, fonts.getBoldFont(), 16, messages.getString("reporting.pdf.breakdown.issuesbyseverity.title")
        , 53, 690);

    int ydelta = 14;
    int totalRows = 36;
    int index = 0;
    // With 3 blocker rules, the critical group is drawn with 33 rows left and starts at row 3, so
    // its first rule lands at y 650 - 3 * 14 = 608.
    drawRules(stream, ydelta, totalRows - index, index, blockerIssues, BLOCKER);
    index += blockerIssues.size();
    drawRules(stream, ydelta, totalRows - index, index, criticalIssues, CRITICAL);
    index += criticalIssues.size();
    drawRules(stream, ydelta, totalRows - index, index, majorIssues, MAJOR);
    index += majorIssues.size();
    drawRules(stream, ydelta, totalRows - index, index, minorIssues, MINOR);
    index += minorIssues.size();
    drawRules(stream, ydelta, totalRows - index, index, infoIssues, INFO);
    index += infoIssues.size();
    // index is 0 only when all five issue severity maps are empty.
    if (index == 0) {
      stream.setNonStrokingColor(0.2890625f, 0.6484375f, 0.1875f);
      PdfUtils.drawCenterText(
          stream,
          fonts.getBoldFont(),
          14,
          messages.getString("reporting.pdf.breakdown.noissues"),
          297,
          571);
    }
  }

  /**
   * Draws up to totalRows issue rows, each with icon, file path, message and line label; row i
   * sits 30 points lower than row i - 1 when called with ydelta 30.
   */
  private void drawSummaryIssuesInRuleBody(
      PDPageContentStream streamIssue, int ydelta, int totalRows, List<Issues.Issue> issues) {
    for (int i = 0; i < issues.size(); i++) {
      // The slot after the last allowed row gets an ellipsis: with 16 rows and ydelta 30 it lands
      // at y 550 - 480 = 70.
      if (i == totalRows) {
        PdfUtils.drawText(streamIssue, fonts.getRegularFont(), 8, "... ... ...", 53, 550 - i * ydelta);
        break;
      }
      Issues.Issue issue = issues.get(i);

      String message = issue.getMessage();

      // Messages over 110 characters are cut to 110 plus "..." so the row fits.
      if (message.length() > 110) {
        message = message.substring(0, 110) + "...";
      }

      String fullFile = issue.getComponent();

      // Keeps the text after the component key's last colon, which is the file path part; a
      // component with no colon is kept whole.
      String file = fullFile.substring(fullFile.lastIndexOf(':') + 1);

      // Paths over 110 characters keep their last 110 characters behind a leading "...", so the
      // file name end stays visible.
      if (file.length() > 110) {
        file = "..." + file.substring(file.length() - 110);
      }

      PdfUtils.drawIcon(streamIssue, this.iconResource, 40, 538 - i * ydelta, 8, 8);

      PdfUtils.drawText(streamIssue, fonts.getLightFont(), 8, file, 53, 540 - i * ydelta);

      PdfUtils.drawText(streamIssue, fonts.getRegularFont(), 8, message, 53, 530 - i * ydelta);

      // A line of 0 means the issue has no line, and the "L" label is omitted.
      if (issue.getLine() != 0) {
        PdfUtils.drawCenterText(
            streamIssue, fonts.getBoldFont(), 8, "L" + issue.getLine(), 530, 551 - i * ydelta);
      }
    }
  }

  /**
   * Hotspot counterpart of the summary row drawer, with the same truncation rules and row
   * positions.
   */
  private void drawSummaryHotspotsInRuleBody(
      PDPageContentStream streamIssue,
      int ydelta,
      int totalRows,
      List<Hotspots.ShowWsResponse> hotspots) {
    for (int i = 0; i < hotspots.size(); i++) {
      if (i == totalRows) {
        PdfUtils.drawText(streamIssue, fonts.getRegularFont(), 8, "... ... ...", 53, 550 - i * ydelta);
        break;
      }
      Hotspots.ShowWsResponse hotspot = hotspots.get(i);

      String message = hotspot.getMessage();

      if (message.length() > 110) {
        message = message.substring(0, 110) + "...";
      }

      // Uses the component path when the hotspot has a component, otherwise the project's path.
      String fullFile = hotspot.hasComponent() ? hotspot.getComponent().getPath() :  hotspot.getProject().getPath();

      String file = fullFile.substring(fullFile.lastIndexOf(':') + 1);

      if (file.length() > 110) {
        file = "..." + file.substring(file.length() - 110);
      }

      PdfUtils.drawIcon(streamIssue, this.iconResource, 40, 538 - i * ydelta, 8, 8);

      PdfUtils.drawText(streamIssue, fonts.getLightFont(), 8, file, 53, 540 - i * ydelta);

      PdfUtils.drawText(streamIssue, fonts.getRegularFont(), 8, message, 53, 530 - i * ydelta);

      if (hotspot.getLine() != 0) {
        PdfUtils.drawCenterText(
            streamIssue, fonts.getBoldFont(), 8, "L" + hotspot.getLine(), 530, 551 - i * ydelta);
      }
    }
  }

  /**
   * Full-report first-page rows: stops silently at MAX_ISSUES_IN_RULE_BODY since the remaining
   * issues go to continuation pages.
   */
  private void drawIssuesInRuleBody(
      PDPageContentStream streamIssue, int ydelta, List<Issues.Issue> issues) {
    for (int i = 0; i < issues.size(); i++) {
      if (i == MAX_ISSUES_IN_RULE_BODY) {
        break;
      }
      Issues.Issue issue = issues.get(i);

      String message = issue.getMessage();

      if (message.length() > 110) {
        message = message.substring(0, 110) + "...";
      }

      String fullFile = issue.getComponent();

      String file = fullFile.substring(fullFile.lastIndexOf(':') + 1);

      if (file.length() > 110) {
        file = "..." + file.substring(file.length() - 110);
      }

      PdfUtils.drawIcon(streamIssue, this.iconResource, 40, 538 - i * ydelta, 8, 8);

      PdfUtils.drawText(streamIssue, fonts.getLightFont(), 8, file, 53, 540 - i * ydelta);

      PdfUtils.drawText(streamIssue, fonts.getRegularFont(), 8, message, 53, 530 - i * ydelta);

      if (issue.getLine() != 0) {
        PdfUtils.drawCenterText(
            streamIssue, fonts.getBoldFont(), 8, "L" + issue.getLine(), 530, 551 - i * ydelta);
      }
    }
  }

  /**
   * Hotspot counterpart of the first-page row drawer, with the same 16-row cut-off and no
   * ellipsis.
   */
  private void drawHotspotsInRuleBody(
      PDPageContentStream streamIssue, int ydelta, List<Hotspots.ShowWsResponse> hotspots) {
    for (int i = 0; i < hotspots.size(); i++) {
      if (i == MAX_ISSUES_IN_RULE_BODY) {
        break;
      }
      Hotspots.ShowWsResponse hotspot = hotspots.get(i);

      String message = hotspot.getMessage();

      if (message.length() > 110) {
        message = message.substring(0, 110) + "...";
      }

      String fullFile = hotspot.hasComponent() ? hotspot.getComponent().getPath() :  hotspot.getProject().getPath();

      String file = fullFile.substring(fullFile.lastIndexOf(':') + 1);

      if (file.length() > 110) {
        file = "..." + file.substring(file.length() - 110);
      }

      PdfUtils.drawIcon(streamIssue, this.iconResource, 40, 538 - i * ydelta, 8, 8);

      PdfUtils.drawText(streamIssue, fonts.getLightFont(), 8, file, 53, 540 - i * ydelta);

      PdfUtils.drawText(streamIssue, fonts.getRegularFont(), 8, message, 53, 530 - i * ydelta);

      if (hotspot.getLine() != 0) {
        PdfUtils.drawCenterText(
            streamIssue, fonts.getBoldFont(), 8, "L" + hotspot.getLine(), 530, 551 - i * ydelta);
      }
    }
  }

  /**
   * Continuation-page rows start higher, at y 687 for the file line, because there is no rule
   * header; row k is placed at 687 - k * 30, so the 21st row, k = 20, is at y 87.
   */
  private void drawIssuesInFullPage(
      PDPageContentStream streamIssue, int ydelta, List<Issues.Issue> issues, int startIndex) {
    // i indexes the whole list while i - startIndex gives the row on this page.
    for (int i = startIndex; i < issues.size(); i++) {
      if (i == startIndex + MAX_ISSUES_IN_FULL_PAGE) {
        break;
      }
      Issues.Issue issue = issues.get(i);

      String message = issue.getMessage();

      if (message.length() > 110) {
        message = message.substring(0, 110) + "...";
      }

      String fullFile = issue.getComponent();

      String file = fullFile.substring(fullFile.lastIndexOf(':') + 1);

      if (file.length() > 110) {
        file = "..." + file.substring(file.length() - 110);
      }

      PdfUtils.drawIcon(streamIssue, this.iconResource, 40, 685 - (i - startIndex) * ydelta, 8, 8);

      PdfUtils.drawText(
          streamIssue, fonts.getLightFont(), 8, file, 53, 687 - (i - startIndex) * ydelta);

      PdfUtils.drawText(streamIssue, fonts.getRegularFont(), 8, message, 53, 677 - (i - startIndex)
          * ydelta);

      if (issue.getLine() != 0) {
        PdfUtils.drawCenterText(
            streamIssue,
            fonts.getBoldFont(),
            8,
            "L" + issue.getLine(),
            530,
            698 - (i - startIndex) * ydelta);
      }
    }
  }

  /**
   * Hotspot counterpart of the continuation-page row drawer.
   */
  private void drawHotspotsInFullPage(
      PDPageContentStream streamIssue,
      int ydelta,
      List<Hotspots.ShowWsResponse> hotspots,
      int startIndex) {
    for (int i = startIndex; i < hotspots.size(); i++) {
      if (i == startIndex + MAX_ISSUES_IN_FULL_PAGE) {
        break;
      }
      Hotspots.ShowWsResponse hotspot = hotspots.get(i);

      String message = hotspot.getMessage();

      if (message.length() > 110) {
        message = message.substring(0, 110) + "...";
      }

      String fullFile = hotspot.hasComponent() ? hotspot.getComponent().getPath() :  hotspot.getProject().getPath();

      String file = fullFile.substring(fullFile.lastIndexOf(':') + 1);

      if (file.length() > 110) {
        file = "..." + file.substring(file.length() - 110);
      }

      PdfUtils.drawIcon(streamIssue, this.iconResource, 40, 685 - (i - startIndex) * ydelta, 8, 8);

      PdfUtils.drawText(
          streamIssue, fonts.getLightFont(), 8, file, 53, 687 - (i - startIndex) * ydelta);

      PdfUtils.drawText(streamIssue, fonts.getRegularFont(), 8, message, 53, 677 - (i - startIndex)
          * ydelta);

      if (hotspot.getLine() != 0) {
        PdfUtils.drawCenterText(
            streamIssue,
            fonts.getBoldFont(),
            8,
            "L" + hotspot.getLine(),
            530,
            698 - (i - startIndex) * ydelta);
      }
    }
  }

  /**
   * Draws one severity group of the severity table: row offsets rows already used by earlier
   * groups and totalRows is how many rows are still free.
   */
  private void drawRules(
      PDPageContentStream stream,
      int ydelta,
      int totalRows,
      int row,
      Map<String, Long> ruleList,
      String severityType)
      throws SonarQubeException {
    // Keys and counts are paired by position from the same unchanged map.
    String[] ruleKeys = ruleList.keySet().toArray(new String[0]);
    Long[] counts = ruleList.values().toArray(new Long[0]);

    for (int i = 0; i < ruleList.size(); i++) {
      // When the free rows run out inside this group, the next slot gets the ellipsis and the
      // group stops.
      if (i == totalRows) {
        PdfUtils.drawText(
            stream, fonts.getRegularFont(), 8, "... ... ...", 85, 650 - (i + row) * ydelta);
        break;
      }
      // totalRows is negative when earlier groups already used more than 36 rows; with 40 blocker
      // rules the critical group gets -4 and draws nothing.
      if (i > totalRows) {
        break;
      }
      String ruleKey = ruleKeys[i];
      Long count = counts[i];
      Rules.Rule rule = sonarQubeRuleManager.getRule(ruleKey);

      // Every row in a group shows the group's own severity icon.
      PdfUtils.drawIcon(
          stream, this.iconSeverityMap.get(severityType.toLowerCase()), 60, 649 - (i + row) * ydelta, 8, 8);

      String ruleName = rule.getName();

      if (ruleName.length() > 95) {
        ruleName = ruleName.substring(0, 95) + "...";
      }

      String text = ruleName + " (" + rule.getLang() + ") ";

      PdfUtils.drawText(stream, fonts.getRegularFont(), 8, text, 85, 650 - (i + row) * ydelta);

      String type = rule.getType().name().toLowerCase();

      // As in the issues-by-rule table, hotspot-type rules show the vulnerability icon.
      if (HOTSPOT.equals(type) || SECURITY_HOTSPOT.equals(type)) {
        type = VULNERABILITY;
      }

      PdfUtils.drawIcon(stream, this.iconIssueTypeMap.get(type), 464, 648 - (i + row) * ydelta, 10, 10);

      PdfUtils.drawCenterText(
          stream,
          fonts.getRegularFont(),
          8,
          FormatUtils.getNumber(this.userLocale).format(count),
          530,
          661 - (i + row) * ydelta);
    }
  }

  /**
   * Generates the Header of the report
   *
   * @param stream PDSContentStream where the section will be drawn
   * @param sonarQubeProject SonarQubeProject with project information
   * @param measuresMap A Map with all measures from the project
   * @param branch Branch name, the main branch is used when null
   * @param fonts Fonts used to generate the PDF report
   * @throws IOException If something went wrong
   */
  private void generateHeader(
      PDPageContentStream stream,
      SonarQubeProject sonarQubeProject,
      Map<String, String> measuresMap,
      String branch,
      Fonts fonts)
      throws IOException {
    // Fills the summary page header: project name, analysis date, version info, branch, quality
    // gate badge, size rating and lines of code.
    LOGGER.trace("Generating header...");

    String projectName = sonarQubeProject.getName();
    String analysisDate = sonarQubeProject.getLastAnalysis();
    String qualityGateStatus = sonarQubeProject.getQualityGate().getStatus().name();
    String sizeRating = measuresMap.get("size_rating");
    String linesOfCode = measuresMap.get("ncloc");
    String devProjectVersion = this.messages.getString("reporting.pdf.report.project.version.label");

    // Write Project Name
    PdfUtils.drawText(stream, fonts.getRegularFont(), 10, projectName, 53, 742);

    // Write Analysis Date
    PdfUtils.drawText(stream, fonts.getRegularFont(), 10, analysisDate, 458, 742);

    // Write Dev Project Version (If applicable)
    PdfUtils.writeProjectVersionInfo(sonarQubeProject, fonts, devProjectVersion, stream, 314, 705, true);

    // Write Branch name
    if (branch == null) {
      // Only the local copy changes; a null branch is shown as the main branch name.
      branch = sonarQubeProject.getMainBranch().getName();
    }
    PdfUtils.drawText(stream, fonts.getRegularFont(), 10, branch, 314, 742);

    // Write Quality Gate Status
    String qualityGateValue = "E";
    // Only the "OK" status counts as passed; every other status, including unknown ones, is shown
    // as failed.
    if ("OK".equals(qualityGateStatus)) {
      qualityGateStatus = this.messages.getString("reporting.pdf.quality.gate.status.PASSED");
      qualityGateValue = "A";
    } else {
      qualityGateStatus = this.messages.getString("reporting.pdf.quality.gate.status.FAILED");
    }
    // Draws one circle per point, starting at x 467, to form a badge behind the label; a
    // six-character label gives 36 circles spanning x 467 to 502.
    for (int i = 0; i < qualityGateStatus.length() * 6; i++) {
      PdfUtils.drawEmptyRatingCircle(stream, 467 + i, 705, 9, qualityGateValue);
    }
    // White text is drawn over the badge drawn just above.
    stream.setNonStrokingColor(Color.WHITE);
    PdfUtils.drawText(stream, fonts.getRegularFont(), 10, qualityGateStatus, 466, 702);

    // Write Main Rating Circle
    PdfUtils.drawSizeRatingCircle(stream, 69, 705, 12);
    stream.setNonStrokingColor(Color.WHITE);
    PdfUtils.drawCenterText(stream, fonts.getLightFont(), 12, sizeRating, 69, 717);

    // Write Lines of Code
    stream.setNonStrokingColor(Color.BLACK);
    PdfUtils.drawText(stream, fonts.getBoldFont(), 24, linesOfCode, 135, 698);
    LOGGER.trace("Header Done!");
  }

  /**
   * Overlays a bundled watermark page on every page when trialLicense is true; the template is the
   * Spanish one when the user's language code is "es", otherwise the English one.
   */
  private void generateLicenseWaterMark(PDDocument document, boolean trialLicense)
      throws IOException {
    if (trialLicense) {
      LOGGER.debug("Generating watermark...");
      String templateWatermarkPath = "/static/templates/trial-watermark_en.pdf";
      if (this.userLocale.getLanguage().equals("es")) {
        templateWatermarkPath = "/static/templates/trial-watermark_es.pdf";
      }
      try (Overlay overlay = new Overlay()) {
        PDDocument watermark = PDDocument.load(ReportEngine.class.getResourceAsStream(templateWatermarkPath));
        Map<Integer, PDDocument> overlays = new HashMap<>();
        // PDFBox overlay page numbers are 1-based, so page i of the document is keyed i + 1, all
        // pointing to the same watermark document.
        for (int i = 0; i < document.getNumberOfPages(); i++) {
          overlays.put(i + 1, watermark);
        }
        overlay.setInputPDF(document);
        overlay.setOverlayPosition(Position.FOREGROUND);
        // Draws the watermark in the foreground, over the report content of each page.
        overlay.overlayDocuments(overlays);
      } catch (IOException e) {
        LOGGER.error("Unable to generate trial watermark in PDF", e);
      }
      LOGGER.debug("Watermark Done!");
    }
  }

  /**
   * Generates the Main Quality Model Section: Reliability, Security and Maintainability
   *
   * @param stream PDSContentStream where the section will be drawn
   * @param measuresMap A Map with all measures from the project
   * @param fonts Fonts used to generate the PDF report
   * @throws IOException If something went wrong
   */
  private void generateMainRatings(
      PDPageContentStream stream, Map<String, String> measuresMap, Fonts fonts) throws IOException {
    // Three large rating circles at y 612 for reliability, security and maintainability, using
    // measure values as given.
    LOGGER.debug("Generating main quality model section...");

    String reliabilityRating = measuresMap.get("reliability_rating");
    String securityRating = measuresMap.get("security_rating");
    String maintainabilityRating = measuresMap.get("sqale_rating");

    PdfUtils.drawRatingCircle(stream, 101, 612, 25, reliabilityRating, fonts.getLightFont());
    PdfUtils.drawRatingCircle(stream, 295, 612, 25, securityRating, fonts.getLightFont());
    PdfUtils.drawRatingCircle(stream, 486, 612, 25, maintainabilityRating, fonts.getLightFont());

    LOGGER.debug("Done!");
  }

  /**
   * Generates the Overall Section of the report: Number of issues, coverage, duplications,
   * new issues, ...
   *
   * @param stream PDSContentStream where the section will be drawn
   * @param measuresMap A Map with all measures from the project
   * @param fonts Fonts used to generate the PDF report
   * @throws IOException If something went wrong
   */
  private void generateOverallSection(
      PDPageContentStream stream, Map<String, String> measuresMap, Fonts fonts, Locale locale)
      throws IOException {

    // Draws the summary page's counts, percentages, rating circles and coverage and duplication
    // gauges from the measures map.
    PDFont boldFont = fonts.getBoldFont();
    PDFont lightFont = fonts.getLightFont();

    LOGGER.debug("Generating overall section...");

    LOGGER.debug("           ... drawing bugs ...");
    // BUGS
    PdfUtils.drawCenterText(stream, boldFont, 24, measuresMap.get("bugs"), 101, 570);

    LOGGER.debug("           ... drawing vulnerabilities ...");
    // VULNERABILITIES
    PdfUtils.drawCenterText(
        stream, boldFont, 24, measuresMap.get("vulnerabilities"), 295, 570);

    LOGGER.debug("           ... drawing code smells ...");
    // CODE SMELLS
    PdfUtils.drawCenterText(
        stream, boldFont, 24, measuresMap.get("code_smells"), 486, 570);

    LOGGER.debug("           ... drawing security hotspots ...");
    // SECURITY HOTSPOTS
    PdfUtils.drawCenterText(
        stream, boldFont, 24, measuresMap.get("security_hotspots"), 295, 525);

    LOGGER.debug("           ... drawing debt ratio ...");
    // DEBT RATIO
    PdfUtils.drawCenterText(
        stream, boldFont, 24, measuresMap.get("sqale_debt_ratio") + "%", 486, 525);

    // COVERAGE CIRCLE
    measuresMap.putIfAbsent("coverage", "0");
    try {
      // Parsed with the locale's number format, so with a Spanish locale "85,3" reads as 85.3.
      Number coverageNum = NumberFormat.getInstance(locale).parse(measuresMap.get("coverage"));
      Double coverage = coverageNum.doubleValue();
      LOGGER.debug("           ... drawing coverage circle ... {}", coverage);
      // A NaN value skips the gauge, while the percentage text is still drawn below.
      if (!coverage.isNaN()) {
        PdfUtils.drawCoverage(stream, 295, 275, 25, 20, coverage);
      }
    } catch (ParseException e) {
      LOGGER.error("Error parsing coverage: {}", measuresMap.get("coverage"), e);
    } catch (Throwable t) {
      LOGGER.error("Error drawing coverage circle: {}", t.getMessage());
    }
    LOGGER.debug("           ... drawing coverage ... ");
    // COVERAGE
    PdfUtils.drawCenterText(stream, boldFont, 24, measuresMap.get("coverage") + "%", 295, 255);
    measuresMap.putIfAbsent("tests", "0");
    PdfUtils.drawCenterText(stream, boldFont, 18, measuresMap.get("tests"), 295, 190);
    // DUPLICATED CIRCLE
    try {
      // This value gets no default first; if it is missing or cannot be parsed, the catch blocks
      // skip the gauge and log the error.
      Number duplicatedNum = NumberFormat.getInstance(locale).parse(measuresMap.get("duplicated_lines_density"));
      Double duplicatedLinesDensity = duplicatedNum.doubleValue();
      LOGGER.debug("           ... drawing duplicated rating circle ... {}", duplicatedLinesDensity);
      if (!duplicatedLinesDensity.isNaN()) {
        PdfUtils.drawDuplicatedRatingCircle(stream, 486, 275, 25, duplicatedLinesDensity);
      }
    } catch (ParseException e) {
      LOGGER.error("Error parsing duplicated lines density: {}", measuresMap.get("duplicated_lines_density"), e);
    } catch (Throwable t) {
      LOGGER.error("Error drawing duplicated rating circle: {}", t.getMessage());
    }
    LOGGER.debug("           ... drawing duplicated density ... ");
    // DUPLICATED LINES DENSITY
    PdfUtils.drawCenterText(
        stream, boldFont, 24, measuresMap.get("duplicated_lines_density") + "%", 486, 255);
    LOGGER.debug("           ... drawing duplicated blocks ... ");
    // DUPLICATED BLOCKS
    PdfUtils.drawCenterText(
        stream, boldFont, 18, measuresMap.get("duplicated_blocks"), 486, 190);

    LOGGER.debug("           ... drawing new bugs ... ");
    // NEW BUGS
    PdfUtils.drawCenterText(
        stream, boldFont, 18, measuresMap.get("new_bugs-period1"), 101, 430);
    LOGGER.debug("           ... drawing new vulnerabilities ... ");
    // NEW VULNERABILITIES
    PdfUtils.drawCenterText(
        stream,
        boldFont,
        18,
        measuresMap.get("new_vulnerabilities-period1"),
        295,
        430);
    LOGGER.debug("           ... drawing new code smells ... ");
    // NEW CODE SMELLS
    PdfUtils.drawCenterText(
        stream, boldFont, 18, measuresMap.get("new_code_smells-period1"), 486, 430);
    LOGGER.debug("           ... drawing new hotspots ... ");
    // NEW HOTSPOTS
    PdfUtils.drawCenterText(
        stream,
        boldFont,
        18,
        measuresMap.get("new_security_hotspots-period1"),
        295,
        395);
    LOGGER.debug("           ... drawing new debt ratio ... ");
    // NEW DEBT RATIO
    measuresMap.putIfAbsent("new_sqale_debt_ratio-period1", "0");
    PdfUtils.drawCenterText(
        stream,
        boldFont,
        18,
        measuresMap.get("new_sqale_debt_ratio-period1"),
        486,
        395);
    LOGGER.debug("           ... drawing new maintainability rating ... ");
    // NEW MAINTAINABILITY RATING CIRCLE
    String ratingType = measuresMap.get("new_maintainability_rating-period1");
    if (ratingType != null) {
      PdfUtils.drawRatingCircle(stream, 486, 447, 12, ratingType, lightFont);
    } else {
      PdfUtils.drawNullRatingCircle(stream, 486, 447, 12, lightFont);
    }
    LOGGER.debug("           ... drawing new reliability rating ... ");
    // NEW RELIABILITY RATING CIRCLE
    ratingType = measuresMap.get("new_reliability_rating-period1");
    if (ratingType != null) {
      PdfUtils.drawRatingCircle(stream, 101, 447, 12, ratingType, lightFont);
    } else {
      PdfUtils.drawNullRatingCircle(stream, 101, 447, 12, lightFont);
    }
    LOGGER.debug("           ... drawing new security rating ... ");
    // NEW SECURITY RATING CIRCLE
    ratingType = measuresMap.get("new_security_rating-period1");
    if (ratingType != null) {
      PdfUtils.drawRatingCircle(stream, 295, 447, 12, ratingType, lightFont);
    } else {
      PdfUtils.drawNullRatingCircle(stream, 295, 447, 12, lightFont);
    }
    LOGGER.debug("           ... drawing new coverage ... ");
    // NEW COVERAGE
    measuresMap.putIfAbsent("new_coverage-period1", "0");
    LOGGER.debug("           ... drawing new duplication density ... ");
    // NEW DUPLICATION DENSITY
    measuresMap.putIfAbsent("new_duplicated_lines_density-period1", "0");
    PdfUtils.drawCenterText(
        stream, boldFont, 18, measuresMap.get("new_coverage-period1"), 295, 146);
    PdfUtils.drawCenterText(
        stream,
        boldFont,
        18,
        measuresMap.get("new_duplicated_lines_density-period1"),
        486,
        146);

    LOGGER.debug("Overall Section generated!");
  }

  /**
   * Generates the Issues By Severity Section of the report.
   *
   * @param stream PDSContentStream where the section will be drawn
   * @param breakdown An object with all the issues breakdown
   * @param userLocale Locale of the current authenticated user
   * @param fonts Fonts used to generate the PDF report
   */
  private void generateIssuesBySeveritySection(
      PDPageContentStream stream, SonarQubeIssuesBreakdown breakdown, Locale userLocale, Fonts fonts) {

    LOGGER.debug("Generating issues by severity section...");
    // BLOCKER Issues
    Long blockerBugs = breakdown.getTotalBlockerBugsIssues();
    Long blockerVulnerabilities = breakdown.getTotalBlockerVulnerabilitiesIssues();
    Long blockerCodeSmells = breakdown.getTotalBlockerCodeSmellsIssues();

    // Blocker and critical counts use the bold font; major, minor and info use the regular font.
    PdfUtils.drawCenterText(
        stream, fonts.getBoldFont(), 10, FormatUtils.getNumber(userLocale).format(blockerBugs), 68, 269);
    PdfUtils.drawCenterText(
        stream,
        fonts.getBoldFont(),
        10,
        FormatUtils.getNumber(userLocale).format(blockerVulnerabilities),
        112,
        269);
    PdfUtils.drawCenterText(
        stream,
        fonts.getBoldFont(),
        10,
        FormatUtils.getNumber(userLocale).format(blockerCodeSmells),
        158,
        269);

    // CRITICAL Issues
    Long criticalBugs = breakdown.getTotalCriticalBugsIssues();
    Long criticalVulnerabilities = breakdown.getTotalCriticalVulnerabilitiesIssues();
    Long criticalCodeSmells = breakdown.getTotalCriticalCodeSmellsIssues();

    PdfUtils.drawCenterText(
        stream,
        fonts.getBoldFont(),
        10,
        FormatUtils.getNumber(userLocale).format(criticalBugs),
        68,
        238);
    PdfUtils.drawCenterText(
        stream,
        fonts.getBoldFont(),
        10,
        FormatUtils.getNumber(userLocale).format(criticalVulnerabilities),
        112,
        238);
    PdfUtils.drawCenterText(
        stream,
        fonts.getBoldFont(),
        10,
        FormatUtils.getNumber(userLocale).format(criticalCodeSmells),
        157,
        238);

    // MAJOR Issues
    Long majorBugs = breakdown.getTotalMajorBugsIssues();
    Long majorVulnerabilities = breakdown.getTotalMajorVulnerabilitiesIssues();
    Long majorCodeSmells = breakdown.getTotalMajorCodeSmellsIssues();

    PdfUtils.drawCenterText(
        stream, fonts.getRegularFont(), 10, FormatUtils.getNumber(userLocale).format(majorBugs), 68, 208);
    PdfUtils.drawCenterText(
        stream,
        fonts.getRegularFont(),
        10,
        FormatUtils.getNumber(userLocale).format(majorVulnerabilities),
        112,
        208);
    PdfUtils.drawCenterText(
        stream,
        fonts.getRegularFont(),
        10,
        FormatUtils.getNumber(userLocale).format(majorCodeSmells),
        157,
        208);

    // MINOR Issues
    Long minorBugs = breakdown.getTotalMinorBugsIssues();
    Long minorVulnerabilities = breakdown.getTotalMinorVulnerabilitiesIssues();
    Long minorCodeSmells = breakdown.getTotalMinorCodeSmellsIssues();

    PdfUtils.drawCenterText(
        stream, fonts.getRegularFont(), 10, FormatUtils.getNumber(userLocale).format(minorBugs), 68, 177);
    PdfUtils.drawCenterText(
        stream,
        fonts.getRegularFont(),
        10,
        FormatUtils.getNumber(userLocale).format(minorVulnerabilities),
        112,
        177);
    PdfUtils.drawCenterText(
        stream,
        fonts.getRegularFont(),
        10,
        FormatUtils.getNumber(userLocale).format(minorCodeSmells),
        157,
        177);

    // INFO Issues
    Long infoBugs = breakdown.getTotalInfoBugsIssues();
    Long infoVulnerabilities = breakdown.getTotalInfoVulnerabilitiesIssues();
    Long infoCodeSmells = breakdown.getTotalInfoCodeSmellsIssues();

    PdfUtils.drawCenterText(
        stream, fonts.getRegularFont(), 10, FormatUtils.getNumber(userLocale).format(infoBugs), 68, 147);
    PdfUtils.drawCenterText(
        stream,
        fonts.getRegularFont(),
        10,
        FormatUtils.getNumber(userLocale).format(infoVulnerabilities),
        112,
        147);
    PdfUtils.drawCenterText(
        stream,
        fonts.getRegularFont(),
        10,
        FormatUtils.getNumber(userLocale).format(infoCodeSmells),
        157,
        147);
    LOGGER.debug("Issues by severity section generated.");
  }

  /**
   * Draws the footer in the page
   *
   * @param stream PDSContentStream where the section will be drawn
   * @param pdFooterImage PDImageXObject containing the footer image
   * @param pdFooterImageScaledWidth Width of the scaled image
   * @param pdFooterImageScaledHeight Height of the scaled image
   */
  private void generateFooter(
      PDPageContentStream stream,
      PDImageXObject pdFooterImage,
      int pdFooterImageScaledWidth,
      int pdFooterImageScaledHeight) {
    // Centres the logo on x 297: a 120-point-wide logo starts at x 237, and its bottom edge sits
    // at y 10.
    try {
      stream.drawImage(
          pdFooterImage,
          297 - pdFooterImageScaledWidth / 2f,
          10,
          pdFooterImageScaledWidth,
          pdFooterImageScaledHeight);
    } catch (IOException e) {
      LOGGER.error("Unable to draw image in PDF", e);
    }
  }

  /**
   * Draws the page number
   *
   * @param stream PDPageContentStream where the section will be drawn
   * @param pageCounter Number of the actual page
   * @param font Font to use to draw in the page
   */
  private void generatePageNumber(PDPageContentStream stream, PDFont font, int pageCounter) {
    // Page numbers are centred at x 555, y 33 with the given font at size 10.
    PdfUtils.drawCenterText(stream, font, 10, Integer.toString(pageCounter), 555, 33);
  }

  /**
   * Generates a PDImageXObject from a BufferedImage. Will be used to load several icons images.
   *
   * @param document Document PDDocument where PDImageXObject is generated
   * @param bufferedImage BufferedImage containing an image
   * @param key String unique name for the image
   * @return PDImageXObject generated from the BufferedImage
   * @throws IOException If something went wrong
   */
  private PDImageXObject generatePDImage(
      PDDocument document, BufferedImage bufferedImage, String key) throws IOException {
    // Encodes the image to PNG bytes in memory and embeds them in the document under the given
    // name.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(bufferedImage, "PNG", bytes);
    bytes.flush();
    byte[] buffer = bytes.toByteArray();
    bytes.close();
    return PDImageXObject.createFromByteArray(document, buffer, key);
  }

  /**
   * Disables the Quality Gate and Coverage if needed. It covers this section by a white rectange
   *
   * @param stream PDPageContentStream where the Coverage Section is drawn
   */
  private void disableSections(PDPageContentStream stream) {
    // Each flag paints a white box over its area of the summary page; it must run after drawing so
    // it hides what was drawn.
    try {
      if (coverageSectionDisabled) {
        PdfUtils.drawRectangle(stream, 216, 62, 159, 264, Color.WHITE);
      }

      if (qualityGateSectionDisabled) {
        PdfUtils.drawRectangle(stream, 453, 684, 114, 48, Color.WHITE);
      }
    } catch (IOException e) {
      LOGGER.warn("Unable to disable sections: {}", e.getMessage());
    }
  }

  /**
   * True when a rule key appears in more than one of the given severity maps: the issue maps for
   * the issues table, the hotspot maps for the hotspots table.
   */
  @SafeVarargs
  private static boolean hasMultipleSeverities(String ruleKey, Map<String, Long>... severityMaps) {
    // Counts the maps containing the key; a rule in both the blocker and major maps counts 2 and
    // returns true, a rule in one map returns false.
    return Stream.of(severityMaps).filter(severityMap -> severityMap.containsKey(ruleKey)).count() > 1;
  }

  /**
   * Returns the highest severity whose issue map holds the rule, checking blocker first, or "none"
   * when no map has it.
   */
  private String getActiveSeverityForIssue(String ruleKey) {
    if (blockerIssues.containsKey(ruleKey)) {
      return BLOCKER;
    }
    if (criticalIssues.containsKey(ruleKey)) {
      return CRITICAL;
    }
    if (majorIssues.containsKey(ruleKey)) {
      return MAJOR;
    }
    if (minorIssues.containsKey(ruleKey)) {
      return MINOR;
    }
    if (infoIssues.containsKey(ruleKey)) {
      return INFO;
    }
    return "none";
  }

  /**
   * Same priority order over the hotspot maps; when no map has the rule, the rule's own severity
   * from the server is used, and "none" remains if that lookup fails.
   */
  private String getActiveSeverityForHotSpot(String ruleKey) {
    String severity = "none";
    if (blockerHotspots.containsKey(ruleKey)) {
      severity = BLOCKER;
    } else if (criticalHotspots.containsKey(ruleKey)) {
      severity = CRITICAL;
    } else if (majorHotspots.containsKey(ruleKey)) {
      severity = MAJOR;
    } else if (minorHotspots.containsKey(ruleKey)) {
      severity = MINOR;
    } else if (infoHotspots.containsKey(ruleKey)) {
      severity = INFO;
    } else {
      // Only reached for rules missing from every hotspot severity map, which is logged as a
      // warning.
      try {
        severity = sonarQubeRuleManager.getRule(ruleKey).getSeverity();
      } catch (SonarQubeException e) {
        LOGGER.error("Error getting hotspot rule severity for {}", ruleKey, e);
      }
      LOGGER.warn(
          "No severity found for hostpot rule {} ... setting default rule severity {}",
          ruleKey,
          severity);
    }
    LOGGER.debug("Severity for hotspot rule {} is {}", ruleKey, severity);
    return severity;
  }

  /**
   * Returns the rule's type lower-cased, or "none" when the rule lookup fails.
   */
  private String getRuleType(String ruleKey) {
    String ruleType = "none";
    try {
      ruleType = sonarQubeRuleManager.getRule(ruleKey).getType().name().toLowerCase();
    } catch (SonarQubeException e) {
      LOGGER.warn("Unable to get rule type from rule {}", ruleKey, e);
    }
    return ruleType;
  }

  /**
   * Adds one page, from template page 0, holding the eight evolution charts under the evolution
   * title.
   */
  private void generateActivityPage(int pageCounter) throws IOException, SonarQubeException {
    PDPage pageActivity = templateIssues.getPage(0);
    pageActivity = document.importPage(pageActivity);
    try (PDPageContentStream streamActivity =
        new PDPageContentStream(document, pageActivity, AppendMode.APPEND, true)) {
      PdfUtils.drawRightAlignedText(
          streamActivity,
          fonts.getBoldFont(),
          16,
          this.messages.getString("reporting.pdf.evolution.header"),
          515,
          802);
      streamActivity.setFont(fonts.getRegularFont(), 10);
      PdfUtils.generateSimpleHeader(streamActivity, sonarQubeProject, branch, fonts, this.messages);
      this.generateActivitySection(streamActivity);
      this.generateFooter(streamActivity, pdFooterImage, footerScaledWidth, footerScaledHeight);
      this.generatePageNumber(streamActivity, fonts.getRegularFont(), pageCounter);
    }
  }

  /**
   * Builds all eight charts first, each from its own history request, then draws them in two
   * columns of four.
   */
  private void generateActivitySection(PDPageContentStream stream)
      throws IOException, SonarQubeException {
    
    BufferedImage duplications = generateActivityChartForDuplications();
    BufferedImage duplicated = generateActivityChartForMetric("duplicated_lines_density");
    BufferedImage coverage = generateActivityChartForCoverage();
    BufferedImage coveredLines = generateActivityChartForMetric("coverage");
    BufferedImage bugs = generateActivityChartForMetric("bugs");
    BufferedImage vulnerabilities = generateActivityChartForMetric("vulnerabilities");
    BufferedImage hotspots = generateActivityChartForMetric("security_hotspots");
    BufferedImage smells = generateActivityChartForMetric("code_smells");

    // Charts are drawn at 250 by 125 points at x 40 and 310, in rows at y 580, 430, 280 and 130:
    // counts first, then duplication, then coverage at the bottom.
    PdfUtils.drawImage(document, stream, bugs, 40, 580, 250, 125);
    PdfUtils.drawImage(document, stream, vulnerabilities, 310, 580, 250, 125);
    PdfUtils.drawImage(document, stream, smells, 40, 430, 250, 125);
    PdfUtils.drawImage(document, stream, hotspots, 310, 430, 250, 125);
    PdfUtils.drawImage(document, stream, coverage, 40, 130, 250, 125);
    PdfUtils.drawImage(document, stream, coveredLines, 310, 130, 250, 125);
    PdfUtils.drawImage(document, stream, duplications, 40, 280, 250, 125);
    PdfUtils.drawImage(document, stream, duplicated, 310, 280, 250, 125);

    // Paints a white band at x 25, y 45, 540 by 60 points, blanking whatever the template shows
    // there before the footer is drawn.
    PdfUtils.drawRectangle(stream, 25, 45, 540, 60, Color.WHITE);
  }

  /**
   * Two-series chart of lines of code against duplicated lines, the second drawn in red.
   */
  private BufferedImage generateActivityChartForDuplications() throws SonarQubeException {
    LOGGER.debug("Generating evolution section for duplications (lines of code vs duplicated lines)");
    ChartSeries linesOfCode =
        generateChartSeriesForMetric("ncloc");
    ChartSeries duplicatedLines =
        generateChartSeriesForMetric("duplicated_lines");
    duplicatedLines.setLineColor(ChartUtils.LINE_COLOR_RED);
    duplicatedLines.setFillColor(ChartUtils.FILL_COLOR_RED);
    String chartTitle = this.messages.getString("reporting.chart.duplications");
    // Charts are rendered at 1250 by 625 pixels, five times the 250 by 125 points they are drawn
    // at, with the same 2:1 ratio.
    return ChartUtils.createAreaChart(
        1250,
        625,
        Arrays.asList(linesOfCode, duplicatedLines),
        fonts.getAwtRegularFont(),
        fonts.getAwtBoldFont(),
        chartTitle,
        this.userLocale);
  }

  /**
   * Single-series chart titled from the message key "odt.metric.<metricKey>.name", so each metric
   * used needs that key in the bundle.
   */
  private BufferedImage generateActivityChartForMetric(String metricKey)
      throws SonarQubeException {
    LOGGER.debug("Generating evolution section for {}...", metricKey);
    ChartSeries chartSeries = generateChartSeriesForMetric(metricKey);
    String chartTitle = this.messages.getString("odt.metric." + metricKey + ".name");
    return ChartUtils.createAreaChart(
        1250,
        625,
        Arrays.asList(chartSeries),
        fonts.getAwtRegularFont(),
        fonts.getAwtBoldFont(),
        chartTitle,
        this.userLocale);
  }

  /**
   * Two-series chart of lines to cover against covered lines, where covered lines are derived
   * rather than fetched.
   */
  private BufferedImage generateActivityChartForCoverage()
      throws SonarQubeException {
    LOGGER.debug("Generating evolution section for coverage (lines to cover vs covered lines)");
    ChartSeries linesToCover =
        generateChartSeriesForMetric("lines_to_cover");
    ChartSeries uncoveredLines =
        generateChartSeriesForMetric("uncovered_lines");

    // Values are paired by index and the covered series reuses linesToCover's dates, so both
    // histories must list the same points in the same order.
    List<Number> coveredLinesValue = new ArrayList<>();
    for (int i = 0; i < linesToCover.getValues().size(); i++) {
      Number linesToCoverValue = linesToCover.getValues().get(i);
      Number uncoveredLinesValue = uncoveredLines.getValues().get(i);
      // Covered lines are lines to cover minus uncovered lines: 1200 to cover with 300 uncovered
      // gives 900.
      coveredLinesValue.add(linesToCoverValue.longValue() - uncoveredLinesValue.longValue());
    }
    ChartSeries coveredLines = new ChartSeries(
                                    "covered_lines",
                                    linesToCover.getDates(),
                                    coveredLinesValue,
                                    ChartUtils.LINE_COLOR_GREEN,
                                    ChartUtils.FILL_COLOR_GREEN);

    String chartTitle = this.messages.getString("reporting.chart.coverage");
    return ChartUtils.createAreaChart(
        1250,
        625,
        Arrays.asList(linesToCover, coveredLines),
        fonts.getAwtRegularFont(),
        fonts.getAwtBoldFont(),
        chartTitle,
        this.userLocale);
  }

  /**
   * Builds one chart series from the metric history of the current branch, with one point per
   * history entry in server order; an entry whose date or value cannot be parsed is skipped.
   */
  private ChartSeries generateChartSeriesForMetric(String metric) throws SonarQubeException {
    // Requests the history of one metric for the current branch and takes that metric's list from
    // the returned map.
    List<SonarQubeHistoryMetricValue> historyMetrics =
        sonarQubeMeasureManager
            .getHistoryMeasures(sonarQubeProject.getKey(), this.branch, Arrays.asList(metric), "")
            .getHistoryMetricMapValues().get(metric);
    List<Date> dates = new ArrayList<>();
    List<Number> values = new ArrayList<>();

    for (SonarQubeHistoryMetricValue historyMetricValue : historyMetrics) {
      try {
        LOGGER.debug("ORIGINAL (Date, Value) : ({},{})", historyMetricValue.getDate(), historyMetricValue.getValue());
        // The date is parsed first, so a bad date drops the whole point before anything is added.
        Date date = Date.from(DateUtils.parseOffsetDateTime(historyMetricValue.getDate()).toInstant());
        // A missing value is plotted as 0 rather than skipped, keeping the point's date.
        Number value = 0;
        if (ParamsUtils.hasValue(historyMetricValue.getValue())) {
          // Percentage-style metrics are parsed with a plain English NumberFormat, so "85.3" reads
          // as 85.3; other metrics use FormatUtils' number format for English.
          if ("coverage".equals(metric)
              || "duplicated_lines_density".equals(metric)
              || "sqale_debt_ratio".equals(metric)) {
            value =
                NumberFormat.getInstance(Locale.ENGLISH).parse(historyMetricValue.getValue());
          } else {
            value = FormatUtils.getNumber(Locale.ENGLISH).parse(historyMetricValue.getValue());
          }
        }
        // Dates and values are added together only after both parsed, so the two lists stay the
        // same length and aligned.
        dates.add(date);
        values.add(value);
        LOGGER.debug("PARSED   (Date, Value) : ({},{})", date, value);        
      } catch (Exception e) {
        LOGGER.warn("Error parsing value to generate activity graph point ({},{}) : {}", historyMetricValue.getDate(), historyMetricValue.getValue(), e.getMessage());
      }
    }

    // The series keeps the metric key as its name and uses the blue line and fill colours; the
    // coverage and duplication charts change or replace some of these.
    return new ChartSeries(metric, dates, values, ChartUtils.LINE_COLOR_BLUE, ChartUtils.FILL_COLOR_BLUE);
  }

}
