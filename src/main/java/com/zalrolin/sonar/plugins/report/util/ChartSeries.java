/*
 * Holds one named line of a history chart as two lists paired by index, dates and values, plus
 * outline and fill colours. ChartUtils.createAreaChart reads pairs only up to the shorter list.
 */
package com.zalrolin.sonar.plugins.report.util;

import java.awt.Color;
import java.util.Date;
import java.util.List;

/** One series of a history chart: a value at each date, with its line and fill colours. */
public class ChartSeries {

  private final String name;
  private final List<Date> dates;
  private final List<Number> values;
  /**
   * The colours are the only fields with setters; name and the list references are fixed at
   * construction.
   */
  private Color lineColor;
  private Color fillColor;

  public ChartSeries(
      String name, List<Date> dates, List<Number> values, Color lineColor, Color fillColor) {
    this.name = name;
    this.dates = dates;
    this.values = values;
    this.lineColor = lineColor;
    this.fillColor = fillColor;
  }

  public String getName() {
    return name;
  }

  public List<Date> getDates() {
    return dates;
  }

  public List<Number> getValues() {
    return values;
  }

  public Color getLineColor() {
    return lineColor;
  }

  public void setLineColor(Color lineColor) {
    this.lineColor = lineColor;
  }

  public Color getFillColor() {
    return fillColor;
  }

  public void setFillColor(Color fillColor) {
    this.fillColor = fillColor;
  }
}
