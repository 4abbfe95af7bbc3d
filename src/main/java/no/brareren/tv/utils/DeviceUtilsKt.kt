@file:JvmName("DeviceUtilsKt")

package no.brareren.tv.utils

/**
 * Preference key for the stored instance id. Renaming it makes existing installs generate a new
 * id.
 */
const val INSTANCE_ID = "INSTANCE_ID"
