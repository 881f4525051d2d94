/*
 * Wraps the profile list of a quality profile search; the nested Profile carries only a key, and
 * nothing in the class sets either field.
 */
package es.lornelio.api;

import java.util.List;

/**
 * The response of api/qualityprofiles/search.
 */
public class SearchQualityProfileResponse {

    private List<Profile> profiles;

    public List<Profile> getProfiles() {
        return profiles;
    }

    /**
     * A quality profile.
     */
    public static class Profile {

        private String key;

        public String getKey() {
            return key;
        }
    }
}
