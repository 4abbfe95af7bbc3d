/*
 * Supplies device identity and per-version timestamps backed by one private SharedPreferences
 * file. getInstanceId serves the cached ID, then the stored one, and only then generates and
 * stores a new one. getSerialNumber falls back to that ID when no hardware serial can be read.
 */
package no.brareren.tv.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import no.brareren.tv.TvApp
import timber.log.Timber
import java.util.Date
import java.util.Locale
import java.util.UUID

object DeviceUtils {
    private val prefs: SharedPreferences = TvApp.appContext.getSharedPreferences("BRAREREN_TV_SETTINGS", Context.MODE_PRIVATE)
    private var instanceId: String? = null
    private const val AMAZON_FEATURE_FIRE_TV = "amazon.hardware.fire_tv"

    fun getSerialNumber(): String? {
        var serial: String? = null

        try {
            // SystemProperties is reached by reflection; any failure is caught and the method
            // returns null.
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getMethod("get", String::class.java)

            // Properties are tried in this order, with Build.SERIAL last, and the first non-blank
            // value wins.
            var rawSerial = get.invoke(c, "gsm.sn1") as? String
            if (rawSerial.isNullOrBlank()) rawSerial = get.invoke(c, "ril.serialnumber") as? String
            if (rawSerial.isNullOrBlank()) rawSerial = get.invoke(c, "ro.serialno") as? String
            if (rawSerial.isNullOrBlank()) rawSerial = get.invoke(c, "sys.serialnumber") as? String
            if (rawSerial.isNullOrBlank()) rawSerial = Build.SERIAL

            // A blank result or the literal unknown is replaced by the instance ID.
            serial = if (rawSerial.isNullOrBlank() || rawSerial == "unknown") getInstanceId() else rawSerial
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return serial
    }

    fun getInstanceId(): String? {
        return if (instanceId == null) {
            readInstanceId()
        } else instanceId
    }

    private fun readInstanceId(): String? {
        instanceId = prefs.getString(INSTANCE_ID, null)
        if (instanceId == null) instanceId = generateInstanceId()
        return instanceId
    }

    private fun generateInstanceId(): String {
        val uuid = UUID.randomUUID().toString().toByteArray()
        val base64EncodedUuid = Base64.encodeToString(uuid, Base64.DEFAULT)
        // Takes the characters at even positions 0 to 26 of the Base64 text, giving a 14-character
        // uppercase ID.
        val newId = ("" + base64EncodedUuid[0] + base64EncodedUuid[2] + base64EncodedUuid[4]
                + base64EncodedUuid[6] + base64EncodedUuid[8] + base64EncodedUuid[10]
                + base64EncodedUuid[12] + base64EncodedUuid[14] + base64EncodedUuid[16]
                + base64EncodedUuid[18] + base64EncodedUuid[20] + base64EncodedUuid[22]
                + base64EncodedUuid[24] + base64EncodedUuid[26]).uppercase(Locale.getDefault())
        // The write is asynchronous through apply, but the in-memory field is set at once, so
        // later calls skip the preferences.
        prefs.edit().putString(INSTANCE_ID, newId).apply()
        instanceId = newId
        Timber.w("Generated new instance ID: $instanceId")
        return newId
    }

    fun getFirstNotifyTime(version: String): Long {
        // Returns the current time, not a stored one, until setFirstNotifyTime has saved a value
        // for this version.
        return prefs.getLong(version, Date().time)
    }

    fun setFirstNotifyTime(version: String) {
        // Writes only the first time for a version key; later calls keep the original timestamp.
        if (!prefs.contains(version)) prefs.edit().putLong(version, Date().time).apply()
    }

    fun isFireTv(context: Context): Boolean {
        return context.packageManager.hasSystemFeature(AMAZON_FEATURE_FIRE_TV)
    }
}

const val INSTANCE_ID = "INSTANCE_ID"
