/*
 * Holds the two navigation arguments of the warning screen and moves them into and out of a Bundle
 * or a SavedStateHandle under the keys "accessInfo" and "branding". For each value, the writers
 * check at runtime whether its class is Parcelable or Serializable and store it that way. If the
 * class is neither, they throw UnsupportedOperationException. The readers need both keys to be
 * present and accessInfo to be non-null, but branding may hold null. So a round trip through
 * toBundle then fromBundle, or toSavedStateHandle then fromSavedStateHandle, returns equal
 * arguments.
 */
package no.brareren.tv.ui

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable
import kotlin.jvm.JvmStatic
import no.brareren.tv.models.AccessInfo
import no.brareren.tv.models.Branding

data class WarningFragmentArgs(
    val accessInfo: AccessInfo,
    val branding: Branding?
) : NavArgs {
    /**
     * Parcelable is checked before Serializable, so a class that implements both is always stored
     * with putParcelable.
     */
    fun toBundle(): Bundle {
        val result = Bundle()
        if (Parcelable::class.java.isAssignableFrom(AccessInfo::class.java)) {
            result.putParcelable("accessInfo", this.accessInfo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AccessInfo::class.java)) {
            result.putSerializable("accessInfo", this.accessInfo as Serializable)
        } else {
            throw UnsupportedOperationException(AccessInfo::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }

        if (Parcelable::class.java.isAssignableFrom(Branding::class.java)) {
            // The cast is to a nullable type, so a null branding is still written under its key.
            // The readers need that key to exist even when its value is null.
            result.putParcelable("branding", this.branding as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Branding::class.java)) {
            result.putSerializable("branding", this.branding as Serializable?)
        } else {
            throw UnsupportedOperationException(Branding::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }

        return result
    }

    /**
     * Uses the same type checks and key names as toBundle, so fromSavedStateHandle can read the
     * result back.
     */
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        if (Parcelable::class.java.isAssignableFrom(AccessInfo::class.java)) {
            result.set("accessInfo", this.accessInfo as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(AccessInfo::class.java)) {
            result.set("accessInfo", this.accessInfo as Serializable)
        } else {
            throw UnsupportedOperationException(AccessInfo::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }

        if (Parcelable::class.java.isAssignableFrom(Branding::class.java)) {
            result.set("branding", this.branding as Parcelable?)
        } else if (Serializable::class.java.isAssignableFrom(Branding::class.java)) {
            result.set("branding", this.branding as Serializable?)
        } else {
            throw UnsupportedOperationException(Branding::class.java.name +
                    " must implement Parcelable or Serializable or must be an Enum.")
        }

        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): WarningFragmentArgs {
            // The bundle's class loader is set before any value is read so that the app's own
            // Parcelable classes can be restored from it.
            bundle.classLoader = WarningFragmentArgs::class.java.classLoader
            if (bundle.containsKey("accessInfo")) {
                if (!Parcelable::class.java.isAssignableFrom(AccessInfo::class.java) &&
                    !Serializable::class.java.isAssignableFrom(AccessInfo::class.java)
                ) {
                    throw UnsupportedOperationException(
                        AccessInfo::class.java.name +
                                " must implement Parcelable or Serializable or must be an Enum."
                    )
                }

                // A stored null passes this nullable cast and is rejected by the null check below.
                // A value of some other type under this key fails the cast with
                // ClassCastException.
                val accessInfo = bundle["accessInfo"] as AccessInfo?
                if (accessInfo != null) {
                    if (bundle.containsKey("branding")) {
                        if (!Parcelable::class.java.isAssignableFrom(Branding::class.java) &&
                            !Serializable::class.java.isAssignableFrom(Branding::class.java)
                        ) {
                            throw UnsupportedOperationException(
                                Branding::class.java.name +
                                        " must implement Parcelable or Serializable or must be an Enum."
                            )
                        }

                        // Only the presence of the key is required here, so a stored null gives
                        // arguments with a null branding.
                        val branding = bundle["branding"] as Branding?
                        return WarningFragmentArgs(accessInfo, branding)
                    } else {
                        // A bundle that holds only "accessInfo" ends here, even though branding
                        // itself may be null.
                        throw IllegalArgumentException("Required argument \"branding\" is missing and does not have an android:defaultValue")
                    }
                } else {
                    throw IllegalArgumentException("Argument \"accessInfo\" is marked as non-null but was passed a null value.")
                }
            } else {
                throw IllegalArgumentException(
                    "Required argument \"accessInfo\" is missing and does not have an android:defaultValue"
                )
            }
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): WarningFragmentArgs {
            // Follows the same order as fromBundle: check accessInfo's key, type and non-null
            // value, then check branding's key. A SavedStateHandle holds the objects themselves,
            // so no class loader is set.
            if (savedStateHandle.contains("accessInfo")) {
                if (!Parcelable::class.java.isAssignableFrom(AccessInfo::class.java) &&
                    !Serializable::class.java.isAssignableFrom(AccessInfo::class.java)
                ) {
                    throw UnsupportedOperationException(
                        AccessInfo::class.java.name +
                                " must implement Parcelable or Serializable or must be an Enum."
                    )
                }

                val accessInfo = savedStateHandle.get<AccessInfo>("accessInfo")
                if (accessInfo != null) {
                    if (savedStateHandle.contains("branding")) {
                        if (!Parcelable::class.java.isAssignableFrom(Branding::class.java) &&
                            !Serializable::class.java.isAssignableFrom(Branding::class.java)
                        ) {
                            throw UnsupportedOperationException(
                                Branding::class.java.name +
                                        " must implement Parcelable or Serializable or must be an Enum."
                            )
                        }

                        val branding = savedStateHandle.get<Branding>("branding")
                        return WarningFragmentArgs(accessInfo, branding)
                    } else {
                        throw IllegalArgumentException("Required argument \"branding\" is missing and does not have an android:defaultValue")
                    }
                } else {
                    throw IllegalArgumentException("Argument \"accessInfo\" is marked as non-null but was passed a null value")
                }
            } else {
                throw IllegalArgumentException("Required argument \"accessInfo\" is missing and does not have an android:defaultValue")
            }
        }
    }
}
