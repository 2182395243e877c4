/*
 * Holds a mutable Type for a touch, initially NONE.
 */
package fi.selbenix.maggio.reader.editions.compose

class TouchConnection {
  enum class Type {
    VERTICAL_HANDLED,

    UNHANDLED,

    PENDING,

    NONE
  }

  var type = Type.NONE
}
