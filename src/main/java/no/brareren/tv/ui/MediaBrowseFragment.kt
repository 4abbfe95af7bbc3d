/*
 * Shows a bundle of content as a Leanback browse screen with up to two rows of cards, live streams
 * and on-demand entries, built from the bundle and its child items. On first view creation the
 * content comes from the navigation arguments through navigateToMediaBrowser, which builds the
 * rows, text and branding. When the view is recreated while content is still held, branding and
 * text are reapplied and a fresh copy is requested from the server through the playable extension.
 * Card clicks go to that extension, and the alert and access callbacks first save the current row
 * and item selection so buildRowsAdapter can restore it on the next rebuild.
 */
package no.brareren.tv.ui

import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.leanback.app.BackgroundManager
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.navigation.NavOptions
import androidx.navigation.fragment.navArgs

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.comparisons.compareValues

import no.brareren.tv.R
import no.brareren.tv.models.AccessInfo
import no.brareren.tv.models.Branding
import no.brareren.tv.models.Content
import no.brareren.tv.models.MediaInfo
import no.brareren.tv.models.SessionMonitor
import no.brareren.tv.models.TicketType
import no.brareren.tv.utils.AlertFragmentExt
import no.brareren.tv.utils.AppAnalytics
import no.brareren.tv.utils.PlayableFragmentExt
import no.brareren.tv.utils.findNavControllerForRoute
import no.brareren.tv.utils.goneIf
import no.brareren.tv.utils.parseColor
import no.brareren.tv.utils.printBackStack

import timber.log.Timber

class MediaBrowseFragment : BrowseSupportFragment(), PlayableScreen {
    private lateinit var playableExt: PlayableFragmentExt
    private lateinit var alertExt: AlertFragmentExt
    private val args: MediaBrowseFragmentArgs by navArgs()
    /**
     * Fixed-width pattern, largest unit first, so formatted dates sort as plain strings in time
     * order inside the sort keys of buildHeader.
     */
    private val formatter = SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault())
    /**
     * Null until the first navigateToMediaBrowser; it is a fragment field, so it outlives the view
     * and tells onViewCreated whether this is a first display or a return.
     */
    private var content: Content? = null
    private var backgroundManager: BackgroundManager? = null
    /**
     * Written by preSavePosition and read by buildRowsAdapter when rows are rebuilt.
     */
    private var preSelectedRowPosition: Int? = null
    private var preSelectedItemPosition: Int? = null

    /**
     * Subscribing here pairs with the unsubscribe in onDestroyView, tying the session monitor
     * subscription to the view's lifetime.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SessionMonitor.instance.subscribeFragment(this)

        // Rebuilt on every view creation, unlike alertExt, which is created once in onCreate.
        playableExt = PlayableFragmentExt(WeakReference(this))
        prepareBackgroundManager()

        // Local copy, because the mutable property cannot be smart cast.
        val currentContent = content
        if (currentContent == null) {
            // The analytics entry is written only on first display, when no content is held yet.
            AppAnalytics.writeEntry(args.content.refNumber, AppAnalytics.Event.BUNDLE_SCREEN, null)
            navigateToMediaBrowser(args.content)
        } else {
            SessionMonitor.instance.stopSessionMonitoring()
            setupBranding()
            setupUIElements()
            // Refresh content from the server
            playableExt.getContentFromServer(args.content.refNumber.orEmpty())
        }

    }

    override fun onDestroyView() {
        SessionMonitor.instance.unsubscribeFragment(this)
        super.onDestroyView()
    }

    /**
     * Layer 1 of the background is a pattern tinted with a fixed translucent white; layer 0 takes
     * the branding background color when it parses. Foreground color, when present, tints four
     * text views and the leading icon of the validity text.
     */
    private fun setupBranding() {
        val layerDrawable =
            AppCompatResources.getDrawable(requireContext(), R.drawable.media_browser_background) as LayerDrawable
        val pattern = layerDrawable.getDrawable(1)
        pattern?.setTint(Color.parseColor("#19FFFFFF"))

        // Without content or branding, the default logo is shown.
        content?.branding?.let { branding ->
            parseColor(branding.backgroundColor)?.let {
                layerDrawable.getDrawable(0).setTint(it)
            }

            // A branding with no logo falls back to the default logo.
            branding.logo?.let {
                Glide.with(this)
                    .load(it)
                    .apply(RequestOptions().fitCenter())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(requireView().findViewById<ImageView>(R.id.ivLogo))
            } ?: setDefaultLogo()

            parseColor(branding.foregroundColor)?.let { color ->
                with(requireView()) {
                    findViewById<TextView>(R.id.tvValidityInfo).setTextColor(color)
                    findViewById<TextView>(R.id.tvTitle).setTextColor(color)
                    findViewById<TextView>(R.id.tvDescription).setTextColor(color)
                    findViewById<TextView>(R.id.tvEmptyInfo).setTextColor(color)
                    findViewById<TextView>(R.id.tvValidityInfo).compoundDrawables[0]?.setTint(color)
                }
            }
        } ?: setDefaultLogo()

        // Stays null only if prepareBackgroundManager has not run, which onViewCreated does before
        // any branding call.
        backgroundManager?.apply {
            drawable = layerDrawable
        }
        setBrandColor(ContextCompat.getColor(requireContext(), R.color.fastlane_background))
        setSearchAffordanceColor(ContextCompat.getColor(requireContext(), R.color.search_opaque))
    }

    private fun setDefaultLogo() {
        val color = ContextCompat.getColor(requireContext(), R.color.white)
        val logo = ContextCompat.getDrawable(requireContext(), R.drawable.brareren_logo_white)
        logo?.setTint(color)
        requireView().findViewById<ImageView>(R.id.ivLogo).setImageDrawable(logo)
    }

    /**
     * The manager is per activity, so it is attached to the window only when it is not already
     * attached.
     */
    private fun prepareBackgroundManager() {
        backgroundManager = BackgroundManager.getInstance(activity).apply {
            if (!isAttached) {
                attach(activity?.window)
            }
        }
        DisplayMetrics().also { metrics ->
            activity?.windowManager?.defaultDisplay?.getMetrics(metrics)
        }
    }

    /**
     * Reads views through requireView, so it must run only while the view exists.
     */
    private fun setupUIElements() {
        content?.apply {
            this@MediaBrowseFragment.title = this.title

            // Description is HTML rendered in compact mode, then trimmed to drop surrounding blank
            // lines.
            requireView().findViewById<TextView>(R.id.tvDescription).apply {
                text = HtmlCompat.fromHtml(
                    description.orEmpty(),
                    HtmlCompat.FROM_HTML_MODE_COMPACT
                ).trim()
            }

            // The empty message is visible only when both items and sources are null or empty,
            // e.g. a bundle with no children but one source hides it.
            requireView().findViewById<TextView>(R.id.tvEmptyInfo).goneIf(
                !items.isNullOrEmpty() || !sources.isNullOrEmpty()
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        alertExt = AlertFragmentExt(this)
        // Headers are disabled, so row titles are not shown in a side header column.
        headersState = BrowseSupportFragment.HEADERS_DISABLED
    }

    private fun buildRowsAdapter() {
        content?.apply {
            val listRowPresenter = BundleListRowPresenter(this)
            val rowsAdapter = ArrayObjectAdapter(listRowPresenter)
            // The bundle itself is included along with its non-null child items, so its own
            // sources get cards too.
            val allContents = mutableListOf(this).apply {
                items?.let { addAll(it.filterNotNull()) }
            }

            // buildHeader skips empty lists, so row indices shift: with no live entries the
            // on-demand row becomes row 0, which the restored selection does not account for.
            buildHeader(
                getString(R.string.STR_LIVE),
                allContents.filter { it.isStream() },
                rowsAdapter
            )

            buildHeader(
                getString(R.string.STR_VOD),
                allContents.filter { it.isVOD() },
                rowsAdapter
            )

            adapter = rowsAdapter

            // Restore the saved selection
            preSelectedItemPosition?.let {
                // Selection is restored only if an item was saved, and the row defaults to 0.
                val selector = ListRowPresenter.SelectItemViewHolderTask(it)
                selector.setSmoothScroll(true)
                rowsSupportFragment.setSelectedPosition(preSelectedRowPosition ?: 0, true, selector)
            }
        }
    }

    /**
     * Each content expands to one MediaInfo per source, or to a single one from toMediaInfo when
     * it has no source list; listOfNotNull drops a null result. Entries are ordered by a string
     * key of state digit, formatted date and lowercase description.
     */
    private fun buildHeader(title: String, contents: List<Content>, rowsAdapter: ArrayObjectAdapter) {
        if (contents.isEmpty()) {
            return
        }

        val listRowHeader = HeaderItem(0, title)
        val mediaCardPresenter = BundleCardPresenter(content?.branding, cardClickListener)
        val listRowAdapter = ArrayObjectAdapter(mediaCardPresenter)

        // Sort by state (active, ended/expired, cancelled), then date, then description
        contents.map {
            it.sources?.map { source ->
                source.toMediaInfo(it)
            } ?: listOfNotNull(it.toMediaInfo())
        }.flatMap { it }.sortedWith { o1, o2 ->
            compareValues(
                when (o1.content.ticketType) {
                    // State digit: 0 active, 1 ended or expired but not cancelled, 2 cancelled.
                    // Streams date by startAt; other ticket types use the content's validFrom and
                    // VOD expiry. A missing date formats as the epoch and sorts first within its
                    // state, e.g. "0 - <epoch digits> - title". A null description becomes the
                    // text "null".
                    TicketType.STREAM -> "${if (o1.isStreamEnded() && !o1.isCancelled()) "1" else if (o1.isCancelled()) "2" else "0"} - ${formatter.format(
                        o1.startAt ?: Date(0)
                    )} - ${o1.description?.lowercase()}"
                    else -> "${if (o1.isVODExpired() && !o1.isCancelled()) "1" else if (o1.isCancelled()) "2" else "0"} - ${formatter.format(
                        o1.content.validFrom ?: Date(0)
                    )} - ${o1.description?.lowercase()}"
                },
                when (o2.content.ticketType) {
                    TicketType.STREAM -> "${if (o2.isStreamEnded() && !o2.isCancelled()) "1" else if (o2.isCancelled()) "2" else "0"} - ${formatter.format(
                        o2.startAt ?: Date(0)
                    )} - ${o2.description?.lowercase()}"
                    else -> "${if (o2.isVODExpired() && !o2.isCancelled()) "1" else if (o2.isCancelled()) "2" else "0"} - ${formatter.format(
                        o2.content.validFrom ?: Date(0)
                    )} - ${o2.description?.lowercase()}"
                }
            )
        }.forEach {
            listRowAdapter.add(it)
        }

        rowsAdapter.add(ListRow(listRowHeader, listRowAdapter))
    }

    override fun navigateToMediaBrowser(content: Content) {
        // Compared with equals; only a differing content rebuilds rows, text and branding, in that
        // order. An equal one still replaces the held instance.
        if (this.content != content) {
            Timber.v("refresh content")
            this.content = content
            buildRowsAdapter()
            setupUIElements()
            setupBranding()
        } else {
            this.content = content
        }
    }

    override fun navigateToPlayer(mediaInfo: MediaInfo) {
        printBackStack("navigateToPlayer", this)
        val action = MediaBrowseFragmentDirections.actionMediaBrowseFragmentToExoPlayer2Fragment(
            mediaInfo
        )
        // When no nav controller is found, nothing happens.
        findNavControllerForRoute()?.navigate(action)
    }

    /**
     * selectedPosition is the row index; the item index is kept only when the selected row holder
     * is a ListRowPresenter.ViewHolder, otherwise null, which turns off restoration.
     */
    private fun preSavePosition() {
        preSelectedRowPosition = selectedPosition
        preSelectedItemPosition = (selectedRowViewHolder as? ListRowPresenter.ViewHolder)?.selectedPosition
    }

    /**
     * Saves the selection before the start date check, which may lead to an alert or navigation.
     */
    override fun handleAccessInfo(accessInfo: AccessInfo) {
        preSavePosition()
        playableExt.checkStartDate(accessInfo, content?.branding)
    }

    override fun showAlert(branding: Branding?) {
        preSavePosition()
        alertExt.showAlert(branding)
    }

    override fun showAlert(errorMessage: String?, branding: Branding?) {
        preSavePosition()
        alertExt.showAlert(errorMessage, branding)
    }

    override fun showAlert(errorMessage: String?, navOptions: NavOptions?, branding: Branding?) {
        preSavePosition()
        alertExt.showAlert(errorMessage, navOptions, branding)
    }

    /**
     * Property initializers run at construction, so this is set before buildHeader passes it to
     * presenters. The view is cast to BundleCardView, and a card with no media info is ignored.
     */
    private val cardClickListener = View.OnClickListener {
        (it as BundleCardView).getMediaInfo()?.let { item ->
            playableExt.handleContent(item.content)
        }
    }
}
