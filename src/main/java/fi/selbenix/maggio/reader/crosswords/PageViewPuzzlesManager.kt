/*
 * Builds, for one page, a controller, a file-backed store and a view for each crossword, puts the
 * views in one container and registers that container with the spread view as an auxiliary view.
 * Later calls lay the container out at unscaled page size while the host applies the scale, keep
 * focus on at most one puzzle, and invalidate detaches it all.
 */
package fi.selbenix.maggio.reader.crosswords

import fi.selbenix.common.Log
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.maggio.reader.model.Size
import fi.selbenix.maggio.reader.view.AuxiliaryView
import fi.selbenix.maggio.reader.view.SpreadView

import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class PageViewPuzzlesManager(
   hostView: SpreadView,
   pageId: String,
   private val model: CrosswordsPageModel,
   private val screenDensity: Float,
   private val storagePath: String,
   private val userDidStartFillingCrosswordCallback: () -> Unit
) : PuzzleController.PuzzleControllerListener {

  /**
   * Held weakly so the manager does not keep the spread view alive; the methods that need it
   * return early once it is gone.
   */
  private val hostView: WeakReference<SpreadView> = WeakReference(hostView)

  private val controllers: ArrayList<PuzzleController> = ArrayList()

  /**
   * Shared by every store on the page, so their file work runs on one background thread, one task
   * at a time.
   */
  private val fileSystemExecutor: ExecutorService = Executors.newSingleThreadExecutor()

  private var viewContainer: PuzzlesViewContainer? = null

  init {
    hostView.context?.let {
      viewContainer = PuzzlesViewContainer(
        it,
        ::updatePuzzlesLayouts,
        ::clearFocus
      )

      // Each store path joins the crossword id and the page id into one file name, e.g. id "c1" on
      // page "p4" gives the file "c1p4" under storagePath.
      model.crosswords.forEach { model ->
        val storage = PuzzleStore(File(this.storagePath, "${model.id}$pageId").absolutePath, this.fileSystemExecutor, UiThreadExecutor)

        val controller = PuzzleController(it, model, screenDensity, storage)

        controller.setListener(this)

        controllers.add(controller)

        viewContainer?.addView(controller.view)
      }

      hostView.addAuxiliaryView(AuxiliaryView(viewContainer))
    }
  }

  private fun clearFocus() {
    controllers.forEach { it.clearFocus() }
  }

  private fun updatePuzzlesLayouts() {
    controllers.forEach { it.layoutView() }
  }

  /**
   * Permanently removes the puzzles from the host view.
   */
  fun invalidate() {
    val view = hostView.get()
    if (view != null) {
      view.removeAuxiliaryView(viewContainer)
      viewContainer = null
      controllers.clear()
    }
  }

  /**
   * Called from a controller's boxTapped; the tapped controller itself is skipped so its new focus
   * survives.
   */
  override fun onFocusReceived(controller: PuzzleController) {
    controllers.forEach { if(controller !== it) it.clearFocus() }
  }

  /**
   * Notifies every puzzle on this page that the page has appeared.
   */
  fun puzzlesDidAppear() {
    controllers.forEach { it.didAppear() }
  }

  fun updateLayout(pageSize: Size, top: Int, left: Int, maxWidth: Int, maxHeight: Int) {
    val view = this.hostView.get() ?: return

    val scale = maxWidth / (pageSize.width * screenDensity)
    val heightScale = maxHeight / (pageSize.height * screenDensity)

    // right and bottom reduce to the page size in pixels plus the offset, e.g. maxWidth 540, page
    // width 360 and density 3 give scale 0.5 and right = left + 1080; the host then shrinks the
    // container by scale.
    val right = (maxWidth * (1 / scale)).toInt() + left
    val bottom = (maxHeight * (1 / heightScale)).toInt() + top

    viewContainer?.layout(left, top, right, bottom)

    val auxiliaryView = view.getAuxiliaryView(viewContainer)
    if (auxiliaryView == null) {
      Log.warn("Auxiliary view is null.")
      return
    }

    auxiliaryView.setOriginalScale(scale)
    auxiliaryView.setOriginalPosition(left, top)
  }

  override fun userDidEnterFirstCharacter(controller: PuzzleController) {
    this.userDidStartFillingCrosswordCallback()
  }
}
