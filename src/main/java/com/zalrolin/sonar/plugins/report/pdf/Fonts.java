package com.zalrolin.sonar.plugins.report.pdf;

import com.zalrolin.sonar.plugins.report.util.PdfUtils;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

/**
 * The fonts of a report: PDF fonts for the pages and AWT fonts for the charts.
 */
public class Fonts {

  /**
   * Classpath resources; each file feeds both the PDF and, for regular and bold, the AWT version
   * of a font.
   */
  private static final String REGULAR = "/static/fonts/DejaVuSans.ttf";
  private static final String BOLD = "/static/fonts/DejaVuSans-Bold.ttf";
  private static final String LIGHT = "/static/fonts/DejaVuSans-ExtraLight.ttf";

  private final PDFont regularFont;
  private final PDFont boldFont;
  private final PDFont lightFont;
  private final Font awtRegularFont;
  private final Font awtBoldFont;

  /**
   * Loads the report's TrueType fonts into the document.
   *
   * @param document the PDF document the fonts are embedded in
   * @throws IOException if a font cannot be read
   * @throws FontFormatException if a font is not TrueType
   */
  public Fonts(PDDocument document) throws IOException, FontFormatException {
    // These PDF fonts are loaded into the given document and belong to it.
    regularFont = PdfUtils.getFont(document, REGULAR);
    boldFont = PdfUtils.getFont(document, BOLD);
    lightFont = PdfUtils.getFont(document, LIGHT);
    // The chart fonts are read again from the same files; there is no light AWT font.
    awtRegularFont = createAwtFont(REGULAR);
    awtBoldFont = createAwtFont(BOLD);
  }

  /**
   * The standard PDF fonts, for when the TrueType fonts cannot be loaded.
   */
  public Fonts() {
    // Standard Helvetica has no light weight, so the regular face stands in for it. The AWT fonts
    // are the logical sans-serif family at 12 pt; ChartUtils derives its own sizes from them.
    regularFont = PDType1Font.HELVETICA;
    boldFont = PDType1Font.HELVETICA_BOLD;
    lightFont = PDType1Font.HELVETICA;
    awtRegularFont = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
    awtBoldFont = new Font(Font.SANS_SERIF, Font.BOLD, 12);
  }

  /**
   * Font.createFont does not close the stream, hence the try-with-resources.
   */
  private static Font createAwtFont(String path) throws IOException, FontFormatException {
    try (InputStream stream = Fonts.class.getResourceAsStream(path)) {
      return Font.createFont(Font.TRUETYPE_FONT, stream);
    }
  }

  public PDFont getRegularFont() {
    return regularFont;
  }

  public PDFont getBoldFont() {
    return boldFont;
  }

  public PDFont getLightFont() {
    return lightFont;
  }

  public Font getAwtRegularFont() {
    return awtRegularFont;
  }

  public Font getAwtBoldFont() {
    return awtBoldFont;
  }
}
