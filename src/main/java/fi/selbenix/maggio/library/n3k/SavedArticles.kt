/*
 * Exposes saved-article functions to evaluated code: "toggle" turns a publisher id into a Toggle
 * request, and "contains" checks that id against the current value of currentArticles. A Toggle
 * changes nothing itself; toggleSaved later hands its id to the injected callback. The no-argument
 * constructor pairs an empty BehaviorSubject with a no-op callback, so contains is false and
 * toggling does nothing.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

class SavedArticles(
    val currentArticles: CurrentValueObservable<Set<String>>,
    private val toggle: (String) -> Unit,
) : EvaluationNamespace {
    constructor() : this(
        CurrentValueObservable(BehaviorSubject.create()),
        toggle = {},
    )

    val name: String = "savedArticles"

    data class Toggle(
        var publisherId: String,
    )

    fun toggleSaved(value: Toggle) {
        toggle(value.publisherId)
    }

    fun contains(publisherId: String): Boolean {
        // A null current value counts as not saved instead of failing.
        return currentArticles.value?.contains(publisherId) == true
    }

    override operator fun get(name: String): Any? {
        if (name == "toggle") {
            return object : AnyFunc {
                override fun run(args: List<Any?>): Any? {
                    if (args.size != 1) {
                        throw RunError.BadNumberOfArguments(1, args.size)
                    }
                    // A null id yields null rather than an error, while a non-string id throws.
                    if (args[0] == null) {
                        return null
                    }
                    val publisherId = args[0] as? String
                        ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                    // Only the request is returned; the saved set changes when toggleSaved
                    // receives it.
                    return Toggle(publisherId)
                }
            }
        } else if (name == "contains") {
            return object : AnyFunc {
                override fun run(args: List<Any?>): Any? {
                    if (args.size != 1) {
                        throw RunError.BadNumberOfArguments(1, args.size)
                    }
                    if (args[0] == null) {
                        return null
                    }
                    val publisherId = args[0] as? String
                        ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                    // Qualified with this@SavedArticles so it reaches the outer contains.
                    return this@SavedArticles.contains(publisherId)
                }
            }
        }
        return null
    }
}
