package com.zalrolin.sonar.plugins.report.util;

import es.lornelio.utils.FormatUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/** Draws the history charts of the activity page. */
public final class ChartUtils {

  /**
   * Each fill colour is its line colour at alpha 60 of 255, about 24% opacity, so overlapping
   * areas stay visible.
   */
  public static final Color LINE_COLOR_BLUE = new Color(36, 126, 183);
  public static final Color FILL_COLOR_BLUE = new Color(36, 126, 183, 60);
  public static final Color LINE_COLOR_RED = new Color(212, 51, 63);
  public static final Color FILL_COLOR_RED = new Color(212, 51, 63, 60);
  public static final Color LINE_COLOR_GREEN = new Color(0, 170, 0);
  public static final Color FILL_COLOR_GREEN = new Color(0, 170, 0, 60);

  private ChartUtils() {}

  /**
   * Draws the series as filled areas over a date axis.
   *
   * @param width image width in pixels
   * @param height image height in pixels
   * @param series the series, drawn in this order
   * @param regularFont font of the axes
   * @param boldFont font of the title
   * @param title chart title
   * @param locale locale of the dates and numbers on the axes
   * @return the chart image
   */
  public static BufferedImage createAreaChart(
      int width,
      int height,
      List<ChartSeries> series,
      Font regularFont,
      Font boldFont,
      String title,
      Locale locale) {
    TimeSeriesCollection dataset = new TimeSeriesCollection();
    // AREA draws only the filled shapes; setOutline adds a 4-pixel line over each one in the
    // series' line colour.
    XYAreaRenderer renderer = new XYAreaRenderer(XYAreaRenderer.AREA);
    renderer.setOutline(true);
    renderer.setDefaultOutlineStroke(new BasicStroke(4f));
    // The renderer addresses series by index, so the paints must be set with the same index as the
    // order of addSeries.
    for (int i = 0; i < series.size(); i++) {
      ChartSeries chartSeries = series.get(i);
      TimeSeries timeSeries = new TimeSeries(chartSeries.getName());
      // Only the first min(dates, values) points are plotted; addOrUpdate overwrites a point whose
      // date repeats to the millisecond, so the later value wins.
      for (int j = 0; j < chartSeries.getDates().size() && j < chartSeries.getValues().size(); j++) {
        timeSeries.addOrUpdate(
            new Millisecond(chartSeries.getDates().get(j)), chartSeries.getValues().get(j));
      }
      dataset.addSeries(timeSeries);
      renderer.setSeriesPaint(i, chartSeries.getFillColor());
      renderer.setSeriesOutlinePaint(i, chartSeries.getLineColor());
    }

    // No axis labels, no legend, no tooltips and no URLs.
    JFreeChart chart =
        ChartFactory.createTimeSeriesChart(title, null, null, dataset, false, false, false);
    // Font sizes follow the image height: a 280-pixel chart gets a 20 pt title and axis labels of
    // about 12.7 pt.
    chart.getTitle().setFont(boldFont.deriveFont(Font.BOLD, height / 14f));
    chart.setBackgroundPaint(Color.WHITE);
    XYPlot plot = chart.getXYPlot();
    plot.setRenderer(renderer);
    plot.setBackgroundPaint(Color.WHITE);
    plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
    plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
    Font axisFont = regularFont.deriveFont(Font.PLAIN, height / 22f);
    // These casts hold because createTimeSeriesChart builds a DateAxis and a NumberAxis.
    DateAxis dateAxis = (DateAxis) plot.getDomainAxis();
    // Day, abbreviated month name in the given locale, and a two-digit year.
    dateAxis.setDateFormatOverride(new SimpleDateFormat("d MMM yy", locale));
    dateAxis.setTickLabelFont(axisFont);
    NumberAxis numberAxis = (NumberAxis) plot.getRangeAxis();
    // Zero is always on the value axis, so a small change on a large count is not magnified.
    numberAxis.setAutoRangeIncludesZero(true);
    numberAxis.setNumberFormatOverride(FormatUtils.getNumber(locale));
    numberAxis.setTickLabelFont(axisFont);
    return chart.createBufferedImage(width, height);
  }
}
