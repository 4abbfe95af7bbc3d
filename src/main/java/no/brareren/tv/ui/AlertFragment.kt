package no.brareren.tv.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.addCallback
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import androidx.leanback.widget.GuidedActionsStylist
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.navArgs

import kotlinx.coroutines.launch

import no.brareren.tv.MainNavGraphDirections
import no.brareren.tv.R
import no.brareren.tv.TvApp
import no.brareren.tv.utils.AppAnalytics
import no.brareren.tv.utils.BrandingHelper
import no.brareren.tv.utils.UpdatesManager
import no.brareren.tv.utils.findNavControllerSafe
import no.brareren.tv.utils.parseColor

import timber.log.Timber

/**
 * Shows the breadcrumb, title and message from AlertFragmentArgs, with one button per passed
 * Action. Without actions it is a plain message that Back leaves; with actions one of them must
 * be chosen.
 */
class AlertFragment : GuidedStepSupportFragment() {

    /**
     * A GuidedAction's id is the ordinal of its type, so the order here must not change between
     * building the actions and handling their clicks.
     */
    enum class Actions { INSTALL, EXIT, CONTINUE }

    private val args: AlertFragmentArgs by navArgs()

    override fun onProvideTheme(): Int {
        return R.style.leanback_guided_step
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppAnalytics.writeEntry(TvApp.currentContent?.refNumber, AppAnalytics.Event.ALERT, args.description)
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance =
        GuidanceStylist.Guidance(args.title, args.description, args.breadcrumb, null)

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
                val titleView = view.findViewById<TextView>(R.id.tvAlertTitle)
                val messageView = view.findViewById<TextView>(R.id.tvAlertMessage)
                titleView?.text = args.title
                messageView?.text = args.description

                // The breadcrumb view is leanback's guidance_breadcrumb, filled by the superclass.
                parseColor(args.branding?.foregroundColor)?.let { color ->
                    titleView?.setTextColor(color)
                    messageView?.setTextColor(color)
                    breadcrumbView?.setTextColor(color)
                }
                return view
            }
        }

    override fun onCreateActionsStylist(): GuidedActionsStylist =
        object : GuidedActionsStylist() {
            override fun onBindViewHolder(vh: ViewHolder, action: GuidedAction) {
                super.onBindViewHolder(vh, action)
                args.branding?.let { branding ->
                    val brandingHelper = BrandingHelper(vh.itemView.context, branding)
                    // A tint needs a drawable to act on; the tint replaces this drawable's colour.
                    if (vh.itemView.background == null) {
                        vh.itemView.background = ColorDrawable(Color.WHITE)
                    }
                    vh.itemView.backgroundTintList = brandingHelper.getBrandedActionItemColor()
                    vh.titleView?.setTextColor(brandingHelper.getBrandedActionTextColor())
                }
            }
        }

    override fun onCreateActions(
        guidedActions: MutableList<GuidedAction>,
        savedInstanceState: Bundle?
    ) {
        super.onCreateActions(guidedActions, savedInstanceState)
        args.actions?.forEach { action ->
            guidedActions.add(
                GuidedAction.Builder(requireContext())
                    .id(action.type.ordinal.toLong())
                    .title(action.label)
                    .build()
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        args.branding?.let { branding ->
            parseColor(branding.backgroundColor)?.let { color ->
                view.setBackgroundColor(color)
                view.findViewById<View>(R.id.guidedstep_background)?.setBackgroundColor(color)
            }
        }

        // An alert with actions (an update prompt) is left only through one of them, so Back is
        // swallowed. Without actions the navigation host's Back pops the alert.
        if (!args.actions.isNullOrEmpty()) {
            requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner) {
                Timber.v("Back ignored on alert with actions")
            }
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction?) {
        super.onGuidedActionClicked(action)
        // A null action or an unknown id does nothing.
        when (Actions.values().getOrNull(action?.id?.toInt() ?: -1)) {
            Actions.INSTALL -> {
                lifecycleScope.launch {
                    UpdatesManager(requireActivity(), findNavControllerSafe()).startPlayMarket()
                }
            }
            Actions.EXIT -> {
                requireActivity().finishAffinity()
            }
            Actions.CONTINUE -> {
                // Takes the alert off the back stack, so Back from the pre-page does not return here.
                val navOptions = NavOptions.Builder()
                    .setPopUpTo(R.id.alertFragment, true, false)
                    .build()
                findNavControllerSafe()?.navigate(MainNavGraphDirections.actionGlobalPrePageFragment(), navOptions)
            }
            null -> Unit
        }
    }
}
