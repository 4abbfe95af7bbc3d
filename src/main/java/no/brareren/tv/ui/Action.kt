package no.brareren.tv.ui

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One button of the alert screen: what it does and its label.
 */
@Parcelize
data class Action(val type: AlertFragment.Actions, val label: String) : Parcelable
