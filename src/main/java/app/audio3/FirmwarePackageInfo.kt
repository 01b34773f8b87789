/*
 * Holds the result of a firmware update check: whether an update is supported and, when it is, the
 * latest version and download link. Construction rejects an enabled update that lacks either
 * value.
 */
package app.audio3

class FirmwarePackageInfo(
  private val supportUpdate: Boolean,
  val latestVersion: String?,
  val downloadUrl: String?,
) {

  init {
    // Throws IllegalArgumentException when supportUpdate is true and either field is null. With
    // supportUpdate false, any combination, including nulls, is accepted.
    require(!supportUpdate || (latestVersion != null && downloadUrl != null)) {
      """
            |Invalid firmware package configuration:
            |Update enabled (supportUpdate=true) requires both 
            |latestVersion and downloadURL
            """.trimMargin()
    }
  }

  override fun toString(): String {
    return buildString {
      append("FirmwarePackageInfo<")
      if (supportUpdate) {
        append("supportUpdate=true, ")
        append("latestVersion=$latestVersion, ")
        // Only the first 15 characters of the URL are printed, and a null URL prints as null.
        append("downloadURL=${downloadUrl?.take(15)}...")
      } else {
        append("supportUpdate=false")
      }
      append(">")
    }
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FirmwarePackageInfo) return false

    if (supportUpdate != other.supportUpdate) return false
    if (latestVersion != other.latestVersion) return false
    if (downloadUrl != other.downloadUrl) return false

    return true
  }

  override fun hashCode(): Int {
    // hashCode on a null field yields 0, so missing values still hash in step with equals.
    var result = if (supportUpdate) 1 else 0
    result = 31 * result + latestVersion.hashCode()
    result = 31 * result + downloadUrl.hashCode()
    return result
  }
}
