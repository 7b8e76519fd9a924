/*
 * Keeps one process-wide Media3 disk cache and builds data source factories that read media
 * through it. getCache creates the cache on first use and returns that same instance afterwards.
 * buildCacheDataSourceFactory always goes through getCache, so every player shares one cache
 * folder.
 */
package com.evdatec.signage.utils

import android.content.Context

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache

import java.io.File

/**
 * Singleton to manage the global ExoPlayer video cache.
 * Ensures that the cache is only initialized once.
 */
@OptIn(UnstableApi::class)
object CacheManager {
    /**
     * Least-recently-used entries are evicted once the cache grows past 100 × 1024 × 1024 =
     * 104,857,600 bytes.
     */
    private const val CACHE_SIZE = 100L * 1024 * 1024 // 100 MB
    private var simpleCache: SimpleCache? = null

    /**
     * Returns the global SimpleCache instance.
     * Initializes it if it doesn't exist yet.
     */
    fun getCache(context: Context): SimpleCache {
        // Media3 lets only one SimpleCache use a folder at a time, so the instance is built once
        // and then reused.
        if (simpleCache == null) {
            val cacheDir = File(context.cacheDir, "exoCache")
            val evictor = LeastRecentlyUsedCacheEvictor(CACHE_SIZE)
            val databaseProvider = StandaloneDatabaseProvider(context)

            simpleCache = SimpleCache(
                cacheDir,
                evictor,
                databaseProvider
            )
        }
        return simpleCache!!
    }

    /**
     * Build a CacheDataSourceFactory for ExoPlayer
     */
    fun buildCacheDataSourceFactory(context: Context): DataSource.Factory {
        val cache = getCache(context)
        val defaultSourceFactory = DefaultHttpDataSource.Factory()
        // DefaultDataSource reads local and content URIs itself and hands http and https requests
        // to the HTTP factory.
        val upstream = DefaultDataSource.Factory(context, defaultSourceFactory)

        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }
}
