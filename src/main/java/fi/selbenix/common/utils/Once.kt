package fi.selbenix.common.utils

/**
 *  Can be used to block rerunning of any code inside a [Once.run] more than once.
 */
class Once() {
    private var done = false

    fun run(block: Runnable) {
        if (!done) {
            block.run()
            done = true
        }
    }
}
