package es.lornelio.cache;

/**
 * Holds the one cache that the managers share.
 */
public final class CacheManager {

    /**
     * Created once, when the class loads, so every caller gets the same cache.
     */
    private static final Cache CACHE = new Cache();

    private CacheManager() {
    }

    public static Cache getCacheInstance() {
        return CACHE;
    }
}
