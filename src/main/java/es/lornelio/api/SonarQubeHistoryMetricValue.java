package es.lornelio.api;

/**
 * One point of a metric's history: the analysis date and the value then.
 */
public class SonarQubeHistoryMetricValue {

    /**
     * Date and value both stay strings as received; parsing them is left to callers.
     */
    private String date;
    private String value;

    public String getDate() {
        return date;
    }

    public void setDate(final String date) {
        this.date = date;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
