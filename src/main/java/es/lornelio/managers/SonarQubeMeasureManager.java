package es.lornelio.managers;

import es.lornelio.api.SonarQubeHistoryMeasures;
import es.lornelio.api.SonarQubeHistoryMetricValue;
import es.lornelio.exceptions.ExceptionUtils;
import es.lornelio.exceptions.SonarQubeException;
import es.lornelio.utils.FormatUtils;
import es.lornelio.utils.ParamsUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonarqube.ws.Common;
import org.sonarqube.ws.Measures;
import org.sonarqube.ws.client.HttpException;
import org.sonarqube.ws.client.WsClient;
import org.sonarqube.ws.client.measures.ComponentRequest;
import org.sonarqube.ws.client.measures.SearchHistoryRequest;

/**
 * The type Sonar qube measure manager: current measures of a project, formatted for a locale, and
 * their history.
 */
public class SonarQubeMeasureManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(SonarQubeMeasureManager.class);

    /** New-code values are kept under the metric key with this suffix. */
    private static final String PERIOD_SUFFIX = "-period1";

    /** The project size under this key: XS, S, M, L or XL from its lines of code. */
    private static final String SIZE_RATING = "size_rating";

    /**
     * The page size of the single history request, given as text because the request takes a
     * string.
     */
    private static final String HISTORY_PAGE_SIZE = "1000";

    private final WsClient wsClient;
    private final Locale userLocale;

    /**
     * Instantiates a new Sonar qube measure manager.
     *
     * @param wsClient   the ws client
     * @param userLocale the locale that numbers are formatted for
     */
    public SonarQubeMeasureManager(final WsClient wsClient, final Locale userLocale) {
        this.wsClient = wsClient;
        this.userLocale = userLocale;
    }

    /**
     * Gets the measures of a project branch: ratings as letters A to E, numbers formatted for the
     * locale, new-code values under "metric-period1", and the project size under "size_rating".
     *
     * @param projectKey the project key
     * @param branch     the branch, or empty for the main branch
     * @param metricKeys the metric keys
     * @return the values by metric key; a metric without a value is left out
     * @throws SonarQubeException the sonar qube exception
     */
    public Map<String, String> getMeasuresMap(final String projectKey, final String branch, final List<String> metricKeys)
            throws SonarQubeException {
        try {
            LOGGER.debug("Getting measures of project {} and branch {}", projectKey, branch);
            final ComponentRequest request = new ComponentRequest();
            request.setComponent(projectKey);
            request.setMetricKeys(metricKeys);
            // Also asks for the metric definitions, so each value can be formatted by its type,
            // and for the period, which carries the new-code values.
            request.setAdditionalFields(Arrays.asList("metrics", "period"));
            if (ParamsUtils.hasValue(branch)) {
                request.setBranch(branch);
            }
            final Measures.ComponentWsResponse response = wsClient.measures().component(request);

            final Map<String, String> metricTypes = new HashMap<>();
            for (final Common.Metric metric : response.getMetrics().getMetricsList()) {
                metricTypes.put(metric.getKey(), metric.getType());
            }

            final Map<String, String> measures = new HashMap<>();
            for (final Measures.Measure measure : response.getComponent().getMeasuresList()) {
                // A metric that the response gives no definition for gets an empty type, so its
                // value is returned as received.
                final String type = metricTypes.getOrDefault(measure.getMetric(), "");
                if (measure.hasValue()) {
                    measures.put(measure.getMetric(), formatValue(type, measure.getValue()));
                }
                // New-code values go under the suffixed key; for example, coverage becomes
                // coverage-period1.
                if (measure.hasPeriod() && measure.getPeriod().hasValue()) {
                    measures.put(measure.getMetric() + PERIOD_SUFFIX, formatValue(type, measure.getPeriod().getValue()));
                }
                // Derived from the raw lines-of-code value, not the formatted one, which may hold
                // locale grouping separators.
                if ("ncloc".equals(measure.getMetric()) && measure.hasValue()) {
                    measures.put(SIZE_RATING, getSizeRating(Double.parseDouble(measure.getValue())));
                }
            }
            return measures;
        } catch (final HttpException e) {
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (final Exception e) {
            throw new SonarQubeException(String.format("Error getting measures of project (%s): %s", projectKey, e.getMessage()), e);
        }
    }

    /**
     * Gets the history of metrics of a project branch, in the order of the analyses.
     *
     * @param projectKey the project key
     * @param branch     the branch, or empty for the main branch
     * @param metricKeys the metric keys
     * @param from       the first date (yyyy-MM-dd) to read, or empty for the whole history
     * @return the values by metric key, as the server gives them
     * @throws SonarQubeException the sonar qube exception
     */
    public SonarQubeHistoryMeasures getHistoryMeasures(final String projectKey, final String branch,
                                                       final List<String> metricKeys, final String from)
            throws SonarQubeException {
        try {
            final SearchHistoryRequest request = new SearchHistoryRequest();
            request.setComponent(projectKey);
            request.setMetrics(metricKeys);
            request.setPs(HISTORY_PAGE_SIZE);
            if (ParamsUtils.hasValue(branch)) {
                request.setBranch(branch);
            }
            if (ParamsUtils.hasValue(from)) {
                request.setFrom(from);
            }
            final Map<String, List<SonarQubeHistoryMetricValue>> values = new HashMap<>();
            // Each metric keeps its values in the order the server lists them. If a metric appears
            // twice in the response, the later list replaces the earlier one.
            for (final Measures.SearchHistoryResponse.HistoryMeasure measure :
                    wsClient.measures().searchHistory(request).getMeasuresList()) {
                final List<SonarQubeHistoryMetricValue> metricValues = new ArrayList<>();
                for (final Measures.SearchHistoryResponse.HistoryValue value : measure.getHistoryList()) {
                    final SonarQubeHistoryMetricValue metricValue = new SonarQubeHistoryMetricValue();
                    metricValue.setDate(value.getDate());
                    // Copied as text, without the locale formatting that getMeasuresMap applies.
                    metricValue.setValue(value.getValue());
                    metricValues.add(metricValue);
                }
                values.put(measure.getMetric(), metricValues);
            }
            final SonarQubeHistoryMeasures historyMeasures = new SonarQubeHistoryMeasures();
            historyMeasures.setHistoryMetricMapValues(values);
            return historyMeasures;
        } catch (final HttpException e) {
            throw ExceptionUtils.getSonarQubeException(e);
        } catch (final Exception e) {
            throw new SonarQubeException(String.format("Error getting history of project (%s): %s", projectKey, e.getMessage()), e);
        }
    }

    /**
     * Formats one value by its metric type. An unknown or empty type returns the value unchanged.
     */
    private String formatValue(final String metricType, final String value) {
        switch (metricType) {
            case "RATING":
                // Ratings 1 to 5 become A to E; for example, 3.0 gives 'A' + 3 - 1 = 'C'. The cast
                // drops any fraction, so 2.7 gives B.
                return String.valueOf((char) ('A' + (int) Double.parseDouble(value) - 1));
            case "INT":
            case "WORK_DUR":
                // Work durations are formatted as plain numbers, with no unit added.
                return FormatUtils.getNumber(userLocale).format(Double.parseDouble(value));
            case "FLOAT":
            case "PERCENT":
                final NumberFormat format = FormatUtils.getNumber(userLocale);
                // Fixed at one decimal place, so 80 shows as 80.0.
                format.setMinimumFractionDigits(1);
                format.setMaximumFractionDigits(1);
                return format.format(Double.parseDouble(value));
            // Other metric types are returned exactly as the server sent them.
            default:
                return value;
        }
    }

    /**
     * Each bound excludes its limit: 999 lines is XS, 1,000 is S, 499,999 is L and 500,000 is XL.
     */
    private static String getSizeRating(final double linesOfCode) {
        if (linesOfCode < 1_000) {
            return "XS";
        } else if (linesOfCode < 10_000) {
            return "S";
        } else if (linesOfCode < 100_000) {
            return "M";
        } else if (linesOfCode < 500_000) {
            return "L";
        }
        return "XL";
    }
}
