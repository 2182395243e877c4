package fi.selbenix.common

@Suppress("UNCHECKED_CAST", "SafeCast")
fun <T: Any> Any.unsafeCast(): T {
    return this as T
}

@Suppress("UNCHECKED_CAST", "SafeCast")
fun <T: Any> safeUncheckedCast(item: Any?): T? {
    return if (item != null) {
        item as T
    } else {
        null
    }
}
