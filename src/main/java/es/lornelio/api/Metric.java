package es.lornelio.api;

/**
 * A metric of api/metrics/search.
 */
public class Metric {

    /**
     * No setter, so this field can only be filled by reflection, such as a JSON mapper.
     */
    private String key;

    public String getKey() {
        return key;
    }
}
