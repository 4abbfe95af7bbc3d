/*
 * Shows a leanback guided-step warning before playback, built from the AccessInfo and Branding
 * navigation arguments. onCreate copies the title out of the arguments, and the guidance view
 * shows it above a deadline line. A single action asks PlayableFragmentExt to mark the content
 * open. Only on success does it navigate to the player and drop this screen from the back stack,
 * while alerts go to AlertFragmentExt.
 */
package no.brareren.tv.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import androidx.navigation.NavOptions
import androidx.navigation.fragment.navArgs
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import no.brareren.tv.MainNavGraphDirections
import no.brareren.tv.R
import no.brareren.tv.models.AccessInfo
import no.brareren.tv.models.Branding
import no.brareren.tv.models.Content
import no.brareren.tv.models.MediaInfo
import no.brareren.tv.utils.AlertFragmentExt
import no.brareren.tv.utils.PlayableFragmentExt
import no.brareren.tv.utils.findNavControllerForRoute

class WarningFragment : GuidedStepSupportFragment(), PlayableScreen {

  private var branding: Branding? = null
  private lateinit var alertExt: AlertFragmentExt
  private var title: String? = null
  private var description: String? = null
  private var breadcrumb: String? = null
  private lateinit var playableExt: PlayableFragmentExt
  /**
   * The pattern "dd.MM, HH:mm" renders an expiry at 14:30 on 5 March as "05.03, 14:30", using the
   * device's default locale and time zone.
   */
  private val formatter = SimpleDateFormat("dd.MM, HH:mm", Locale.getDefault())
  private val args: WarningFragmentArgs by navArgs()

  override fun onProvideTheme(): Int {
    return R.style.leanback_guided_step
  }

  override fun onCreateGuidanceStylist(): GuidanceStylist =
    object : GuidanceStylist() {
      override fun onProvideLayoutId(): Int {
        return R.layout.guidance_layout
      }

      override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup,
        guidance: Guidance
      ): View {
        val view = super.onCreateView(inflater, container, guidance)
        // With no media info, content or expiry, Date(0) is formatted, so the line shows the start
        // of 1970 in the device's time zone.
        view.findViewById<TextView>(R.id.tvAlertMessage).text =
            "${getString(R.string.STR_FINISH_BY)} ${formatter.format(args.accessInfo.mediaInfo?.content?.expiresAt ?: Date(0))}"
        // title is filled in onCreate, which runs before the view is built; it stays null only
        // when the arguments had no media info.
        view.findViewById<TextView>(R.id.tvAlertTitle).text = title
        return view
      }
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Created here so it exists before any showAlert call delegates to it.
    alertExt = AlertFragmentExt(this)

    branding = args.branding
    val mediaInfo = args.accessInfo.mediaInfo
    mediaInfo?.also {
      title = it.title
      description = it.description
    }

  }

  override fun onCreateActions(
    guidedActions: MutableList<GuidedAction>,
    savedInstanceState: Bundle?
  ) {
    super.onCreateActions(guidedActions, savedInstanceState)

    // Id 0 is what onGuidedActionClicked matches as 0L to start playback.
    val action = GuidedAction.Builder(requireContext())
        .id(0)
        .title(R.string.STR_START_WATCHING_NOW)
        .build()
    guidedActions.add(action)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // Holds this fragment through a weak reference. playMediaInfo reads this lateinit, so a click
    // before the view exists would throw.
    playableExt = PlayableFragmentExt(WeakReference(this))
  }

  override fun onGuidedActionClicked(action: GuidedAction?) {
    super.onGuidedActionClicked(action)
    // A null action or any other id does nothing.
    when (action?.id) {
      0L -> {
        playMediaInfo()
      }
    }
  }

  private fun playMediaInfo() {
    // Nothing happens unless both the media info and its content are present, and a failed open
    // also leaves the user on this screen.
    args.accessInfo.mediaInfo?.content?.also { content ->
      playableExt.markVODOpen(content) { openSucceeded ->
        if (openSucceeded) {
          navigateToPlayer(args.accessInfo.mediaInfo!!)
        }
      }
    }
  }

  override fun navigateToPlayer(mediaInfo: MediaInfo) {
    val directions = MainNavGraphDirections.actionGlobalExoPlayer2Fragment(mediaInfo)
    // Pops up to and including this warning screen without saving its state, so pressing back in
    // the player skips it. If no controller is found, no navigation happens.
    val navOptions = NavOptions.Builder()
        .setPopUpTo(R.id.warningFragment, true, false)
        .build()
    findNavControllerForRoute()?.navigate(directions, navOptions)
  }

  override fun showAlert(branding: Branding?) {
    alertExt.showAlert(branding)
  }

  override fun showAlert(
    errorMessage: String?,
    branding: Branding?
  ) {
    alertExt.showAlert(errorMessage, branding)
  }

  override fun showAlert(
    errorMessage: String?,
    navOptions: NavOptions?,
    branding: Branding?
  ) {
    alertExt.showAlert(errorMessage, navOptions, branding)
  }

  /**
   * Neither of these callbacks has any effect on this screen.
   */
  override fun navigateToMediaBrowser(content: Content) = Unit

  override fun handleAccessInfo(accessInfo: AccessInfo) = Unit
}
