/*
 * An access-ordered LinkedHashMap capped at maxSize entries, where reads also refresh an entry.
 * When an insertion pushes the size past the cap, the least recently used entry goes to the
 * callback and is then removed.
 */
package com.example.VnProjectDemo;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K, V> extends LinkedHashMap<K, V> {
    private final int maxSize;
    private final CleanupCallback cleanupCallback;

    public LRUCache(int maxSize, CleanupCallback cleanupCallback) {
        super(maxSize + 1, 1.0f, true);
        this.maxSize = maxSize;
        this.cleanupCallback = cleanupCallback;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // With maxSize 2, a third put makes size 3, so the eldest entry goes to cleanup before
        // removal.
        if (size() > maxSize) {
            cleanupCallback.cleanup(eldest);
            return true;
        }
        return false;
    }

    public interface CleanupCallback<K, V> {
        void cleanup(Map.Entry<K, V> eldest);
    }
}
