package no.brareren.tv.elastic

import java.util.concurrent.TimeUnit

/**
 * Files rotate after one minute or 50 lines, and uploads run every minute.
 */
internal val MAX_LIFE_TIME = TimeUnit.MINUTES.toMillis(1)
internal const val MAX_LINES = 50
internal const val MAX_FILES = 100
internal const val UPLOADING_LOG_INTERVAL = 1L
