/*
 * Holds several metrics' history in one map, a list of dated values per metric key; the map is
 * null until set and is stored by reference.
 */
package es.lornelio.api;

import java.util.List;
import java.util.Map;

/**
 * The history of several metrics of a project.
 */
public class SonarQubeHistoryMeasures {

    private Map<String, List<SonarQubeHistoryMetricValue>> historyMetricMapValues;

    public Map<String, List<SonarQubeHistoryMetricValue>> getHistoryMetricMapValues() {
        return historyMetricMapValues;
    }

    public void setHistoryMetricMapValues(final Map<String, List<SonarQubeHistoryMetricValue>> historyMetricMapValues) {
        this.historyMetricMapValues = historyMetricMapValues;
    }
}
