package dev.teldavan.location

import org.json.JSONObject

/**
 * One queued point. Numeric fields other than the coordinate are nullable
 * and are left out of the JSON when unknown.
 */
data class Fix(
  val lat: Double,
  val lng: Double,
  val accuracy: Float?,
  val heading: Float?,
  val speed: Float?,
  val recordedAt: Long
) {
  /**
   * Null fields are left out here, and fromJson's has() checks turn them back into null.
   */
  fun toJson(): JSONObject = JSONObject().apply {
    put("lat", lat)
    put("lng", lng)
    if (accuracy != null) put("accuracy", accuracy)
    if (heading != null) put("heading", heading)
    if (speed != null) put("speed", speed)
    put("recordedAt", recordedAt)
  }

  companion object {
    /**
     * Missing lat, lng or recordedAt throws JSONException, and FixQueue skips that line.
     */
    fun fromJson(o: JSONObject): Fix = Fix(
      lat = o.getDouble("lat"),
      lng = o.getDouble("lng"),
      accuracy = if (o.has("accuracy")) o.getDouble("accuracy").toFloat() else null,
      heading = if (o.has("heading")) o.getDouble("heading").toFloat() else null,
      speed = if (o.has("speed")) o.getDouble("speed").toFloat() else null,
      recordedAt = o.getLong("recordedAt")
    )
  }
}
