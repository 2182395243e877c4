package fi.selbenix.common

import android.os.Parcelable
import java.io.Serializable
import java.text.Normalizer
import java.util.Locale
import java.util.UUID
import kotlinx.parcelize.Parcelize

@Parcelize
@kotlinx.serialization.Serializable(with = GuidSerializer::class)
class Guid private constructor(private val string: String) : Parcelable, Serializable {
    val uuid: UUID?
        get() = try {
            UUID.fromString(string)
        }
        catch (throwable: Throwable) {
            Log.warn(throwable)
            null
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Guid) {
            return false
        }
        if (string != other.string) return false
        return true
    }

    override fun hashCode(): Int {
        return string.hashCode()
    }

    override fun toString(): String {
        return string
    }

    companion object {
        /**
         * Will return `true` only if the input string is non-null
         * and the number of characters is > 0 and < 1000.
         */
        private fun isValidGuidString(s: String?): Boolean {
            return s != null && s.length > 0 && s.length < 1000
        }

        /**
         * Lowercases the [String] and applies NFKD normalization to simplify comparison.
         */
        private fun normalizedString(s: String): String {
            return Normalizer.normalize(s.lowercase(Locale.ROOT), Normalizer.Form.NFKD)
        }

        /**
         * This init method is passed a [String]
         * and will return null if the string is empty or 1000 characters or longer.
         */
        @JvmStatic
        fun newGuid(string: String): Guid? {
            return if (!isValidGuidString(string)) {
                null
            } else Guid(normalizedString(string))
        }
    }
}
