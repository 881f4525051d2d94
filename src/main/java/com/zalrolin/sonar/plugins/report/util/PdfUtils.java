package com.zalrolin.sonar.plugins.report.util;

import com.zalrolin.sonar.plugins.report.pdf.Fonts;

import es.lornelio.api.SonarQubeProject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PdfUtils {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(PdfUtils.class);

  public static final String LABELS_COLOR = "#807D78";

  /** Constant keys of metrics. */
  public static final List<String> METRIC_KEYS = Arrays.asList(
      "reliability_rating", "new_reliability_rating", "bugs", "new_bugs", "security_rating",
      "new_security_rating", "vulnerabilities", "new_vulnerabilities", "security_hotspots",
      "new_security_hotspots", "sqale_rating", "new_maintainability_rating", "code_smells",
      "new_code_smells", "tests", "duplicated_blocks", "duplicated_lines_density",
      "new_duplicated_lines_density", "ncloc", "comment_lines_density", "violations",
      "coverage", "new_coverage", "blocker_violations", "new_blocker_violations",
      "critical_violations", "new_critical_violations", "function_complexity",
      "sqale_debt_ratio", "new_sqale_debt_ratio", "sqale_index", "duplicated_lines", "lines",
      "comment_lines");

  private PdfUtils() {}

  /**
   * Obtain a font from a classpath resource for using on PDF file.
   * 
   * @param pdDocument the PDF document destination.
   * @param fontPath path to resource with font (on resources folder)
   * @return the font as PDType0Font
   * @throws IOException if any error
   */
  public static PDType0Font getFont(PDDocument pdDocument, String fontPath) throws IOException {
    // A path without a leading "/" is resolved relative to this class's package.
    return PDType0Font.load(pdDocument, PdfUtils.class.getResourceAsStream(fontPath));
  }

  /**
   * Draw a simple auto-generated header for content, including project name, last analysis date,
   * analyzed version and current branch name (if not exists, use main branch name).
   * 
   * @param contentStream PDF content stream to draw the header
   * @param project SonarQube project being inspected
   * @param currentBranchName Current branch name
   * @param fonts {@link Fonts} used by the report.
   * @param resourceBundle ResourceBundle with localized labels
   * @throws IOException if any error during PDF generation
   */
  public static void generateSimpleHeader(final PDPageContentStream contentStream,
      final SonarQubeProject project, String currentBranchName, final Fonts fonts,
      final ResourceBundle resourceBundle) throws IOException {
    LOGGER.trace("Generating simple header...");
    // Generate header
    String projectName = project.getName();
    String date = project.getLastAnalysis();
    String analyzedVersionLabel =
        resourceBundle.getString("reporting.pdf.report.project.version.label");
    // The header positions are fixed page coordinates on a single baseline at y 742.
    drawText(contentStream, fonts.getRegularFont(), 10, projectName, 53, 742);
    drawText(contentStream, fonts.getRegularFont(), 10, date, 458, 742);
    writeProjectVersionInfo(project, fonts, analyzedVersionLabel, contentStream, 370, 742, false);
    // With no branch given, the main branch name of the project is shown.
    if (currentBranchName == null) {
      currentBranchName = project.getMainBranch().getName();
    }
    drawText(contentStream, fonts.getRegularFont(), 10, currentBranchName, 314, 742);

    LOGGER.trace("Header Done!");
  }

  /**
   * Draw a buffered image. Delegates to
   * {@link PdfUtils#drawIcon(PDDocument, PDPageContentStream, BufferedImage, int, int, int, int)}.
   * 
   * @param document PDF file
   * @param contentStream PDF content stream
   * @param image image bufferd
   * @param x X axis coordinate (left to right)
   * @param y Y axis coordinate (bottom to top)
   * @param width width in pixels from X to right
   * @param height height in pixels form Y to top
   */
  public static void drawImage(PDDocument document, PDPageContentStream contentStream,
      BufferedImage image, int x, int y, int width, int height) {
    drawIcon(document, contentStream, image, x, y, width, height);
  }

  /**
   * Draw an icon from an image URL. The image is read from the URL and converted to PNG as
   * "icon".
   * 
   * @param pdDocument PDF file
   * @param contentStream PDF content stream
   * @param iconURL image (or icon) URL to draw. Images are converted to PNG format.
   * @param x X axis coordinate (left to right)
   * @param y Y axis coordinate (bottom to top)
   * @param width width in pixels from X to right
   * @param height height in pixels from Y do top
   */
  public static void drawIcon(PDDocument pdDocument, PDPageContentStream contentStream,
      String iconURL, int x, int y, int width, int height) {
    // Any image format ImageIO can read is re-encoded as PNG bytes before being embedded. Read and
    // draw failures, including an image no reader can decode, are logged, not thrown, so the
    // report continues without the icon.
    try {
      BufferedImage image = ImageIO.read(new URL(iconURL));
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(image, "PNG", baos);
      baos.flush();
      byte[] imageInByte = baos.toByteArray();
      baos.close();
      contentStream.drawImage(
          PDImageXObject.createFromByteArray(pdDocument, imageInByte, "icon"),
          x, y, width, height
      );
    } catch (IOException | IllegalArgumentException ioex) {
      LOGGER.error("Unable to draw icon in PDF", ioex);
    }
  }

  /**
   * Draw an icon in PDF content
   * 
   * @param pdDocument PDF file
   * @param contentStream PDF content stream
   * @param iconImage buffered image of icon
   * @param x X axis coordinate (left to right)
   * @param y Y axis coordinate (bottom to top)
   * @param width width in pixels from X to right
   * @param height height in pixels from Y do top
   */
  public static void drawIcon(PDDocument pdDocument, PDPageContentStream contentStream,
      BufferedImage iconImage, int x, int y, int width, int height) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ImageIO.write(iconImage, "PNG", baos);
      baos.flush();
      byte[] imageInByte = baos.toByteArray();
      baos.close();
      contentStream.drawImage(
          PDImageXObject.createFromByteArray(pdDocument, imageInByte, "icon"),
          x, y, width, height
      );
    } catch (IOException ioex) {
      LOGGER.error("Unable to draw icon in PDF", ioex);
    }
  }

  /**
   * Draw an Image (previously created) with an specific target X, Y position (bottom to top, left
   * to right) and width and height
   * 
   * @param contentStream PDF content stream to draw
   * @param image PDF Image stream
   * @param x target X position
   * @param y target Y position
   * @param width target width
   * @param height target height
   */
  public static void drawIcon(final PDPageContentStream contentStream, final PDImageXObject image,
      int x, int y, int width, int height) {
    try {
      // A null image is skipped silently.
      if (image != null) {
        contentStream.drawImage(image, x, y, width, height);
      }
    } catch (IOException ioex) {
      LOGGER.error("Unable to draw icon in PDF", ioex);
    }
  }

  /**
   * Draw a new SonarQube-styled empty rating circle on PDF content
   * 
   * @param contentStream PDF content stream to draw
   * @param x X axis coordinate of the center (left to right)
   * @param y Y axis coordinate of the center (bottom to top)
   * @param radius radius of the circle in pixels
   * @param rating representation ['A','B','C','D','E'] of rate
   * @throws IOException if any error
   */
  public static void drawEmptyRatingCircle(PDPageContentStream contentStream, int x, int y,
      int radius, String rating) throws IOException {
    // A null rating draws nothing. Any value other than A to E keeps the current fill colour, so
    // the circle takes whatever colour was set before the call.
    if (rating != null) {
      switch (rating) {
        case "A":
          // Each RGB component is divided by 256 to bring it into the 0..1 range that PDFBox
          // expects for float colours. For example, 74/256 is about 0.29.
          contentStream.setNonStrokingColor(74f / 256f, 166f / 256f, 48f / 256f);
          break;
        case "B":
          contentStream.setNonStrokingColor(183f / 256f, 210f / 256f, 70f / 256f);
          break;
        case "C":
          contentStream.setNonStrokingColor(228f / 256f, 190f / 256f, 66f / 256f);
          break;
        case "D":
          contentStream.setNonStrokingColor(224f / 256f, 130f / 256f, 58f / 256f);
          break;
        case "E":
          contentStream.setNonStrokingColor(220f / 256f, 48f / 256f, 43f / 256f);
          break;
        default:
          break;

      }
      // Draw a cubic curve to create a circle
      final float KAPPA = 0.5522848f;
      // The path starts at the leftmost point and runs through four quarter arcs: left to top, top
      // to right, right to bottom, and bottom back to left.
      contentStream.moveTo(x - radius, y);
      contentStream.curveTo(x - radius, y + KAPPA * radius, x - KAPPA * radius,
          y + radius, x, y + radius);
      contentStream.curveTo(x + KAPPA * radius, y + radius, x + radius,
          y + KAPPA * radius, x + radius, y);
      contentStream.curveTo(x + radius, y - KAPPA * radius, x + KAPPA * radius,
          y - radius, x, y - radius);
      contentStream.curveTo(x - KAPPA * radius, y - radius, x - radius,
          y - KAPPA * radius, x - radius, y);
      contentStream.fill();
      // The fill colour is reset to black so that later text and shapes do not inherit the rating
      // colour.
      contentStream.setNonStrokingColor(Color.BLACK);
    }
  }

  /**
   * Draw a filled blue circle
   * 
   * @param contentStream PDF content stream to draw
   * @param x X axis coordinate of the center (left to right)
   * @param y Y axis coordinate of the center (bottom to top)
   * @param radius radius of the circle in pixels
   * @throws IOException if any error
   */
  public static void drawSizeRatingCircle(PDPageContentStream contentStream, int x, int y,
      int radius) throws IOException {

    contentStream.setNonStrokingColor(79f / 256f, 160f / 256f, 211f / 256f);
    // Draw a cubic curve to create a circle
    final float KAPPA = 0.5522848f;
    contentStream.moveTo(x - radius, y);
    contentStream.curveTo(x - radius, y + KAPPA * radius, x - KAPPA * radius, y + radius,
        x, y + radius);
    contentStream.curveTo(x + KAPPA * radius, y + radius, x + radius, y + KAPPA * radius,
        x + radius, y);
    contentStream.curveTo(x + radius, y - KAPPA * radius, x + KAPPA * radius, y - radius, x,
        y - radius);
    contentStream.curveTo(x - KAPPA * radius, y - radius, x - radius, y - KAPPA * radius,
        x - radius, y);
    contentStream.fill();
    contentStream.setNonStrokingColor(Color.BLACK);
  }

  /**
   * Set the fill color based on the duplication rating of the value
   * 
   * @param contentStream PDF content stream to draw
   * @param value double rating value to be represented
   * @return radius of the inner dot for the rating
   * @throws IOException if any error
   */
  private static int setDuplicatedRatingColor(PDPageContentStream contentStream, Double value)
      throws IOException {
    // The value is unboxed, so it must not be null. The thresholds are 3, 5, 10 and 20 (percent
    // duplicated lines). The returned dot radius grows 0, 4, 8, 12, 16 with the band. The final
    // return 0 is reached only for NaN, since every comparison with NaN is false.
    if (value < 3) {
      contentStream.setNonStrokingColor(74f / 256f, 166f / 256f, 48f / 256f);
      return 0;
    }
    if (value >= 3 && value < 5) {
      contentStream.setNonStrokingColor(183f / 256f, 210f / 256f, 70f / 256f);
      return 4;
    }
    if (value >= 5 && value < 10) {
      contentStream.setNonStrokingColor(228f / 256f, 190f / 256f, 66f / 256f);
      return 8;
    }
    if (value >= 10 && value < 20) {
      contentStream.setNonStrokingColor(224f / 256f, 130f / 256f, 58f / 256f);
      return 12;
    }
    if (value >= 20) {
      contentStream.setNonStrokingColor(220f / 256f, 48f / 256f, 43f / 256f);
      return 16;
    }
    return 0;
  }

  /**
   * Draw a filled circle at x,y coordinates
   *
   * @param contentStream PDPageContentStream
   * @param x: x position of circle center
   * @param y: y position of circle center
   * @param radius: radius of circle
   * @throws IOException if any error
   */
  private static void drawCircle(PDPageContentStream contentStream, int x, int y, int radius)
      throws IOException {
    final float KAPPA = 0.5522848f;
    contentStream.moveTo(x - radius, y);
    contentStream.curveTo(x - radius, y + KAPPA * radius, x - KAPPA * radius, y + radius,
        x, y + radius);
    contentStream.curveTo(x + KAPPA * radius, y + radius, x + radius, y + KAPPA * radius,
        x + radius, y);
    contentStream.curveTo(x + radius, y - KAPPA * radius, x + KAPPA * radius, y - radius, x,
        y - radius);
    contentStream.curveTo(x - KAPPA * radius, y - radius, x - radius, y - KAPPA * radius,
        x - radius, y);
    contentStream.fill();
    contentStream.setNonStrokingColor(Color.BLACK);
  }

  /**
   * Draw a filled Rectangle at x,y coordinates
   *
   * @param contentStream PDPageContentStream
   * @param x: x position of lower left corner
   * @param y: y position of lower left corner
   * @param width: rectangle width
   * @param height: rectangle height
   * @param color: fill color
   * @throws IOException if any error
   */
  public static void drawRectangle(PDPageContentStream contentStream, int x, int y, int width,
      int height, Color color) throws IOException {
    // The fill colour is reset to black after the fill, as in the other shape helpers.
    contentStream.setNonStrokingColor(color);
    contentStream.addRect(x, y, width, height);
    contentStream.fill();
    contentStream.setNonStrokingColor(Color.BLACK);
  }

  /**
   * Draw a new SonarQube-styled duplicated rating circle on PDF content
   * 
   * @param contentStream PDF content stream to draw
   * @param x X axis coordinate of the center (left to right)
   * @param y Y axis coordinate of the center (bottom to top)
   * @param radius radius of the outer circle in pixels
   * @param rating duplicated lines density value
   * @throws IOException if any error
   */
  public static void drawDuplicatedRatingCircle(PDPageContentStream contentStream, int x, int y,
      int radius, Double rating) throws IOException {
    // The colour is set twice because drawCircle resets the fill to black after each fill. For a
    // value of 7 with radius 10, this draws a yellow disc, then a white disc of radius 6, then a
    // yellow dot of radius 8.
    setDuplicatedRatingColor(contentStream, rating);
    drawCircle(contentStream, x, y, radius);
    contentStream.setNonStrokingColor(Color.WHITE);
    // The white disc is 4 units smaller than the outer one, which leaves a coloured outline ring 4
    // units wide.
    drawCircle(contentStream, x, y, radius - 4);
    int dotRadius = setDuplicatedRatingColor(contentStream, rating);
    drawCircle(contentStream, x, y, dotRadius);
  }



  /**
   * Draw a new SonarQube-styled rating circle on PDF content
   * 
   * @param contentStream PDF content stream to draw
   * @param x X axis coordinate of the center (left to right)
   * @param y Y axis coordinate of the center (bottom to top)
   * @param radius radius of the circle in pixels
   * @param rating representation ['A','B','C','D','E'] of rate
   * @param font PDF font to display the text
   * @throws IOException if any error
   */
  public static void drawRatingCircle(PDPageContentStream contentStream, int x, int y, int radius,
      String rating, PDFont font) throws IOException {
    if (rating != null) {
      // The font size is derived with integer arithmetic. For example, radius 8 gives 10 and
      // radius 5 gives 6.
      int fontSize = radius * 5 / 4;
      drawEmptyRatingCircle(contentStream, x, y, radius, rating);
      contentStream.setFont(font, fontSize);
      contentStream.setNonStrokingColor(Color.WHITE);
      // The baseline is passed as y + fontSize because drawCenterText lowers y by the font's
      // bounding-box height. This roughly centres the letter vertically in the circle.
      drawCenterText(contentStream, font, fontSize, rating, x, y + fontSize);
      contentStream.setNonStrokingColor(Color.BLACK);
    }
  }

  /**
   * Draw a coverage ring: red for the uncovered part, green for the covered part
   * 
   * @param contentStream PDF content stream to draw
   * @param x X axis coordinate of the center (left to right)
   * @param y Y axis coordinate of the center (bottom to top)
   * @param radius outer radius in pixels
   * @param innerRadius inner radius in pixels
   * @param coverage coverage percentage to be represented
   * @throws IOException if any error
   */
  public static void drawCoverage(PDPageContentStream contentStream, int x, int y, int radius,
      int innerRadius, Double coverage) throws IOException {

    /* negative area */
    contentStream.setNonStrokingColor(220f / 256f, 48f / 256f, 43f / 256f);
    drawCircle(contentStream, x, y, radius);
    contentStream.setNonStrokingColor(Color.WHITE);

    /* Angle */
    double angleDegrees = (360 * coverage / 100);
    // Slices are built around the origin, so the origin is moved to the ring centre first. The
    // matching negative translation below undoes this. Both must stay paired, or everything drawn
    // later on this stream is offset.
    contentStream.transform(Matrix.getTranslateInstance(x, y));
    // The sweep is split into whole 90° slices plus a remainder, because one cubic curve only
    // approximates an arc well up to about a quarter turn.
    int whole90Degrees = (Math.floorDiv((int) angleDegrees, 90));
    for (int i = 0; i < whole90Degrees; i++) {
      // createSmallArc receives the start angle first. Each whole slice runs from 95−90i degrees
      // down to −90i, so it spans 95° and overlaps the next slice by 5°. Angles decrease, so the
      // wedge sweeps clockwise from the top (90°).
      drawSlice(contentStream, radius, (95 - (90.0 * i)), -90.0 * i);
    }
    if (angleDegrees > 0) {
      // The last slice ends at 90 − angleDegrees. For coverage 50: angleDegrees is 180 and there
      // are 2 whole slices (95°→0° and 5°→−90°), and this remainder slice runs from −85° to −90°.
      drawSlice(contentStream, radius, (95 - 90.0 * whole90Degrees),
          (90 - 90.0 * whole90Degrees - (angleDegrees - (90 * whole90Degrees))));
    }
    contentStream.fill();
    contentStream.transform(Matrix.getTranslateInstance(-x, -y));

    /* positive area */
    contentStream.setNonStrokingColor(74f / 256f, 166f / 256f, 48f / 256f);
    // The green sweep uses coverage − 1, so it is 3.6° shorter than the white wedge beneath it. At
    // coverage 50 this gives 176.4°, which is one whole slice (90°→0°) plus a remainder from 0° to
    // −86.4°. At coverage 0 the value is negative: floorDiv yields −1, so the loop does not run
    // and the remainder branch is skipped.
    double angleDegrees2 = (360 * (coverage - 1) / 100);
    contentStream.transform(Matrix.getTranslateInstance(x, y));
    int whole90Degrees2 = (Math.floorDiv((int) angleDegrees2, 90));
    for (int i = 0; i < whole90Degrees2; i++) {
      drawSlice(contentStream, radius, (90 - (90.0 * i)), -90.0 * i);
    }
    if (angleDegrees2 > 0) {
      drawSlice(contentStream, radius, (90 - 90.0 * whole90Degrees2),
          (90 - 90.0 * whole90Degrees2 - (angleDegrees2 - (90 * whole90Degrees2))));
    }
    contentStream.fill();
    contentStream.transform(Matrix.getTranslateInstance(-x, -y));

    contentStream.setNonStrokingColor(Color.WHITE);
    // The inner disc is drawn last so it covers the centre of both the red disc and the wedges.
    drawCircle(contentStream, x, y, innerRadius);
    contentStream.setNonStrokingColor(Color.BLACK);


  }

  /**
   * This draws a closed pie wedge from the current origin: a line out to the arc start, one Bezier
   * curve along the arc, then closing the path back to the centre. Filling happens in the caller,
   * so several wedges can be filled together.
   */
  private static void drawSlice(PDPageContentStream contentStream, double radius, double angle,
      double angleStart) throws IOException {
    contentStream.moveTo(0, 0);
    List<Float> smallarc = createSmallArc(radius, Math.toRadians(angle), Math.toRadians(angleStart));
    contentStream.lineTo(smallarc.get(0), smallarc.get(1));
    contentStream.curveTo(smallarc.get(2), smallarc.get(3), smallarc.get(4), smallarc.get(5),
        smallarc.get(6), smallarc.get(7));
    contentStream.closePath();
  }

  /**
   * Approximate a small circular arc with a cubic Bezier curve. Returns start point, both control
   * points and end point as x,y pairs.
   */
  private static List<Float> createSmallArc(double r, double a0, double a1) {
    // The arc is first built symmetric about the x axis, spanning ±da, where da is half the signed
    // sweep. It is then rotated by t, the bisector angle, into place. The start and end points are
    // taken directly from a0 and a1.
    double da = (a1 - a0) / 2;
    double x = r * Math.cos(da);
    double y = r * Math.sin(da);
    double x0 = x;
    double y0 = -y;
    double q1 = x0 * x0 + y0 * y0;
    double q2 = q1 + x0 * x + y0 * y;
    // k2 places the control points on the tangents at the arc ends so that the Bezier curve hugs
    // the circle. The denominator is zero when the sweep is zero, which only makes sense for a
    // non-empty arc.
    double k2 = 4.0 / 3.0 * (Math.sqrt(2 * q1 * q2) - q2) / (x0 * y - y0 * x);
    double x2 = x0 - k2 * y0;
    double y2 = y0 + k2 * x0;
    // The second control point mirrors the first across the bisector, which keeps the curve
    // symmetric.
    double x3 = x2;
    double y3 = -y2;

    double t = da + a0;
    double cos = Math.cos(t);
    double sin = Math.sin(t);

    // The list layout is fixed at eight values: start x,y; control 1 x,y; control 2 x,y; end x,y.
    // drawSlice reads them by index.
    List<Float> res = new ArrayList<>();
    res.add((float) (r * Math.cos(a0)));
    res.add((float) (r * Math.sin(a0)));
    res.add((float) (x2 * cos - y2 * sin));
    res.add((float) (x2 * sin + y2 * cos));
    res.add((float) (x3 * cos - y3 * sin));
    res.add((float) (x3 * sin + y3 * cos));
    res.add((float) (r * Math.cos(a1)));
    res.add((float) (r * Math.sin(a1)));

    return res;
  }



  /**
   * Draw a new null-rating circle on PDF content
   * 
   * @param contentStream PDF content stream to draw
   * @param x X axis coordinate of the center (left to right)
   * @param y Y axis coordinate of the center (bottom to top)
   * @param radius radius of the circle in pixels
   * @param font PDF font to display the "-" symbol
   * @throws IOException if any error
   */
  public static void drawNullRatingCircle(PDPageContentStream contentStream, int x, int y,
      int radius, PDFont font) throws IOException {
    int fontSize = radius * 5 / 4;
    contentStream.setFont(font, fontSize);
    contentStream.setNonStrokingColor(Color.WHITE);
    // The dash uses the same sizing and offset as the rating letter, so both line up in the same
    // spot. No circle is drawn behind it.
    drawCenterText(contentStream, font, fontSize, "-", x, y + fontSize);
    contentStream.setNonStrokingColor(Color.BLACK);
  }

  /**
   * Draw text in PDF Content.
   * 
   * @param contentStream PDF content stream to draw
   * @param font PDF font to display text
   * @param fontSize font size of text
   * @param text text to write
   * @param x x position from left to right
   * @param y y position from bottom to top
   */
  public static void drawText(PDPageContentStream contentStream, PDFont font, int fontSize,
      String text, int x, int y) {
    if (text != null) {
      try {
        // Newlines are replaced because showText cannot emit line breaks, and the text must stay
        // on one line.
        text = text.replace('\n', '.');
        contentStream.setFont(font, fontSize);
        contentStream.beginText();
        contentStream.newLineAtOffset(x, y);
        contentStream.showText(text);
      } catch (IOException ioex) {
        LOGGER.error("Unable to draw text in pdf: {}", text);
        LOGGER.error("Exception: {}", ioex.getMessage(), ioex);
      } catch (Throwable th) {
        LOGGER.warn("Unable to draw text due to font support: {}", th.getMessage());
      } finally {
        // endText runs in finally so the text object is always closed. Otherwise any later
        // graphics operator on this stream would be invalid inside an open text block.
        try {
          contentStream.endText();
        } catch (IOException ioex) {
          LOGGER.error("Unable to end text in content stream! PDF generation may be wrong!", ioex);
        }
      }
    }
  }

  /**
   * Draw a text block (empty space or dot separated string)
   * 
   * @param contentStream PDF content stream to draw
   * @param font PDF font to display text
   * @param fontSize font size of text
   * @param text text to write
   * @param x x position from left to right
   * @param y y position of the first line from bottom to top
   * @param numberOfLines maximum number of lines to draw
   * @param charactersForLine maximum number of characters for a line
   * @throws IOException if any error
   */
  public static void drawTextBlock(PDPageContentStream contentStream, PDFont font, int fontSize,
      String text, int x, int y, int numberOfLines, int charactersForLine) throws IOException {

    int breakLine = fontSize + 2;

    // text must not be null. Only the first sentence is kept: the text is cut at the first ". ",
    // or failing that before "Noncompliant". The period is re-added when the last line is drawn.
    String textToPrint = text.replace('\n', '.');

    int cutPosition = textToPrint.indexOf(". ");
    if (cutPosition != -1) {
      textToPrint = textToPrint.substring(0, cutPosition);
    } else {
      cutPosition = textToPrint.indexOf("Noncompliant");
      if (cutPosition != -1) {
        textToPrint = textToPrint.substring(0, cutPosition);
      }
    }

    if (textToPrint != null) {
      String linePrint;
      for (int i = 0; i < numberOfLines; i++) {
        if (textToPrint.length() > charactersForLine) {
          // The break is searched from 20 characters before the limit, so a line ends at the first
          // blank after that point. A line can therefore exceed charactersForLine. For example,
          // with a limit of 60 the search starts at index 40. A negative start index is treated by
          // indexOf as 0.
          int blankPosition = textToPrint.indexOf(' ', charactersForLine - 20);
          if (blankPosition == -1) {
            // No blank to break the line at: draw the rest as the last line
            drawText(contentStream, font, fontSize, textToPrint + ".", x, y - i * breakLine);
            return;
          }
          linePrint = textToPrint.substring(0, blankPosition).trim();
          textToPrint = textToPrint.substring(blankPosition).trim();
          drawText(contentStream, font, fontSize, linePrint, x, y - i * breakLine);
        } else {
          // If the text runs out before numberOfLines is reached, the method stops here. If the
          // line limit is reached first, the remaining text is silently not drawn.
          drawText(contentStream, font, fontSize, textToPrint + ".", x, y - i * breakLine);
          return;
        }
      }
    }
  }

  public static void writeVersionLabel(PDPageContentStream contentStream, PDFont font, String label,
      int xPosition, int yPosition) throws IOException {

    // The grey label colour is applied only around the label and then reset to black.
    contentStream.setNonStrokingColor(Color.decode(LABELS_COLOR));
    drawText(contentStream, font, 9, label, xPosition, yPosition);
    contentStream.setNonStrokingColor(Color.BLACK);
  }

  public static void writeProjectVersionInfo(final SonarQubeProject project, final Fonts fonts,
      String label, final PDPageContentStream contentStream, int x, int y,
      boolean appendLastAnalysisTimestamp) throws IOException {
    // The label sits 14 units above the version value.
    writeVersionLabel(contentStream, fonts.getBoldFont(), label, x, y + 14);
    String dateAnalyzed = ParamUtils.getProjectVersion(project, appendLastAnalysisTimestamp);
    drawText(contentStream, fonts.getRegularFont(), 10, dateAnalyzed, x, y);
  }

  /**
   * Draw text in PDF Content at X center.
   * 
   * @param contentStream PDF content stream to draw
   * @param font PDF font to display text
   * @param fontSize font size of text
   * @param text text to write
   * @param x x center position from left to right
   * @param y y base position from bottom to top
   */
  public static void drawCenterText(PDPageContentStream contentStream, PDFont font, int fontSize,
      String text, int x, int y) {
    if (text != null) {
      try {
        // PDFont widths and bounding boxes are in 1/1000 of text space, so they are scaled by the
        // font size. For example, a width of 500 at 10pt is 5 units.
        float textWidth = (font.getStringWidth(text) / 1000) * fontSize;
        float textHeight = (font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000)
            * fontSize;
        float xPosition = x - (textWidth / 2);
        // y is lowered by the full bounding-box height, so callers pass a y that is one line above
        // the intended baseline.
        float yPosition = y - textHeight;
        contentStream.beginText();
        contentStream.setFont(font, fontSize);
        contentStream.newLineAtOffset(xPosition, yPosition);
        contentStream.showText(text);
      } catch (IOException ioex) {
        LOGGER.error("Unable to draw text in pdf: {}", text);
        LOGGER.error("Exception: {}", ioex.getMessage(), ioex);
      } finally {
        try {
          contentStream.endText();
        } catch (IOException ioex) {
          LOGGER.error("Unable to end text in content stream! PDF generation may be wrong!", ioex);
        }
      }
    }
  }

  /**
   * Draw text in PDF Content aligned to the right of X.
   * 
   * @param contentStream PDF content stream to draw
   * @param font PDF font to display text
   * @param fontSize font size of text
   * @param text text to write
   * @param x now it is like X "right" position (from left-to right)
   * @param y y position from bottom to top
   */
  public static void drawRightAlignedText(PDPageContentStream contentStream, PDFont font,
      int fontSize, String text, int x, int y) {
    if (text != null) {
      try {
        float textWidth = (font.getStringWidth(text) / 1000) * fontSize;
        float textHeight = (font.getFontDescriptor().getFontBoundingBox().getHeight() / 1000)
            * fontSize;
        // The whole width is subtracted, so the text ends exactly at x.
        float xPosition = x - textWidth;
        float yPosition = y - textHeight;
        contentStream.beginText();
        contentStream.setFont(font, fontSize);
        contentStream.newLineAtOffset(xPosition, yPosition);
        contentStream.showText(text);
      } catch (IOException ioex) {
        LOGGER.error("Unable to draw text in pdf: {}", text);
        LOGGER.error("Exception: {}", ioex.getMessage(), ioex);
      } finally {
        try {
          contentStream.endText();
        } catch (IOException ioex) {
          LOGGER.error("Unable to end text in content stream! PDF generation may be wrong!", ioex);
        }
      }
    }
  }

  /**
   * Draw a colored square according to the severity of its content
   *
   *
   * @param contentStream PDF content stream to draw
   * @param x x position from left to right
   * @param y y base position from bottom to top
   * @param width width in pixels
   * @param severity severity string representation of rate
   * @throws IOException if any error
   */
  public static void drawSeverityRectangle(PDPageContentStream contentStream, int x, int y,
      int width, String severity) throws IOException {
    // severity must not be null, since switching on a null String throws. An unknown severity
    // keeps the current fill colour.
    switch (severity) {
      case "INFO":
        contentStream.setNonStrokingColor(74f / 256f, 166f / 256f, 48f / 256f);
        break;
      case "MINOR":
        contentStream.setNonStrokingColor(183f / 256f, 210f / 256f, 70f / 256f);
        break;
      case "MAJOR":
        contentStream.setNonStrokingColor(228f / 256f, 190f / 256f, 66f / 256f);
        break;
      case "CRITICAL":
        contentStream.setNonStrokingColor(224f / 256f, 130f / 256f, 58f / 256f);
        break;
      case "BLOCKER":
        contentStream.setNonStrokingColor(220f / 256f, 48f / 256f, 43f / 256f);
        break;
      default:
        break;
    }

    // A square is drawn, with width used for both sides.
    contentStream.addRect(x, y, width, width);
    contentStream.fill();
    contentStream.setNonStrokingColor(Color.BLACK);
  }
}
