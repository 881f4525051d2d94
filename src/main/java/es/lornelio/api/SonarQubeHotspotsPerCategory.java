/*
 * Mutable record of one hotspot, with twelve independent fields that all start null and take
 * whatever their setters receive.
 */
package es.lornelio.api;

/**
 * One security hotspot with its security category and priority.
 */
public class SonarQubeHotspotsPerCategory {

    private String project;
    private String component;
    private String key;
    private String status;
    private String message;
    /**
     * Boxed Integer, so a hotspot without a line can stay null; unboxing that null into an int
     * throws NullPointerException.
     */
    private Integer codeLine;
    /**
     * Two forms of the category are stored side by side. Setting categoryKey does not update
     * category, so a caller wanting the display name from
     * SonarQubeHotspotCategory.getHotspotCategory must set both.
     */
    private String categoryKey;
    private String category;
    private String priority;
    private String type;
    private String resolution;
    /**
     * Kept as plain text; nothing here checks or builds it.
     */
    private String lineUrl;

    public String getProject() {
        return project;
    }

    public void setProject(final String project) {
        this.project = project;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(final String component) {
        this.component = component;
    }

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public Integer getCodeLine() {
        return codeLine;
    }

    /**
     * Accepts null or any int, negative values included, without a check.
     */
    public void setCodeLine(final Integer codeLine) {
        this.codeLine = codeLine;
    }

    public String getCategoryKey() {
        return categoryKey;
    }

    public void setCategoryKey(final String categoryKey) {
        // Only stores the key; no lookup happens here.
        this.categoryKey = categoryKey;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(final String category) {
        this.category = category;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(final String priority) {
        this.priority = priority;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getResolution() {
        return resolution;
    }

    public void setResolution(final String resolution) {
        this.resolution = resolution;
    }

    public String getLineUrl() {
        return lineUrl;
    }

    public void setLineUrl(final String lineUrl) {
        this.lineUrl = lineUrl;
    }
}
