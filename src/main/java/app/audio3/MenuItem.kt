/*
 * Menu entry value holding an id, a label, a drawable resource and an optional target class, with
 * equality, hashing and printing over all four fields.
 */
package app.audio3

import androidx.annotation.DrawableRes

class MenuItem(
  val id: Int,
  val text: String,
  @DrawableRes val ico: Int,
  val mClass: Class<*>?,
) {
  companion object {
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is MenuItem) return false
    if (id != other.id) return false
    if (text != other.text) return false
    if (ico != other.ico) return false
    if (mClass != other.mClass) return false
    return true
  }

  override fun hashCode(): Int {
    var result = id.hashCode()
    result = 31 * result + text.hashCode()
    result = 31 * result + ico.hashCode()
    // A null target class contributes 0, so entries without one still hash in step with equals.
    result = 31 * result + (mClass?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "MenuItem(id=$id, text=$text, ico=$ico, mClass=$mClass)"
  }
}
