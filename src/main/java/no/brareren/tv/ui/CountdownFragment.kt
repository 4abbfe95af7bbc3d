/*
 * Shows a countdown until a media item becomes available, then hands off to playback. On view
 * creation it logs an analytics entry, applies the content's branding and asks PlayableFragmentExt
 * for access info. handleAccessInfo then chooses between three paths: with a future start date it
 * starts a one-second CountDownTimer and schedules another fetch; with a past start date it plays
 * at once; with no start date it shows an alert. The timer's finish plays using the stored
 * accessInfo and branding, and onDestroy cancels both the timer and any pending fetch.
 */
package no.brareren.tv.ui

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.navigation.NavOptions
import androidx.navigation.fragment.navArgs

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import no.brareren.tv.R
import no.brareren.tv.models.AccessInfo
import no.brareren.tv.models.Branding
import no.brareren.tv.models.Content
import no.brareren.tv.models.MediaInfo
import no.brareren.tv.utils.AppAnalytics
import no.brareren.tv.utils.PlayableFragmentExt
import no.brareren.tv.utils.findNavControllerForRoute
import no.brareren.tv.utils.parseColor

import timber.log.Timber

class CountdownFragment : AppBaseFragment(), PlayableScreen {
    private val args: CountdownFragmentArgs by navArgs()

    /**
     * Kept so the timer's onFinish plays with the most recent access info; it stays null until
     * handleAccessInfo first runs.
     */
    var accessInfo: AccessInfo? = null
    /**
     * Set only by applyBranding, so it stays null for content without branding and is then passed
     * as null to playContent and showAlert.
     */
    var branding: Branding? = null

    private var timer: CountDownTimer? = null
    /**
     * One shared instance, so removeCallbacks in scheduleRefresh and onDestroy can find and drop
     * the pending post.
     */
    private val refreshRunnable = Runnable {
        playableExt.getAccessInfoFromServer(args.mediaInfo)
    }
    /**
     * Bound to the main looper, so the delayed refresh runs on the UI thread.
     */
    private val refreshHandler: Handler = Handler(Looper.getMainLooper())

    /**
     * Assigned in onViewCreated; refreshRunnable and the timer both use it, so neither may run
     * before that.
     */
    private lateinit var playableExt: PlayableFragmentExt

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        layoutInflater.inflate(R.layout.countdown_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The helper gets the fragment only through a WeakReference, which on its own does not
        // keep the fragment from being collected.
        playableExt = PlayableFragmentExt(WeakReference(this))

        args.mediaInfo.let {
            AppAnalytics.writeEntry(
                it.content.refNumber,
                AppAnalytics.Event.COUNTDOWN_SCREEN
            )

            it.content.branding?.let { br ->
                applyBranding(br)
            }
            view.findViewById<TextView>(R.id.tvTitle).text = it.title

            Timber.v("run first update")
            // First fetch; later fetches come only from scheduleRefresh.
            playableExt.getAccessInfoFromServer(args.mediaInfo)
        }
    }

    override fun handleAccessInfo(accessInfo: AccessInfo) {
        this.accessInfo = accessInfo

        // A null start date falls through to showAlert; otherwise the date decides between the
        // countdown and immediate playback.
        accessInfo.startDate(args.mediaInfo.content)?.also { startDate ->
            if (startDate.after(Date())) {
                Timber.v("start countdown $startDate")
                startCountDown(startDate)

                val dateFormat = SimpleDateFormat("EEEE, dd MMMM yyyy, HH:mm zzzz", Locale.getDefault())
                val isStream = args.mediaInfo.isStream()
                // Streams show startAt and other media show validFrom; if that value is null the
                // label shows the epoch, Date(0), in the default time zone.
                val date = if (isStream) accessInfo.startAt else accessInfo.validFrom
                requireView().findViewById<TextView>(R.id.tvStartTime).text = "Starts at " + dateFormat.format(date ?: Date(0))

                // Each call replaces the previous pending fetch, so the refresh repeats for as
                // long as the start date stays in the future.
                scheduleRefresh(accessInfo)

            } else {
                playableExt.playContent(accessInfo, branding)
            }

        } ?: showAlert(branding)
    }

    private fun scheduleRefresh(accessInfo: AccessInfo) {
        // The value goes to postDelayed, so it is in milliseconds; without updateIn the fetch
        // repeats every 30000 ms, i.e. 30 seconds.
        val updateTime = accessInfo.updateIn ?: 30000L

        // Removing first keeps at most one refresh pending when handleAccessInfo runs several
        // times.
        refreshHandler.removeCallbacks(refreshRunnable)
        refreshHandler.postDelayed(refreshRunnable, updateTime)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops the countdown and the pending fetch so neither runs after the fragment is
        // destroyed.
        Timber.v("countdown on destroy")
        timer?.cancel()
        timer = null
        refreshHandler.removeCallbacks(refreshRunnable)
    }

    private fun applyBranding(branding: Branding) {
        this.branding = branding
        // A color that parseColor cannot read returns null, and the layout's default then stays in
        // place.
        parseColor(branding.backgroundColor)?.also {
            requireView().findViewById<RelativeLayout>(R.id.container).background = ColorDrawable(it)
        }

        parseColor(branding.foregroundColor)?.also {
            requireView().findViewById<TextView>(R.id.tvTitle).setTextColor(it)
            requireView().findViewById<TextView>(R.id.tvStartTime).setTextColor(it)
        }

        // With no logo URL the bundled white logo is set directly; a failed load falls back to the
        // same drawable through error().
        branding.logo?.also {
            Glide.with(this)
                .load(it)
                .apply(RequestOptions().fitCenter())
                .error(R.drawable.main_logo_white)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(requireView().findViewById<ImageView>(R.id.logo))

        } ?: kotlin.run {
            requireView().findViewById<ImageView>(R.id.logo)?.setImageResource(R.drawable.main_logo_white)

        }
    }

    /**
     * Popping up to countdownFragment inclusively removes it from the back stack, so Back does not
     * return to the countdown.
     */
    override fun navigateToMediaBrowser(content: Content) {
        val action = CountdownFragmentDirections.actionCountdownFragmentToMediaBrowseFragment(content)
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.countdownFragment, true)
            .build()
        findNavControllerForRoute()?.navigate(action, navOptions)
    }

    override fun navigateToPlayer(mediaInfo: MediaInfo) {
        val action = CountdownFragmentDirections.actionCountdownFragmentToExoPlayer2Fragment(mediaInfo)
        val navOptions = NavOptions.Builder()
            .setPopUpTo(R.id.countdownFragment, true)
            .build()
        findNavControllerForRoute()?.navigate(action, navOptions)
    }

    private fun startCountDown(startDate: Date) {
        // Cancelling first prevents two timers from ticking when handleAccessInfo runs again.
        timer?.cancel()

        // For example, a start 90 seconds away gives 90000 ms, which with the 1000 ms interval
        // gives about 90 ticks before onFinish.
        val totalTime = startDate.time - Date().time
        timer = object : CountDownTimer(totalTime, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                showCountdownTime(millisUntilFinished)
            }

            override fun onFinish() {
                // Uses the field rather than the value that started the timer, so a later
                // refresh's access info is what gets played.
                accessInfo?.let {
                    playableExt.playContent(it, branding)
                } ?: run {
                    Timber.w("Empty access info")
                    showAlert("Internal error", branding)
                }
            }
        }.apply {
            start()
        }
    }
    /**
     * Integer division floors each unit, e.g. 3,723,999 ms shows 01:02:03. Whole days count as 24
     * hours each, so 25 hours show 25:00:00.
     */
    fun showCountdownTime(millisUntilFinished: Long) {
        val second = 1000L
        val minute = second * 60
        val hour = minute * 60
        val day = hour * 24

        var rest = millisUntilFinished
        val days = rest / day
        rest %= day

        val hours = rest / hour
        rest %= hour

        val minutes = rest / minute
        rest %= minute

        val seconds = rest / second

        // Days are folded into the hour field, so 5 days and 3 hours show 123, and the two-digit
        // padding only sets a minimum width.
        requireView().findViewById<TextView>(R.id.tvHH).text = String.format("%02d", days * 24 + hours)
        requireView().findViewById<TextView>(R.id.tvMM).text = String.format("%02d", minutes)
        requireView().findViewById<TextView>(R.id.tvSS).text = String.format("%02d", seconds)
    }
}
