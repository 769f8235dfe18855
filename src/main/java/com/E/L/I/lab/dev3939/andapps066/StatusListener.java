package com.E.L.I.lab.dev3939.andapps066;

/**
 * Told by an AudioCacheMap about every state change of one of its entries.
 */
public interface StatusListener {
    /**
     * Called once for each state change, with the key of the entry that changed.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
