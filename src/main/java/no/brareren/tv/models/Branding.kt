/*
 * Parcelable branding values, a logo plus foreground, background, button normal and selected, and
 * countdown colours, all kept as nullable strings.
 */
package no.brareren.tv.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Branding(
    var logo: String?,
    var foregroundColor: String?,
    var backgroundColor: String?,
    var buttonTextNormalColor: String?,
    var buttonNormalColor: String?,
    var buttonTextSelectedColor: String?,
    var buttonSelectedColor: String?,
    var countdownForegroundColor: String?
) : Parcelable
