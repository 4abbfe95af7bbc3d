/*
 * Links a screen, held weakly and required to be a Fragment, to the activity-scoped
 * ContentViewModel and decides how loaded content gets played. Construction subscribes to error,
 * access-info and content events on the fragment's view lifecycle. Each content event starts
 * session monitoring, then goes through handleContent, which sends streams, VODs and bundles down
 * separate checks that end in an alert, the media browser or an access-info request. Returned
 * access info goes to the screen, and checkStartDate and playContent then pick the countdown,
 * warning or player route. Once the screen is collected, every call becomes a no-op.
 */
package no.brareren.tv.utils

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import no.brareren.tv.MainNavGraphDirections
import no.brareren.tv.R
import no.brareren.tv.TvApp
import no.brareren.tv.models.AccessInfo
import no.brareren.tv.models.Branding
import no.brareren.tv.models.Content
import no.brareren.tv.models.MediaInfo
import no.brareren.tv.models.SessionMonitor
import no.brareren.tv.ui.PlayableScreen
import no.brareren.tv.viewModels.ContentViewModel
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class PlayableFragmentExt(private val screen: WeakReference<PlayableScreen>) {

    /**
     * The delegate is built during construction, before the init block, so the screen must already
     * resolve to a Fragment at that point; activityViewModels shares one instance across fragments
     * of the same activity.
     */
    private val contentViewModel: ContentViewModel by getFragment()!!.activityViewModels()


    /**
     * Observers use viewLifecycleOwner, so this object must be created while the fragment's view
     * exists.
     */
    init {
        if (screen.get() !is Fragment) throw IllegalArgumentException("'screen' should be a Fragment")
        getFragment()?.let { fragment ->
            contentViewModel.subscribeFragment(fragment)
            contentViewModel.errorsLiveData.observe(fragment.viewLifecycleOwner) {
                it.getContentIfNotHandled()?.let {
                    screen.get()?.showAlert(it, getBranding())
                }
            }

            contentViewModel.accessInfoLiveData.observe(fragment.viewLifecycleOwner) {
                it.getContentIfNotHandled()?.let { handleAccessInfo(it) }
            }
            contentViewModel.contentLiveData
                .observe(fragment.viewLifecycleOwner) { event ->
                    event.getContentIfNotHandled()?.let { content ->
                        startSessionMonitoring(content)
                        handleContent(content)
                    }
                }
        }
    }

    /**
     * Peeks rather than consumes the latest content event, so branding lookup never swallows
     * content; null until content has arrived.
     */
    private fun getBranding() = contentViewModel.contentLiveData.value?.peekContent()?.branding

    /**
     * Order matters: a cancelled item shows the cancelled alert even if it is also live, and only
     * a non-expired VOD, a planned stream or a live stream reaches the server request.
     */
    fun getAccessInfoFromServer(mediaInfo: MediaInfo) {
        when {
            mediaInfo.content.isCancelled == true -> {
                screen.get()?.showAlert(getContext()?.getString(R.string.STR_CANCELED), getBranding())
                return
            }
            !(mediaInfo.isVODNotExpired() || mediaInfo.isStreamPlanned() || mediaInfo.isStreamLive()) -> {
                screen.get()?.showAlert(getContext()?.getString(R.string.STR_EXPIRED), getBranding())
                return
            }
            else -> {
                contentViewModel.getAccessInfoFromServer(mediaInfo)
            }
        }
    }

    private fun handleAccessInfo(accessInfo: AccessInfo) {
        screen.get()?.handleAccessInfo(accessInfo)
    }

    /**
     * A VOD that has not yet been opened goes to the warning screen first; a null mediaInfo does
     * nothing.
     */
    fun playContent(accessInfo: AccessInfo, branding: Branding?) {
        screen.get()?.also { screen ->
            accessInfo.mediaInfo?.run {
                if (isVODNotOpened()) navigateToWarning(accessInfo, branding)
                else navigateToPlayer(accessInfo)
            }
        }
    }

    private fun navigateToWarning(accessInfo: AccessInfo, branding: Branding?) {
        val directions =
            MainNavGraphDirections.actionGlobalWarningFragment(accessInfo, branding)
        getFragment()?.findNavControllerForRoute()?.navigate(directions)
    }

    private fun navigateToPlayer(accessInfo: AccessInfo) {
        // mediaInfo is mutated in place before navigation, with a null chat flag treated as false.
        accessInfo.mediaInfo?.apply {
            chat = accessInfo.chat ?: false
            screen.get()?.navigateToPlayer(this)
        }
    }

    /**
     * Checks run in order: ended, expired, too far ahead, else request access. A stream 90 minutes
     * away (5,400,000 ms > 3,600,000) shows its start time, and one 30 minutes away proceeds. A
     * null startAt gives a negative difference, so it also proceeds.
     */
    private fun checkStreamAvailability(content: Content) {
        screen.get()?.run {
            if (content.isStreamEnded()) showAlert(getContext()?.getString(R.string.STR_EXPIRED), getBranding())
            else if (content.isExpired()) showAlert(getContext()?.getString(R.string.STR_EXPIRED), getBranding())
            // Stream starts more than an hour from now: show its start time instead of fetching access
            else if ((content.startAt?.time ?: 0) - Date().time > TimeUnit.HOURS.toMillis(1)) {
                // startAt is non-null whenever this branch runs, because a null start never passes
                // the one-hour test.
                val format = SimpleDateFormat("EEEE, dd MMMM yyyy, HH:mm", Locale.getDefault())
                showAlert(
                    "${content.title}\n" +
                            "${getContext()?.getString(R.string.STR_STARTS_AT)} ${
                                format.format(content.startAt ?: Date(0))
                            }\n" +
                            "${getContext()?.getString(R.string.STREAM_NOT_STARTED)}", getBranding()
                )
            } else content.toMediaInfo()?.also { contentViewModel.getAccessInfoFromServer(it) }
        }
    }

    fun handleContent(content: Content) {
        screen.get()?.also { screen ->
            when {
                content.isStream() -> checkStreamAvailability(content)
                content.isVOD() -> {
                    // Single-file VODs go through the cancelled/expired gate in
                    // getAccessInfoFromServer, whereas streams call the view model directly after
                    // their own checks.
                    if (content.isMultiFile()) screen.navigateToMediaBrowser(content)
                    else if (content.sources.isNullOrEmpty()) screen.showAlert(getBranding())
                    else content.toMediaInfo()?.also { getAccessInfoFromServer(it) }
                }
                content.isBundle() -> screen.navigateToMediaBrowser(content)
                else -> screen.showAlert(getBranding())
            }
        }
    }

    /**
     * Runs before handleContent in the content observer, so the monitor and TvApp.currentContent
     * hold the new content before any navigation.
     */
    private fun startSessionMonitoring(content: Content) {
        getFragment()?.also {
            SessionMonitor.instance.also { sm ->
                sm.content = content
                TvApp.currentContent = content

                sm.startSessionMonitoring(content, it)
            }
        }
    }

    /**
     * Clears only the monitor's content; TvApp.currentContent is left as it was.
     */
    fun stopSessionMonitoring() {
        SessionMonitor.instance.also { sm ->
            sm.content = null
            sm.stopSessionMonitoring()
        }
    }

    fun checkStartDate(accessInfo: AccessInfo, branding: Branding?) {
        screen.get()?.run {
            // Empty access info alerts with the loaded content's branding, while play paths use
            // the branding passed in.
            if (accessInfo.isEmpty()) showAlert(getBranding())
            else accessInfo.mediaInfo?.apply {
                val date = accessInfo.startDate(content)
                // A start date strictly in the future opens the countdown; a null or past date
                // plays at once.
                if (date != null && date.after(Date())) {
                    getFragment()?.findNavControllerForRoute()?.also {
                        val directions =
                            MainNavGraphDirections.actionGlobalCountdownFragment(this)
                        it.navigate(directions)
                    }
                } else playContent(accessInfo, branding)
            }
        }
    }

    fun getContentFromServer(refNumber: String) = contentViewModel.getContentFromServer(refNumber)

    /**
     * Safe cast, so this returns null once the screen is collected instead of throwing.
     */
    private fun getFragment() = screen.get() as? Fragment

    private fun getContext() = getFragment()?.context

    fun markVODOpen(content: Content, callback: (Boolean) -> Unit) {
        contentViewModel.markVODOpen(content, callback)
    }
}
