/*
 * One page of metric search results: its metrics, the page size and the overall total.
 */
package es.lornelio.api;

import java.util.List;

/**
 * A page of api/metrics/search.
 */
public class MetricResponse {

    private int total;
    private int ps;
    private List<Metric> metrics;

    public int getTotal() {
        return total;
    }

    public int getPs() {
        return ps;
    }

    public List<Metric> getMetrics() {
        return metrics;
    }
}
