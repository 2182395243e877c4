/*
 * Holds one crossword's frame and boxes as parsed from JSON, and finds which boxes form the word
 * through a given box in either direction. It also writes itself to a Parcel and reads itself
 * back. The parcel layout is: id, frame, a sudoku flag followed by the sudoku's size when present,
 * the box count, then for each box its id, frame, active flag and four neighbour indexes.
 * createFromParcel must read in exactly that order.
 */
package fi.selbenix.maggio.reader.crosswords

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.IntSize

/**
 * One crossword or sudoku on a page, as the page's content data describes it: its frame on the page
 * and its boxes, in page coordinates. A box that takes a letter is active; each box gives the
 * indexes (in [boxes]) of its neighbours across and down, and a word is a run of active boxes
 * joined by them.
 */
class CrosswordsModel(
  @SerializedName("id") val id: String,
  @SerializedName("frame") val frame: Frame,
  @SerializedName("boxes") val boxes: ArrayList<Box>,
  @SerializedName("sudoku") val sudoku: SudokuModel?,
) : Parcelable {

  class Frame(
    @SerializedName("x") val x: Float,
    @SerializedName("y") val y: Float,
    @SerializedName("width") val width: Float,
    @SerializedName("height") val height: Float,
  ) {
    fun rect(): RectF = RectF(x, y, x + width, y + height)
  }

  class Box(
    @SerializedName("id") val id: String,
    @SerializedName("frame") val frame: Frame,
    @SerializedName("active") val active: Boolean,
    @SerializedName("right") val right: Int?,
    @SerializedName("down") val down: Int?,
    @SerializedName("left") val left: Int?,
    @SerializedName("up") val up: Int?,
  ) {
    fun rect(): RectF = frame.rect()

    /**
     * Horizontal words follow right and left links; vertical words follow down and up links.
     */
    fun nextNeighbor(orientation: CrosswordsOrientation): Int? =
      if (orientation == CrosswordsOrientation.HORIZONTAL) right else down

    fun prevNeighbor(orientation: CrosswordsOrientation): Int? =
      if (orientation == CrosswordsOrientation.HORIZONTAL) left else up
  }

  fun rect(): RectF = frame.rect()

  /**
   * The ids of the boxes of the word that the box at [index] belongs to in the given orientation,
   * in reading order.
   */
  fun wordForBox(index: Int, orientation: CrosswordsOrientation): List<String> {
    // An index out of range, or a box that takes no letter, has no word.
    if (index !in boxes.indices || !boxes[index].active) return emptyList()

    var first = index
    val visited = mutableSetOf(index)
    // Walks back to the first box of the word, stopping at a missing, out-of-range, inactive or
    // already visited neighbour, so a looped chain of links still ends.
    while (true) {
      val previous = boxes[first].prevNeighbor(orientation) ?: break
      if (previous !in boxes.indices || !boxes[previous].active || !visited.add(previous)) break
      first = previous
    }

    // For example, with active boxes 4, 5 and 6 linked rightwards, wordForBox(6, HORIZONTAL) walks
    // back to 4 and then returns the ids of 4, 5 and 6.
    val word = mutableListOf(boxes[first].id)
    // The set is cleared so the forward walk may pass the boxes the backward walk saw.
    visited.clear()
    visited.add(first)
    var current = first
    while (true) {
      val next = boxes[current].nextNeighbor(orientation) ?: break
      if (next !in boxes.indices || !boxes[next].active || !visited.add(next)) break
      word.add(boxes[next].id)
      current = next
    }
    return word
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(id)
    writeFrame(parcel, frame)
    // Only the sudoku's size is parcelled; the flag tells the reader whether the two ints follow.
    parcel.writeInt(if (sudoku != null) 1 else 0)
    sudoku?.let {
      parcel.writeInt(it.size.width)
      parcel.writeInt(it.size.height)
    }
    parcel.writeInt(boxes.size)
    boxes.forEach { box ->
      parcel.writeString(box.id)
      writeFrame(parcel, box.frame)
      parcel.writeInt(if (box.active) 1 else 0)
      // A missing neighbour is written as -1, and readNeighbor turns any negative value back into
      // null.
      listOf(box.right, box.down, box.left, box.up).forEach { parcel.writeInt(it ?: -1) }
    }
  }

  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<CrosswordsModel> {

    private fun writeFrame(parcel: Parcel, frame: Frame) {
      parcel.writeFloat(frame.x)
      parcel.writeFloat(frame.y)
      parcel.writeFloat(frame.width)
      parcel.writeFloat(frame.height)
    }

    private fun readFrame(parcel: Parcel): Frame =
      Frame(parcel.readFloat(), parcel.readFloat(), parcel.readFloat(), parcel.readFloat())

    private fun readNeighbor(parcel: Parcel): Int? = parcel.readInt().takeIf { it >= 0 }

    override fun createFromParcel(parcel: Parcel): CrosswordsModel {
      // Ids are written from non-null strings, so these reads are non-null for parcels made by
      // writeToParcel.
      val id = parcel.readString()!!
      val frame = readFrame(parcel)
      val sudoku = if (parcel.readInt() == 1) SudokuModel(IntSize(parcel.readInt(), parcel.readInt())) else null
      val count = parcel.readInt()
      val boxes = ArrayList<Box>(count)
      repeat(count) {
        boxes.add(
          Box(
            id = parcel.readString()!!,
            frame = readFrame(parcel),
            active = parcel.readInt() == 1,
            right = readNeighbor(parcel),
            down = readNeighbor(parcel),
            left = readNeighbor(parcel),
            up = readNeighbor(parcel),
          )
        )
      }
      return CrosswordsModel(id, frame, boxes, sudoku)
    }

    override fun newArray(size: Int): Array<CrosswordsModel?> = arrayOfNulls(size)
  }
}
