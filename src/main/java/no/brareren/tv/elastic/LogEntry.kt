/*
 * Holds one log record: device, OS and app details, level, tag, content identifiers, message,
 * error text and creation time.
 */
package no.brareren.tv.elastic

import java.util.Date

data class LogEntry(
    val deviceId: String?,
    val deviceModel: String?,
    val osVersion: String?,
    val appVersion: String?,
    val logLevel: String?,
    val tag: String?,
    val refNumber: String?,
    val entityId: String?,
    val message: String?,
    val error: String?,
    val flavor: String?,
    val server: String?,
    val createdAt: Date
)
