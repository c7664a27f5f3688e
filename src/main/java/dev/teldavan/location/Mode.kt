/*
 * ACTIVE asks for fixes at 10 s and 10 m steps and flushes after 30 s, while IDLE uses 60 s, 50 m
 * and 5 minutes. from() matches wire names exactly, so "Active" also gives null.
 */
package dev.teldavan.location

/**
 * How closely to track: the interval and distance asked of the location provider, and how long
 * fixes wait before a flush. [wire] is the name JS sends and Config stores.
 */
enum class Mode(
  val wire: String,
  val intervalMs: Long,
  val minDistanceM: Float,
  val flushEveryMs: Long
) {
  ACTIVE("active", intervalMs = 10_000L, minDistanceM = 10f, flushEveryMs = 30_000L),
  IDLE("idle", intervalMs = 60_000L, minDistanceM = 50f, flushEveryMs = 300_000L);

  companion object {
    /** Null for an unknown or missing name. */
    fun from(wire: String?): Mode? = entries.firstOrNull { it.wire == wire }
  }
}
