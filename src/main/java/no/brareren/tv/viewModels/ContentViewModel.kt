/*
 * Fetches reference-number content, access info and VOD-open marks from NetworkApi on IO
 * coroutines and posts each result as a one-shot LiveData event, with failure messages going to
 * the inherited error stream. Content lookup also stores the server's features in TvApp.features
 * before it posts the content. Each call launches its own coroutine and returns at once.
 */
package no.brareren.tv.viewModels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import no.brareren.tv.TvApp
import no.brareren.tv.models.AccessInfo
import no.brareren.tv.models.Content
import no.brareren.tv.models.MediaInfo
import no.brareren.tv.network.NetworkApi
import no.brareren.tv.network.ServerException
import no.brareren.tv.utils.AppAnalytics
import no.brareren.tv.utils.LiveDataEvent
import timber.log.Timber

class ContentViewModel : AppBaseViewModel() {
    private val _contentLiveData = MutableLiveData<LiveDataEvent<Content>>()
    val contentLiveData: LiveData<LiveDataEvent<Content>>
        get() = _contentLiveData

    private val _accessInfoLiveData = MutableLiveData<LiveDataEvent<AccessInfo>>()
    val accessInfoLiveData: LiveData<LiveDataEvent<AccessInfo>>
        get() = _accessInfoLiveData


    fun getContentFromServer(refNumber: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                AppAnalytics.writeEntry(refNumber, AppAnalytics.Event.INQUIRE_REF_NUMBER, null)
                val content = NetworkApi.instance.getContentInfo(refNumber)
                // Stamps the queried ref number onto the content, so that markVODOpen can later
                // read content.refNumber.
                content?.refNumber = refNumber
                Timber.v("Check features")
                // If this call throws, the content already fetched is dropped and the catch path
                // runs instead.
                TvApp.features = NetworkApi.instance.getFeatures(refNumber)
                Timber.v("Features: ${TvApp.features}")
                // A null response becomes Content.empty(), so observers still receive an event.
                _contentLiveData.postValue(LiveDataEvent(content ?: Content.empty()))
            } catch (e: Throwable) {
                // Every Throwable lands here, logged as WRONG_REF_NUMBER; a message-less error
                // posts an empty string.
                AppAnalytics.writeEntry(refNumber, AppAnalytics.Event.WRONG_REF_NUMBER, e.message)
                _errorsLiveData.postValue(LiveDataEvent(e.message ?: ""))
            }
        }
    }

    fun getAccessInfoFromServer(mediaInfo: MediaInfo) {
        Timber.v("get content info")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Streams are looked up by entity id and VODs by ref number; any other media is
                // built locally with no network call.
                val info = if (mediaInfo.isStream()) {
                    // A missing entityId is sent as 0, and the returned info gets the caller's
                    // mediaInfo attached unless it is null.
                    NetworkApi.instance.getStreamInfo(mediaInfo.entityId ?: 0)
                        .apply { this?.mediaInfo = mediaInfo }
                } else if (!mediaInfo.isVOD()) {
                    // Access starts at the media's startAt and is valid from the content's
                    // validFrom.
                    AccessInfo(mediaInfo,
                        mediaInfo.startAt,
                        mediaInfo.content.validFrom,
                        null,
                        false)
                } else {
                    NetworkApi.instance.getVODInfo(mediaInfo.content.refNumber ?: "")
                        .apply { this?.mediaInfo = mediaInfo }
                }
                Timber.v("network result ${info?.startAt}")
                _accessInfoLiveData.postValue(LiveDataEvent(info ?: AccessInfo.empty()))
            } catch (e: ServerException) {
                _errorsLiveData.postValue(LiveDataEvent(e.message ?: ""))
            }
        }
    }

    fun markVODOpen(content: Content, callback: (Boolean) -> Unit) {
        Timber.v("get content info")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val success = NetworkApi.instance.markVODOpen(content.refNumber ?: "")

                // The callback runs on the main thread; after a ServerException it is never called
                // and only the error event is posted.
                launch(Dispatchers.Main) {
                    callback(success)
                }
            } catch (e: ServerException) {
                _errorsLiveData.postValue(LiveDataEvent(e.message ?: ""))
            }
        }
    }
}
