package com.fendenia.util;

/**
 * Keeps at most maxSize entries; adding one more drops the least recently used. Android's LruCache
 * does the work, each entry counting as one.
 */
public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}
