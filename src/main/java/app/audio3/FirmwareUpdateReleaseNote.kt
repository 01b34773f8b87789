/*
 * Value holder pairing a release-note title with its description, compared, hashed and printed by
 * both fields.
 */
package app.audio3

class FirmwareUpdateReleaseNote(val title: String, val description: String) {

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FirmwareUpdateReleaseNote) return false
    if (title != other.title) return false
    if (description != other.description) return false
    return true
  }

  /**
   * Combines the two field hashes with multiplier 31, covering the same fields equals compares.
   */
  override fun hashCode(): Int {
    var result = title.hashCode()
    result = 31 * result + description.hashCode()
    return result
  }

  override fun toString(): String {
    return "FirmwareUpdateReleaseNote(title=$title, description=$description)"
  }
}
