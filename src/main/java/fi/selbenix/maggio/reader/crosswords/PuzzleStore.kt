/*
 * Persists a puzzle's fill state (box id to entered character) as serialized bytes in one file at
 * path, doing all file work on fileSystemExecutor and handing results back through
 * mainThreadExecutor. loadState applies the stored map to the given view model before calling
 * completion, and saveState snapshots the map on the caller's thread before the background write.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Helpers
import java.io.File
import java.util.concurrent.Executor

class PuzzleStore(
  private val path: String,
  private val fileSystemExecutor: Executor,
  private val mainThreadExecutor: Executor,
) {
  /**
   * Safe cast that yields null instead of throwing when the receiver is not a T.
   */
  inline fun <reified T : Any> Any?.cast(): T? {
    return this as? T
  }

  fun exists(completion: (Boolean) -> Unit) {
    fileSystemExecutor.execute {
      val info = File(path).exists()

      mainThreadExecutor.execute {
        completion(info)
      }
    }
  }

  fun loadState(viewModel: PuzzleViewModel, completion: (PuzzleViewModel) -> Unit) {
    fileSystemExecutor.execute {
      if (File(path).exists()) {
        val data = Helpers.loadBytesFromDisk(File(path))

        if (data != null) {
          val map = Helpers.deserialize(data)?.cast<Map<String, String>>()

          if (map != null) {
            mainThreadExecutor.execute {
              viewModel.setFillState(map)

              completion(viewModel)
            }
          }
        }
      } else {
        mainThreadExecutor.execute {
          completion(viewModel)
        }
      }
    }
  }

  fun saveState(viewModel: PuzzleViewModel) {
    // Read on the calling thread, so the background write works from the separate map that
    // fillState builds rather than from the live box models.
    val fillState = viewModel.fillState()

    fileSystemExecutor.execute {
      val file = File(path)
      val data = Helpers.serialize(fillState)

      if (data != null) {
        Helpers.saveBytesToDisk(file, data)
      }
    }
  }

}
