/*
 * Picks and applies a date pattern chosen by runtime conditions. The first formatDate looks a
 * reference up in the evaluation namespace, checks that it holds ConditionalDateFormats, and hands
 * them to the second formatDate. The second evaluates each condition with the date and its
 * date-only flag in scope, then formats with the formatter at the index of the first condition
 * that holds. makeFromSpec builds those formatters ahead of time, one per condition, so the
 * condition and formatter lists share indices.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ConditionalDateFormat
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.Provider
import java.text.SimpleDateFormat
import java.util.Date

class DateFormatters(
    val specDateFormats: Map<String, List<ConditionalDateFormat>>,
    val dateFormatters: Map<String, List<SimpleDateFormat>>
) {
    @Suppress("ThrowsCount", "ThrowingAnExceptionFromFinallyBlock")
    fun formatDate(
        date: Date,
        dateOnlyDate: Boolean,
        formatReference: String,
        context: EvaluationContext
    ): String {
        // A name missing from the namespace fails here, before the formatter map is consulted.
        val dateFormatReference = context.namespace.get(formatReference)
            ?: throw FormatError(
                message = "No date format found",
                cause = null,
                mapOf("formatReference" to formatReference)
            )

        if (dateFormatReference !is List<*>) {
            throw FormatError(
                message = "Value wasn't a list",
                cause = null,
                mapOf(
                    "formatReference" to formatReference,
                    "format" to dateFormatReference,
                )
            )
        }
        // Only the first element is type-checked, and later elements are not inspected before the
        // cast; an empty list makes first() throw NoSuchElementException rather than FormatError.
        val first = dateFormatReference.first()

        // A null first element passes this check.
        if (first != null && first !is ConditionalDateFormat) {
            throw FormatError(
                message = "Value wasn't a list of ConditionalDateFormats",
                cause = null,
                mapOf(
                    "formatReference" to formatReference,
                    "format" to dateFormatReference
                )
            )
        }
        @Suppress("UNCHECKED_CAST")
        val conditionals: List<ConditionalDateFormat> = dateFormatReference as List<ConditionalDateFormat>

        return formatDate(date, dateOnlyDate, formatReference, conditionals,
            context = context)
    }

    @Suppress("ThrowsCount")
    fun formatDate(
        date: Date,
        dateOnlyDate: Boolean,
        formatReference: String,
        conditionalFormats: List<ConditionalDateFormat>,
        context: EvaluationContext
    ): String {
        // Conditions can refer to these two names; the overlay layers them over the caller's
        // namespace.
        val temporaryNamespace = MapNamespace(
            mapOf(
                "date" to date,
                "isDateOnlyDate" to dateOnlyDate
            )
        )
        val contextWithTemporaryNamespace = context.withOverlayNamespace(temporaryNamespace)
        // indexOfFirst stops at the first true condition, so later ones are not evaluated; for
        // conditions [false, true, true] the index is 1.
        val index = try {
            conditionalFormats.map { it.conditional }.indexOfFirst {
                evaluateConditional(it, contextWithTemporaryNamespace)
            }
        } catch (e: Throwable) {
            // Any throwable from evaluation, errors included, becomes a FormatError with the
            // original as cause and no context entries.
            throw FormatError("Date format evaluation error", e, emptyMap())
        }

        // An index of -1 means no condition held.
        if (index < 0) {
            throw FormatError(
                message = "No matching formatter found for date",
                cause = null,
                mapOf(
                    "formatReference" to formatReference,
                    "date" to date
                )
            )
        }

        // This list is looked up by the same reference but was built from the spec, while the
        // conditions came from the namespace, so the two lengths can differ.
        val formatters = dateFormatters.get(formatReference)
            ?: throw FormatError(
                message = "No date formatter found",
                cause = null,
                context = mapOf("formatReference" to formatReference)
            )

        // An index past the end of the formatter list is reported together with that index,
        // instead of surfacing as an index-out-of-bounds exception.
        if (index < formatters.size) {
            return formatters [index].format(date)
        } else {
            throw FormatError(
                message = "No date formatter found",
                cause = null,
                context = mapOf(
                    "formatReference" to formatReference,
                    "index" to index,
                )
            )
        }
    }

    /**
     * Carries a map of diagnostic values, such as the reference, date or index, alongside the
     * message and cause.
     */
    class FormatError(
        override val message: String,
        override val cause: Throwable?,
        val context: Map<String, Any>
    ) : Exception(message, cause)

    companion object {
        fun makeFromLayoutSpec(layoutSpec: LayoutSpecification): DateFormatters {
            return makeFromSpec(layoutSpec.dateFormats)
        }

        /**
         * Builds one SimpleDateFormat per condition from its pattern and the provider's locale at
         * build time, and keeps the spec map beside the result.
         */
        fun makeFromSpec(specDateFormats: Map<String, List<ConditionalDateFormat>>): DateFormatters {
            val dateFormats = specDateFormats.mapValues { (_, conditions) ->
                conditions.map {
                    SimpleDateFormat(it.dateFormat.pattern, Provider.static.localeContext.getLocale())
                }
            }
            return DateFormatters(specDateFormats, dateFormats)
        }
    }
}
