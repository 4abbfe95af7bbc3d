/*
 * Plain data record for one app analytics event: device, OS, app and language details,
 * identifiers, the event with its entity and info, flavor, server, country, and a required
 * creation time.
 */
package no.brareren.tv.elastic

import no.brareren.tv.utils.AppAnalytics
import java.util.Date

data class AppEventEntry(
    val deviceId: String?,
    val deviceModel: String?,
    val osVersion: String?,
    val appVersion: String?,
    val osLanguage: String?,
    val uuid: String?,
    val refNum: String?,
    val event: AppAnalytics.Event?,
    val entityId: String?,
    val info: String?,
    val flavor: String?,
    val server: String?,
    val createdAt: Date,
    val country: String?
) {

}
