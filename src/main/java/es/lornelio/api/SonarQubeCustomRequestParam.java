/*
 * One key and value pair for a GET request built by the caller; both start null and are stored
 * exactly as given.
 */
package es.lornelio.api;

/**
 * A parameter of a custom GET request.
 */
public class SonarQubeCustomRequestParam {

    private String paramKey;
    private String paramValue;

    public String getParamKey() {
        return paramKey;
    }

    public void setParamKey(final String paramKey) {
        this.paramKey = paramKey;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(final String paramValue) {
        this.paramValue = paramValue;
    }
}
