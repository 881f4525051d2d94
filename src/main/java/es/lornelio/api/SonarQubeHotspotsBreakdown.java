/*
 * Holds hotspot results in several shapes: count maps by category and by priority, flat hotspot
 * lists, and maps of hotspot lists. Nothing in the class derives one shape from another or checks
 * that they agree. Each field holds only what its setter last received, and every field starts
 * null.
 */
package es.lornelio.api;

import java.util.List;
import java.util.Map;

/**
 * Security hotspots counted and grouped by security category and by priority.
 */
public class SonarQubeHotspotsBreakdown {

    /**
     * Counts keyed by string. A missing key reads as null from the map, not 0, so callers summing
     * counts should use getOrDefault.
     */
    private Map<String, Long> categories;
    private Map<String, Long> priorities;
    /**
     * A single list and a map of lists of the same hotspot type; the class does not require either
     * to be set before the other.
     */
    private List<SonarQubeHotspotsPerCategory> sonarQubeHotspotsPerCategoriesByPriority;
    private Map<String, List<SonarQubeHotspotsPerCategory>> sonarQubeHotspotsPerCategoriesByPriorityMap;
    /**
     * Three lists, one per priority level in their names. They are independent of the combined
     * list above, so setting one does not update the others.
     */
    private List<SonarQubeHotspotsPerCategory> highHotspotsPerCategoryList;
    private List<SonarQubeHotspotsPerCategory> mediumHotspotsPerCategoryList;
    private List<SonarQubeHotspotsPerCategory> lowHotspotsPerCategoryList;
    /**
     * Per-priority maps from a string key to hotspot lists, again filled only by their setters.
     */
    private Map<String, List<SonarQubeHotspotsPerCategory>> highSecurityHotspotPerCategory;
    private Map<String, List<SonarQubeHotspotsPerCategory>> mediumSecurityHotspotPerCategory;
    private Map<String, List<SonarQubeHotspotsPerCategory>> lowSecurityHotspotPerCategory;

    /**
     * Getters hand back the stored reference itself, so edits made through it change the
     * breakdown.
     */
    public Map<String, Long> getCategories() {
        return categories;
    }

    /**
     * Setters keep the argument as it is, null included, so a later change to the passed map shows
     * here.
     */
    public void setCategories(final Map<String, Long> categories) {
        this.categories = categories;
    }

    public Map<String, Long> getPriorities() {
        return priorities;
    }

    public void setPriorities(final Map<String, Long> priorities) {
        this.priorities = priorities;
    }

    public List<SonarQubeHotspotsPerCategory> getSonarQubeHotspotsPerCategoriesByPriority() {
        return sonarQubeHotspotsPerCategoriesByPriority;
    }

    public void setSonarQubeHotspotsPerCategoriesByPriority(final List<SonarQubeHotspotsPerCategory> sonarQubeHotspotsPerCategoriesByPriority) {
        this.sonarQubeHotspotsPerCategoriesByPriority = sonarQubeHotspotsPerCategoriesByPriority;
    }

    public Map<String, List<SonarQubeHotspotsPerCategory>> getSonarQubeHotspotsPerCategoriesByPriorityMap() {
        return sonarQubeHotspotsPerCategoriesByPriorityMap;
    }

    public void setSonarQubeHotspotsPerCategoriesByPriorityMap(final Map<String, List<SonarQubeHotspotsPerCategory>> sonarQubeHotspotsPerCategoriesByPriorityMap) {
        this.sonarQubeHotspotsPerCategoriesByPriorityMap = sonarQubeHotspotsPerCategoriesByPriorityMap;
    }

    public List<SonarQubeHotspotsPerCategory> getHighHotspotsPerCategoryList() {
        return highHotspotsPerCategoryList;
    }

    public void setHighHotspotsPerCategoryList(final List<SonarQubeHotspotsPerCategory> highHotspotsPerCategoryList) {
        this.highHotspotsPerCategoryList = highHotspotsPerCategoryList;
    }

    public List<SonarQubeHotspotsPerCategory> getMediumHotspotsPerCategoryList() {
        return mediumHotspotsPerCategoryList;
    }

    public void setMediumHotspotsPerCategoryList(final List<SonarQubeHotspotsPerCategory> mediumHotspotsPerCategoryList) {
        this.mediumHotspotsPerCategoryList = mediumHotspotsPerCategoryList;
    }

    public List<SonarQubeHotspotsPerCategory> getLowHotspotsPerCategoryList() {
        return lowHotspotsPerCategoryList;
    }

    public void setLowHotspotsPerCategoryList(final List<SonarQubeHotspotsPerCategory> lowHotspotsPerCategoryList) {
        this.lowHotspotsPerCategoryList = lowHotspotsPerCategoryList;
    }

    public Map<String, List<SonarQubeHotspotsPerCategory>> getHighSecurityHotspotPerCategory() {
        return highSecurityHotspotPerCategory;
    }

    public void setHighSecurityHotspotPerCategory(final Map<String, List<SonarQubeHotspotsPerCategory>> highSecurityHotspotPerCategory) {
        this.highSecurityHotspotPerCategory = highSecurityHotspotPerCategory;
    }

    public Map<String, List<SonarQubeHotspotsPerCategory>> getMediumSecurityHotspotPerCategory() {
        return mediumSecurityHotspotPerCategory;
    }

    public void setMediumSecurityHotspotPerCategory(final Map<String, List<SonarQubeHotspotsPerCategory>> mediumSecurityHotspotPerCategory) {
        this.mediumSecurityHotspotPerCategory = mediumSecurityHotspotPerCategory;
    }

    public Map<String, List<SonarQubeHotspotsPerCategory>> getLowSecurityHotspotPerCategory() {
        return lowSecurityHotspotPerCategory;
    }

    /**
     * This setter, like the others, replaces the reference and does not merge into the previous
     * map.
     */
    public void setLowSecurityHotspotPerCategory(final Map<String, List<SonarQubeHotspotsPerCategory>> lowSecurityHotspotPerCategory) {
        this.lowSecurityHotspotPerCategory = lowSecurityHotspotPerCategory;
    }
}
