/*
 * Configures Glide's caches: a 10 MB disk cache in an external cache folder named "cache", and an
 * LRU memory cache sized from the heap limit.
 */
package com.zendaza.argo.Others;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.ExternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.GlideModule;

public class ArgoGlideModule implements GlideModule {

    private final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

    /**
     * One eighth of maxMemory, which is the heap limit divided by 1024; a 256 MB limit gives
     * 262144, and so 32768.
     */
    private final int cacheSize = maxMemory / 8;

    private final int DISK_CACHE_SIZE = 1024 * 1024 * 10;

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 10MB Disk Cache
        builder.setDiskCache(new ExternalCacheDiskCacheFactory(context, "cache", DISK_CACHE_SIZE));


        // Memory Cache
        builder.setMemoryCache(new LruResourceCache(cacheSize));
    }

    @Override
    public void registerComponents(Context context, Glide glide) {

    }
}
