package app.common

import app.audio.CurvePoint
import audio.PEQParam as Influence

class MeasureCurve(val name: String, val curve: List<CurvePoint>, val influence: Influence?) {
  /**
   * Checks if this object is equal to another object.
   * @param other The object to be compared.
   * @return True if the objects are equal, false otherwise.
   */
  override fun equals(other: Any?): Boolean {
    when {
      this === other -> return true
      other !is MeasureCurve -> return false
      name != other.name -> return false
      // Lists compare element by element, so equal curves held in different list objects still
      // match.
      curve != other.curve -> return false
      influence != other.influence -> return false
    }

    return true
  }

  /**
   * Calculates the hash code for this curve based on its name, curve, and influence.
   * @return The hash code of this curve.
   */
  override fun hashCode(): Int {
    var result = name.hashCode()
    result = 31 * result + curve.hashCode()
    // A null influence contributes 0, which keeps hashCode consistent with equals for curves
    // without influence.
    result = 31 * result + (influence?.hashCode() ?: 0)
    return result
  }

  override fun toString(): String {
    return "MeasureCurve(name=$name, curve=$curve, inf=$influence)"
  }
}
