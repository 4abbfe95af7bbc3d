/*
 * Builds a leanback card that shows a media item's thumbnail, title, description, a status badge
 * and, while focused, VOD expiry details. The init block inflates the layout and puts small left
 * icons on the expiry and availability labels. applyMediaInfo stores the item, runs the expiration
 * and badge binders, tints the text with the branding color and loads the thumbnail. setFocused
 * only changes the focus flag and reruns the expiration binder, so the expiry rows appear only on
 * the focused card. Every binder reads the stored mediaInfo field, so that field must be set
 * before any binder runs.
 */
package no.brareren.tv.ui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.BaseCardView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import no.brareren.tv.R
import no.brareren.tv.models.Branding
import no.brareren.tv.models.MediaInfo
import no.brareren.tv.models.TicketType
import no.brareren.tv.utils.ColorFilterUtils
import no.brareren.tv.utils.SpannableFormatter
import no.brareren.tv.utils.durationToDays
import no.brareren.tv.utils.formatDuration
import no.brareren.tv.utils.getResizedDrawable
import no.brareren.tv.utils.gone
import no.brareren.tv.utils.hide
import no.brareren.tv.utils.parseColor
import no.brareren.tv.utils.show

class BundleCardView(branding: Branding?, context: Context) :
  BaseCardView(context, null, R.style.BundleCaredStyle) {
  /**
   * Read by every binder, including on each setFocused call. It is null until applyMediaInfo or
   * setMediaInfo runs.
   */
  private var mediaInfo: MediaInfo? = null

  private val formatter = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

  /**
   * Used for the planned-stream badge. The month name follows the device locale.
   */
  private val startTimeFormatter = SimpleDateFormat("MMM dd, HH:mm", Locale.getDefault())

  /**
   * Black placeholder, used both when there is no thumb URL and when Glide fails to load the
   * image.
   */
  private val defBanner = ColorDrawable(ContextCompat.getColor(context, R.color.pure_black))

  /**
   * Gates bindExpiration. It is false after construction, so the expiry labels stay gone until
   * setFocused(true) is called.
   */
  private var hasFocus: Boolean = false

  fun getMediaInfo(): MediaInfo? {
    return mediaInfo
  }

  /**
   * Replaces the item without rebinding any view. The next setFocused call rebinds the expiry rows
   * from the new item, while the badge and title keep the old one.
   */
  fun setMediaInfo(mediaInfo: MediaInfo?) {
    this.mediaInfo = mediaInfo
  }

  fun applyMediaInfo(branding: Branding?, mediaInfo: MediaInfo) {
    this.mediaInfo = mediaInfo

    findViewById<TextView>(R.id.tvTitle).text = mediaInfo.title
    findViewById<TextView>(R.id.tvDescription).text = mediaInfo.description

    // These calls must follow the assignment above because they read the field, not the parameter.
    bindExpiration()
    bindBadge()
    bindCoverIco()

    // Runs after bindExpiration has set the label texts. Index 0 of compoundDrawables is the left
    // icon set in init. If no color parses, the default colors stay.
    parseColor(branding?.foregroundColor)?.let {
      findViewById<TextView>(R.id.tvTitle).setTextColor(it)
      findViewById<TextView>(R.id.tvDescription).setTextColor(it)
      findViewById<TextView>(R.id.tvExpiration).setTextColor(it)
      findViewById<TextView>(R.id.tvAvailability).setTextColor(it)
      findViewById<TextView>(R.id.tvExpiration).compoundDrawables[0]?.setTint(
        it
      )
      findViewById<TextView>(R.id.tvAvailability).compoundDrawables[0]?.setTint(
        it
      )
    }

    // CenterCrop runs before RoundedCorners, so the corners are rounded on the cropped image
    // rather than on the source image.
    val options = RequestOptions()
      .transform(
        CenterCrop(),
        RoundedCorners(
          context.resources.getDimensionPixelSize(R.dimen.card_radius)
        )
      )

    // When thumb is null, the ColorDrawable itself is loaded, so the card still gets the same crop
    // and rounded corners in black.
    Glide.with(context)
      .load(mediaInfo.thumb ?: defBanner)
      .apply(options)
      .error(defBanner)
      .diskCacheStrategy(DiskCacheStrategy.ALL)
      .into(findViewById<ImageView>(R.id.ivThumb))
  }

  /**
   * Resets the secondary badge, the thumbnail filter and the cover icon first, so a reused card
   * does not keep the previous item's state. The badge is then chosen by the cancelled flag first
   * and by the ticket type after that.
   */
  private fun bindBadge() {
    findViewById<TextView>(R.id.tvBadge2).hide()
    findViewById<ImageView>(R.id.ivThumb).colorFilter = null
    findViewById<ImageView>(R.id.ivCoverIcon).hide()

    // The check is written as == true, so a null flag counts as not cancelled. A cancelled item
    // shows CANCELED even if its stream would count as live.
    mediaInfo?.let { mediaInfo ->
      if (mediaInfo.content.isCancelled == true) {
        findViewById<TextView>(R.id.tvBadge).hide()
        findViewById<TextView>(R.id.tvBadge2).show()
        findViewById<TextView>(R.id.tvBadge2).text =
          SpannableFormatter.bold(
            context.getString(
              R.string.STR_CANCELED
            ).uppercase()
          )
        findViewById<ImageView>(R.id.ivThumb).colorFilter = grayScaleFilter
      } else {
        when (mediaInfo.content.ticketType) {
          TicketType.STREAM -> {
            // The checks run in order, and the first match wins. For example, a stream for which
            // both isStreamLive and isStreamPlanned hold shows LIVE NOW.
            if (mediaInfo.isStreamLive()) {
              findViewById<TextView>(R.id.tvBadge).show()
              findViewById<ImageView>(R.id.ivCoverIcon).show()
              findViewById<TextView>(R.id.tvBadge).text =
                SpannableFormatter.bold(
                  context.getString(
                    R.string.STR_LIVE_NOW
                  ).uppercase()
                )
              findViewById<ImageView>(R.id.ivCoverIcon).setImageResource(R.drawable.ic_play)
            } else if (mediaInfo.isStreamEnded()) {
              findViewById<TextView>(R.id.tvBadge).hide()
              findViewById<TextView>(R.id.tvBadge2).show()
              findViewById<TextView>(R.id.tvBadge2).text =
                context.getString(R.string.STR_ENDED).uppercase()
              findViewById<ImageView>(R.id.ivThumb).colorFilter = grayScaleFilter
            } else if (mediaInfo.isStreamExpired()) {
              findViewById<TextView>(R.id.tvBadge).hide()
              findViewById<TextView>(R.id.tvBadge2).show()
              findViewById<TextView>(R.id.tvBadge2).text =
                context.getString(R.string.STR_EXPIRED).uppercase()
              findViewById<ImageView>(R.id.ivThumb).colorFilter = grayScaleFilter
            } else if (mediaInfo.isStreamPlanned()) {
              findViewById<TextView>(R.id.tvBadge).show()
              findViewById<ImageView>(R.id.ivCoverIcon).show()
              // The text is the live-on string, a space, then startAt formatted as month, day and
              // hour:minute.
              findViewById<TextView>(R.id.tvBadge).text =
                "${context.getString(R.string.STR_LIVE_ON)} ${
                  startTimeFormatter.format(
                    mediaInfo.startAt
                  )
                }"
              findViewById<ImageView>(R.id.ivCoverIcon).setImageResource(R.drawable.ic_clock)
            } else {
              // When no state matches, the text is cleared as well as hidden, so stale text cannot
              // reappear if the badge is shown later.
              findViewById<TextView>(R.id.tvBadge).text = ""
              findViewById<TextView>(R.id.tvBadge).hide()
              findViewById<ImageView>(R.id.ivCoverIcon).hide()
            }
          }

          TicketType.VOD -> {
            // The badge is shown before the expiry check; the expired branch then hides it again
            // and uses the secondary badge instead.
            findViewById<TextView>(R.id.tvBadge).show()
            if (mediaInfo.isVODExpired()) {
              findViewById<TextView>(R.id.tvBadge).hide()
              findViewById<TextView>(R.id.tvBadge2).show()
              findViewById<TextView>(R.id.tvBadge2).text =
                context.getString(R.string.STR_EXPIRED).uppercase()
              findViewById<ImageView>(R.id.ivThumb).colorFilter = grayScaleFilter
            } else {
              if (mediaInfo.isVODPlanned()) {
                // A missing source or duration is formatted as 0.
                findViewById<TextView>(R.id.tvBadge).text =
                  "${formatDuration(mediaInfo.source?.duration ?: 0L)}"
                findViewById<ImageView>(R.id.ivCoverIcon).show()
                findViewById<ImageView>(R.id.ivCoverIcon).setImageResource(
                  R.drawable.ic_clock
                )
              } else if (mediaInfo.isVODNotExpired()) {
                findViewById<TextView>(R.id.tvBadge).text =
                  "${formatDuration(mediaInfo.source?.duration ?: 0L)}"
                findViewById<ImageView>(R.id.ivCoverIcon).show()
                findViewById<ImageView>(R.id.ivCoverIcon).setImageResource(R.drawable.ic_play)
              }
            }
          }

          else -> {
            // Other ticket types hide only the main badge; the reset above has already hidden the
            // secondary badge and the cover icon.
            findViewById<TextView>(R.id.tvBadge).hide()
          }
        }
      }

    } ?: kotlin.run {
      findViewById<TextView>(R.id.tvBadge).hide()
    }
  }

  /**
   * An unfocused card, a null item or a non-VOD item collapses both labels with gone and returns
   * early.
   */
  private fun bindExpiration() {
    if (!hasFocus || (mediaInfo == null || !mediaInfo!!.isVOD())) {
      findViewById<TextView>(R.id.tvExpiration).gone()
      findViewById<TextView>(R.id.tvAvailability).gone()
      return
    }

    mediaInfo?.let { mediaInfo ->
      mediaInfo.content.let { content ->

        if (content.isExpired()) {
          findViewById<TextView>(R.id.tvAvailability).gone()
          findViewById<TextView>(R.id.tvExpiration).show()
          // If expiresAt is null, this falls back to Date(0), the epoch.
          findViewById<TextView>(R.id.tvExpiration).text = "${
            context.getString(
              R.string.STR_EXPIRED
            )
          }: ${formatter.format(content.expiresAt ?: Date(0))}"
        } else {
          content.expiresAt?.let {
            findViewById<TextView>(R.id.tvExpiration).text = "${
              context.getString(
                R.string.STR_EXPIRES
              )
            }: ${formatter.format(it)}"
            findViewById<TextView>(R.id.tvExpiration).show()
          } ?: kotlin.run {
            findViewById<TextView>(R.id.tvExpiration).gone()
          }

          // The availability period from expirationMs is converted with durationToDays and passed
          // as the format argument.
          content.expirationMs?.let {
            findViewById<TextView>(R.id.tvAvailability).text =
              context.getString(R.string.STR_AVAILABLE, durationToDays(it))
            findViewById<TextView>(R.id.tvAvailability).show()
          } ?: kotlin.run {
            findViewById<TextView>(R.id.tvAvailability).gone()
          }
        }
      }
    }

  }

  /**
   * Rebinds only the expiry rows; the badge and thumbnail are left unchanged.
   */
  fun setFocused(hasFocus: Boolean) {
    this.hasFocus = hasFocus
    bindExpiration()
  }

  private fun bindCoverIco() {
  }

  /**
   * Kotlin runs initializers in declaration order, so this block runs before grayScaleFilter below
   * is assigned. Nothing here may apply that filter.
   */
  init {
    LayoutInflater.from(context).inflate(R.layout.bundle_card, this)
    isFocusable = true
    hasFocus = false

    // This left drawable is the one applyMediaInfo tints through compoundDrawables[0].
    findViewById<TextView>(R.id.tvExpiration)?.setCompoundDrawables(
      getResizedDrawable(context, R.drawable.ic_hourglass, 14), null, null, null
    )

    findViewById<TextView>(R.id.tvAvailability)?.setCompoundDrawables(
      getResizedDrawable(context, R.drawable.ic_eye_open, 14), null, null, null
    )
  }

  /**
   * Applied to the thumbnail for cancelled, ended and expired items, and cleared at the start of
   * every bindBadge call.
   */
  private var grayScaleFilter = ColorFilterUtils.brightnessSaturationFilter(-100.0f, 0.0f)
}
