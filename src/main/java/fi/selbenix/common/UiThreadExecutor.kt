package fi.selbenix.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

object UiThreadExecutor : Executor {

    private val handler: Handler?

    init {
        handler = try {
            Handler(Looper.getMainLooper())
        } catch (e: Exception) {
            // Without a usable main looper, posted commands are dropped
            null
        }
    }

    override fun execute(command: Runnable) {
        handler?.post(command)
    }
}
