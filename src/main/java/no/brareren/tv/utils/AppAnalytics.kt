/*
 * Turns app events into analytics entries and ships them off the caller's thread. writeEntry
 * builds an AppEventEntry from the event plus device, build, locale, current content and country
 * details, then sends it into a bounded channel. One coroutine, started when the object is first
 * used, reads that channel in order, turns each entry into JSON and hands it to ElasticHelper. The
 * channel is the only state the two sides share.
 */
package no.brareren.tv.utils

import android.os.Build
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import no.brareren.tv.BuildConfig
import no.brareren.tv.TvApp
import no.brareren.tv.elastic.AppEventEntry
import no.brareren.tv.elastic.ElasticHelper
import no.brareren.tv.network.GsonDateAdapter
import timber.log.Timber
import java.util.Date
import java.util.Locale

object AppAnalytics {
    /**
     * Holds up to 10 pending entries; once it is full, send suspends, so runBlocking in writeEntry
     * stalls the calling thread until the consumer takes one.
     */
    internal val mainQueue = Channel<AppEventEntry>(10)

    /**
     * Read once when the object initializes; a null instance ID becomes an empty string in every
     * entry.
     */
    private val deviceId = DeviceUtils.getInstanceId() ?: ""

    /**
     * Field names become snake case in the JSON, so refNum is written as ref_num.
     */
    private val gson: Gson = GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(Date::class.java, GsonDateAdapter())
            .create()

    private val elasticManager = ElasticHelper(TvApp.appContext, "events")

    init {
        // Drains the queue in the background and writes each entry as an Elastic document
        GlobalScope.launch(Dispatchers.IO) {
            for (entry in mainQueue) {
                try {
                    elasticManager.writeElasticDoc(gson.toJson(entry))
                } catch (e: Exception) {
                    Timber.e(e, "Can't handle log queue")
                }
            }
        }
    }

    fun writeEntry(refNum: String?, event: Event, info: String?) {
        runBlocking {
            mainQueue.send(prepareEventEntry(refNum, event, info))
        }
    }

    fun writeEntry(refNum: String?, event: Event) {
        runBlocking {
            mainQueue.send(prepareEventEntry(refNum, event, null))
        }
    }

    /**
     * Stamps the entry with the time, content and country current at the moment of the call, not
     * when the consumer later writes it.
     */
    internal fun prepareEventEntry(refNum: String?, event: Event, info: String?): AppEventEntry {
        Timber.v("prepareEventEntry refNum: $refNum, event: $event, info: $info")
        val tvShowId = TvApp.currentContent?.entityId?.toString()
        val country = TvApp.appContext.currentCountry
        return AppEventEntry(
                deviceId = deviceId,
            deviceModel = Build.MODEL,
            osVersion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")",
            appVersion = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            osLanguage = Locale.getDefault().toString(),
            uuid = "",
            refNum = refNum,
            event = event,
            entityId = tvShowId,
            info = info,
            flavor = "prod",
            server = "brareren.events",
            createdAt = Date(),
            country = country
        )
    }

    enum class Event {
        START_APP, INQUIRE_REF_NUMBER, WRONG_REF_NUMBER,
        COUNTDOWN_SCREEN, VOD_LIST_SCREEN, BUNDLE_SCREEN,
        VOD_PLAY, VOD_PAUSE, VOD_STOP, VOD_IDLE,
        STREAM_PLAY, STREAM_PAUSE, STREAM_STOP, STREAM_IDLE,
        ALERT, WARNING, SHOW_CHAT, HIDE_CHAT,
        NA
    }
}
