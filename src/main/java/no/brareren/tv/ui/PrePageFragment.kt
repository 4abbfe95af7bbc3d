/*
 * Runs the entry screen: a looping background video, a title, a reference-number field and a done
 * button. On the first press of the button an animation shrinks the button, fades in its icon and
 * slides the title into place; only when that animation ends does the field become focusable and
 * firstRun turn false. Later presses show the progress bar, lock the field and hand its text to
 * playableExt.getContentFromServer. The PlayableScreen callbacks then either navigate to the media
 * browser or player, or pass access info back to playableExt.checkStartDate.
 */
package no.brareren.tv.ui

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.VideoView

import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions

import java.lang.ref.WeakReference

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import no.brareren.tv.BuildConfig
import no.brareren.tv.R
import no.brareren.tv.TvApp
import no.brareren.tv.models.AccessInfo
import no.brareren.tv.models.Content
import no.brareren.tv.models.MediaInfo
import no.brareren.tv.utils.AlertFragmentExt
import no.brareren.tv.utils.DeviceUtils
import no.brareren.tv.utils.PlayableFragmentExt
import no.brareren.tv.utils.findNavControllerForRoute
import no.brareren.tv.utils.currentCountry
import no.brareren.tv.utils.show

import org.jetbrains.anko.dip

class PrePageFragment : AppBaseFragment(), PlayableScreen{

    /**
     * Created in onCreate, before onViewCreated installs the version-button listener that uses it.
     */
    private lateinit var alertExt : AlertFragmentExt
    private lateinit var playableExt: PlayableFragmentExt

    /**
     * Decides both which branch setupUI takes and what a press of btDone does. It lives on the
     * fragment instance, not the view, so if the view is rebuilt after the animation, setupUI
     * skips the collapsed first-run layout.
     */
    private var firstRun = true


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.pre_page_fragment, container, false)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        alertExt = AlertFragmentExt(this)

    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        TvApp.currentContent = null
        // Rebuilt on every view creation and holds this fragment only weakly; session monitoring
        // is stopped right after.
        playableExt = PlayableFragmentExt(WeakReference(this))

        playableExt.stopSessionMonitoring()

        if(arrayOf("dev").contains("prod"))
        {
            requireView().findViewById<EditText>(R.id.etRefNumber).setText("lulxu")
        }

        requireView().findViewById<Button>(R.id.tvVersionName).text = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        requireView().findViewById<Button>(R.id.tvVersionName).setOnClickListener {

            val infoText = StringBuilder()
            infoText.append("Instance ID: ").append(DeviceUtils.getInstanceId()).append("\n")

            val country = requireContext().currentCountry
            if(country != null) {
                infoText.append("Country: ").append(country).append("\n")
            }

            infoText.append("App version: ").append("${BuildConfig.VERSION_NAME}(${BuildConfig.VERSION_CODE})")

            // Pops the back stack down to this fragment while keeping the fragment itself; the
            // options are handed to showAlert.
            val navOpt =  NavOptions.Builder().setPopUpTo(R.id.prePageFragment, false).build()

            alertExt.showAlert("", "Info", infoText.toString(), navOpt, null)
        }


        // Shows the soft keyboard when the field gains focus and hides it when focus leaves.
        requireView().findViewById<EditText>(R.id.etRefNumber).setOnFocusChangeListener { v, hasFocus ->

            if(!hasFocus) {
                hideSoftKeyboard()
            } else {
                showSoftKeyboard(requireView().findViewById<EditText>(R.id.etRefNumber))
            }
        }

        // The progress bar stays hidden until a lookup is started by a press after the first run.
        requireView().findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
        requireView().findViewById<ImageButton>(R.id.btDone).setOnClickListener {

            if(firstRun) {
                enterAnimation()
            }
            else {
                requireView().findViewById<ProgressBar>(R.id.progress).show()
                // Making the field unfocusable keeps it from being edited while the lookup for its
                // text runs.
                requireView().findViewById<EditText>(R.id.etRefNumber).isFocusable = false
                playableExt.getContentFromServer(requireView().findViewById<EditText>(R.id.etRefNumber).text.toString())
            }
        }

        requireView().findViewById<EditText>(R.id.etRefNumber).setOnEditorActionListener { v, actionId, event ->

            if(actionId == EditorInfo.IME_ACTION_DONE) {

                // The keyboard's Done action goes through the button's click handler, so both
                // inputs follow the same first-run or lookup path. Returning false leaves the
                // event unconsumed.
                requireView().findViewById<ImageButton>(R.id.btDone).performClick()
            }
            false
        }

        setupUI()
        playVideo()
    }

    private fun playVideo() {

        // Builds an android.resource URI from the package name and the raw resource id, so the
        // video is played from inside the app.
        val uri = "android.resource://" + requireContext().packageName + "/" + R.raw.brareren_animation_1

        requireView().findViewById<VideoView>(R.id.videoView).setVideoURI(Uri.parse(uri))
        // Looping is set in the prepared callback because the MediaPlayer is only handed out
        // there.
        requireView().findViewById<VideoView>(R.id.videoView).setOnPreparedListener { mp ->
            mp.isLooping = true
        }

        requireView().findViewById<VideoView>(R.id.videoView).start()
        // The video is made non-focusable and non-clickable, so focus never lands on it and stays
        // with the field and the button.
        requireView().findViewById<VideoView>(R.id.videoView).isFocusable = false
        requireView().findViewById<VideoView>(R.id.videoView).isSelected = false
        requireView().findViewById<VideoView>(R.id.videoView).isFocusableInTouchMode = false
        requireView().findViewById<VideoView>(R.id.videoView).isClickable = false
    }

    private fun setupUI() {

        if(firstRun) {
            // Collapsed first-run state: the title gets a -60dp bottom margin, the button is
            // widened to 400dp with an invisible icon, the field cannot take focus, and focus goes
            // to the button. enterAnimation reverses each of these.
            val layoutParams = requireView().findViewById<TextView>(R.id.tvTitle).layoutParams as RelativeLayout.LayoutParams
            layoutParams.setMargins(0,0,0, requireContext().dip(-60))
            requireView().findViewById<TextView>(R.id.tvTitle).layoutParams = layoutParams

            val buttonLayoutParams = requireView().findViewById<ImageButton>(R.id.btDone).layoutParams as RelativeLayout.LayoutParams
            buttonLayoutParams.width = requireContext().dip(400)
            requireView().findViewById<ImageButton>(R.id.btDone).layoutParams = buttonLayoutParams

            requireView().findViewById<ImageButton>(R.id.btDone).drawable.alpha = 0
            requireView().findViewById<EditText>(R.id.etRefNumber).isFocusable = false
            requireView().findViewById<ImageButton>(R.id.btDone).requestFocus()
        }
        else {

            // After the first run the field is focusable at once, and focus moves to it after a
            // short delay instead of to the button.
            requireView().findViewById<EditText>(R.id.etRefNumber).isFocusable = true

            // The focus request waits 500 ms. It is tied to the view's lifecycleScope, so it is
            // cancelled when the view is destroyed.
            viewLifecycleOwner.lifecycleScope.launch {
                delay(500)
                withContext(Dispatchers.Main) {
                    requireView().findViewById<EditText>(R.id.etRefNumber).requestFocus()
                }
            }
        }
    }

    private fun enterAnimation() {

        val buttonParam = requireView().findViewById<ImageButton>(R.id.btDone).layoutParams as RelativeLayout.LayoutParams

        // Runs from the button's measured pixel width (400dp after setupUI) down to 48dp. Each
        // frame writes into the same LayoutParams object and requests a layout so the new width
        // takes effect.
        val btAnimation = ValueAnimator.ofInt(requireView().findViewById<ImageButton>(R.id.btDone).measuredWidth, requireContext().dip(48))
        btAnimation.duration = 500
        btAnimation.addUpdateListener {
            buttonParam.width = it.animatedValue as Int
            requireView().findViewById<ImageButton>(R.id.btDone).requestLayout()
        }

        // Drives the drawable's alpha setter from 0 (set in setupUI) to 255, fading the icon in
        // while the button shrinks.
        val btAlphaAnimation = ObjectAnimator.ofInt(requireView().findViewById<ImageButton>(R.id.btDone).drawable, "alpha", 0, 255)
        btAlphaAnimation.duration = 500

        val titleParam = requireView().findViewById<TextView>(R.id.tvTitle).layoutParams as RelativeLayout.LayoutParams
        // Moves the bottom margin from its current value (-60dp on first run) to 0, bringing the
        // title into its final place.
        val titleAnimation = ValueAnimator.ofInt(titleParam.bottomMargin, 0)
        titleAnimation.duration = 500
        titleAnimation.addUpdateListener {
            titleParam.bottomMargin = it.animatedValue as Int
            requireView().findViewById<TextView>(R.id.tvTitle).requestLayout()
        }

        val animationSet = AnimatorSet()

        animationSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {

            }

            // Only here does the field become focusable and take focus, and firstRun turn false,
            // so the lookup path is reached only after the animation has finished.
            override fun onAnimationEnd(animator: Animator) {
                requireView().findViewById<EditText>(R.id.etRefNumber).isFocusable = true
                requireView().findViewById<EditText>(R.id.etRefNumber).requestFocus()
                firstRun = false
            }

            override fun onAnimationCancel(animator: Animator) {

            }

            override fun onAnimationStart(animator: Animator) {

            }

        })

        // All three animators last 500 ms and start together, so they finish at the same moment
        // and the end listener fires once.
        animationSet.playTogether(titleAnimation, btAnimation, btAlphaAnimation)
        animationSet.start()
    }

    override fun navigateToMediaBrowser(content: Content) {

        val action = PrePageFragmentDirections.actionPrePageFragmentToMediaBrowseFragment(content)

        // If no controller is found for the route, the navigation is skipped without error.
        findNavControllerForRoute()?.navigate(action)
    }

    override fun navigateToPlayer(mediaInfo: MediaInfo) {

        val action = PrePageFragmentDirections.actionPrePageFragmentToExoPlayer2Fragment(mediaInfo)

        findNavControllerForRoute()?.navigate(action)
    }

    override fun handleAccessInfo(accessInfo: AccessInfo) {

        // No second argument is passed to checkStartDate from this screen.
        playableExt.checkStartDate(accessInfo, null)
    }

    override fun onStop() {
        super.onStop()
        // Hides the keyboard when the fragment stops, so it does not stay open over the next
        // screen.
        hideSoftKeyboard()
    }
}
