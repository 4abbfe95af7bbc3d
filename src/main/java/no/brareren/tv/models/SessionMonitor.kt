/*
 * Watches whether the current playback session is still alive and turns its end into an alert on
 * subscribed screens. startSessionMonitoring picks one of two paths from a feature flag. One path
 * uses WebSocket events from WebSocketHelper. The other is REST polling: a Handler-posted runnable
 * reads the session token from content, queries NetworkApi on an IO coroutine and re-posts itself
 * with the returned timeout. Polling failures are emitted on sessionEventsFlow, which fragments
 * registered through subscribeFragment collect alongside the WebSocket events, and
 * stopSessionMonitoring ends both paths.
 */
package no.brareren.tv.models

import android.os.Handler
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import no.brareren.tv.R
import no.brareren.tv.TvApp
import no.brareren.tv.network.NetworkApi
import no.brareren.tv.network.ServerException
import no.brareren.tv.network.SessionInterruptedException
import no.brareren.tv.ui.AlertScreen
import no.brareren.tv.utils.LiveDataEvent
import no.brareren.tv.ws.WebSocketHelper
import org.phoenixframework.channels.Envelope
import timber.log.Timber

class SessionMonitor {

    companion object {
        /**
         * One shared monitor whose lazy initializer runs on first access; the no-argument Handler
         * below binds to that thread's looper, so first access has to happen on a thread that has
         * one.
         */
        val instance: SessionMonitor by lazy { SessionMonitor()}
    }

    /**
     * Read on every poll for its session token; when it or its token is null the check only logs a
     * warning and never reschedules, so polling stops there.
     */
    var content: Content? = null

    /**
     * Set while REST polling runs, so that an answer arriving after monitoring stopped schedules
     * nothing.
     */
    @Volatile
    private var polling = false

    private val checkHandler = Handler()
    /**
     * Posted to checkHandler; each run performs one session check.
     */
    private val checkRunnable = Runnable { checkStreamState() }

    /**
     * Collector jobs keyed by the fragment's class simple name, so there is one entry per fragment
     * class; unsubscribeFragment cancels both jobs of that entry.
     */
    private val subscribers: MutableMap<String, Pair<Job, Job>> = mutableMapOf()

    /**
     * Carries polling failure messages; as a state flow it starts with an empty-message event,
     * which the alert collector skips, and each new collector receives the latest value at once.
     */
    internal val sessionEventsFlow: MutableSharedFlow<LiveDataEvent<String>> = MutableStateFlow(LiveDataEvent<String>(""))

    fun subscribeFragment(fragment: Fragment) {
        if (fragment is AlertScreen) {
            Timber.v("subscribeFragment ${fragment.javaClass.simpleName}")

            // Shows an alert for end_session events arriving on the WebSocket path.
            val job1 = fragment.lifecycleScope.launch {
                WebSocketHelper.instance.sessionEventsFlow.collect() {event ->
                    event.getContentIfNotHandled()?.let { handleWebSocketEvent(it, fragment) }
                }
            }

            // Shows polling failures; a ServerException without a message is emitted as an empty
            // string and so shows nothing.
            val job2 =  fragment.lifecycleScope.launch {
                sessionEventsFlow.collect() { newEvent ->
                    newEvent.getContentIfNotHandled()?.let { message ->
                        if (message != "")
                            // Pops the back stack to prePageFragment, keeping that fragment,
                            // before the alert.
                            fragment.showAlert(message,
                                NavOptions.Builder()
                                    .setPopUpTo(R.id.prePageFragment, false)
                                    .build(), null)
                    }
                }
            }

            subscribers[fragment.javaClass.simpleName] = Pair(job1, job2)
        } else
            Timber.w("Wrong fragment type for ${fragment.javaClass.simpleName}, should implement \'AlertScreen\'")
    }

    fun unsubscribeFragment(fragment: Fragment) {
        Timber.v("unsubscribeFragment ${fragment.javaClass.simpleName}")
        // Returns quietly when this fragment class has no subscription.
        val (job1, job2) = subscribers.remove(fragment.javaClass.simpleName) ?: return
        job1.cancel()
        job2.cancel()
    }

    private fun handleWebSocketEvent(envelope: Envelope, fragment: AlertScreen) {
        Timber.v("collected emit ${envelope.event}")
        // Only end_session reaches the screen; start_session is just logged and every other event
        // is ignored.
        when (envelope.event) {
            "start_session" -> Timber.w("start_session")
            "end_session" -> {
                Timber.w("end_session")
                fragment.showAlert(
                    TvApp.appContext.getString(R.string.STR_SESSION_WAS_INTERRUPTED),
                    NavOptions.Builder()
                        .setPopUpTo(R.id.prePageFragment, false)
                        .build(), null)
            }
        }
    }

    /**
     * The content argument only feeds the WebSocket channel join; the REST path reads the content
     * field instead.
     */
    fun startSessionMonitoring(content: Content, fragment: Fragment) {
        if (useSockets()) {
            Timber.v("Use sockets for session check")
            unscheduleCheck()
            subscribeWebSocketEvents(content, fragment)
        }
        else {
            Timber.v("Use REST for session check")
            unsubscribeWebSocketEvents()
            // Set before scheduling so the first answer may reschedule; a timeout of 0 posts the
            // first check with no delay.
            polling = true
            scheduleCheck(SessionState(0))
        }

    }

    fun stopSessionMonitoring() {
        Timber.v("Stop session monitoring")
        unscheduleCheck()
        unsubscribeWebSocketEvents()
    }

    private fun unscheduleCheck() {
        Timber.v("unscheduleCheck")
        // Cleared first so a REST answer still in flight does not post a new check after the
        // removal below.
        polling = false
        checkHandler.removeCallbacks(checkRunnable)
    }

    private fun subscribeWebSocketEvents(content: Content, fragment: Fragment) {
        Timber.v("subscribeWebSocketEvents ${fragment.javaClass.simpleName}")
        val helper = WebSocketHelper.instance
        helper.connect()
        helper.joinEventsChannel(content)
    }

    private fun unsubscribeWebSocketEvents(){
        Timber.v("unsubscribeWebSocketEvents")
        WebSocketHelper.instance.leaveEventsChannel()
    }

    private fun useSockets(): Boolean {
        // A missing features map or flag means REST polling.
        return TvApp.features?.get("check_session_using_sockets")  ?: false
    }

    private fun getSessionState(sessionToken: String) {
        Timber.v("get session info")
        // Runs the network call off the main thread; scheduleCheck is called from here and posts
        // back through checkHandler.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val response = NetworkApi.instance.getSessionState(sessionToken)
                // A null state counts as an interrupted session and goes to the handler below.
                // Polling goes on only after a successful response while monitoring still runs;
                // every failure emits a message and schedules nothing.
                if (response != null) {
                    // For example, a response with timeout 30000 posts the next check 30 seconds
                    // later, continuing the loop.
                    if (polling) scheduleCheck(response)
                } else
                    throw SessionInterruptedException("Empty session state")
            }
            catch (ex: ServerException) {
                Timber.e(ex)
                sessionEventsFlow.emit(LiveDataEvent(ex.message ?: ""))
            }
            catch (ex: SessionInterruptedException) {
                Timber.e(ex)
                sessionEventsFlow.emit(LiveDataEvent(TvApp.appContext.getString(R.string.STR_SESSION_WAS_INTERRUPTED)))
            }
            catch (ex: Throwable) {
                Timber.e(ex)
                sessionEventsFlow.emit(LiveDataEvent(ex.message ?: ""))
            }
        }
    }

    internal fun scheduleCheck(sessionState: SessionState) {
        Timber.v("schedule new check")
        // Removing any pending check first keeps at most one check queued, however often this is
        // called.
        checkHandler.removeCallbacks(checkRunnable)
        // Without a timeout from the server, check again after one minute
        checkHandler.postDelayed(checkRunnable, sessionState.timeout ?: 60000)
    }

    private fun checkStreamState() {
        val sessionToken = content?.sessionToken

        Timber.v("Try to check session token $sessionToken")

        if (sessionToken != null)
            getSessionState(sessionToken)
        else
            Timber.w("Empty session token!")
    }
}
