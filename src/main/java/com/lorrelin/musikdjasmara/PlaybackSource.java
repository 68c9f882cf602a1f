package com.lorrelin.musikdjasmara;

/**
 * Where tracks are played from: streamed from their URL, or from the download cache.
 */
enum PlaybackSource { STREAM, CACHE }
