/*
 * Keeps the location engine's running configuration in private shared preferences so it can be
 * rebuilt later. save writes every field plus a running flag, and load returns a Config only while
 * that flag is set. clear wipes the whole file, so a later load returns null.
 */
package dev.teldavan.location

import android.content.Context
import android.content.SharedPreferences

data class Config(
  val apiBaseUrl: String,
  val token: String,
  val tokenExpiresAt: Long,
  val mode: Mode,
  val title: String,
  val body: String,
  val color: String?,
  val channelName: String,
  val resumeTitle: String,
  val resumeBody: String
) {
  /**
   * The write is synchronous, so a load right after save sees the new values. A null color removes
   * that key.
   */
  fun save(ctx: Context) {
    prefs(ctx).edit()
      .putBoolean("running", true)
      .putString("apiBaseUrl", apiBaseUrl)
      .putString("token", token)
      .putLong("tokenExpiresAt", tokenExpiresAt)
      .putString("mode", mode.wire)
      .putString("title", title)
      .putString("body", body)
      .putString("color", color)
      .putString("channelName", channelName)
      .putString("resumeTitle", resumeTitle)
      .putString("resumeBody", resumeBody)
      .commit() // synchronous write
  }

  companion object {
    private const val PREFS = "dev.teldavan.location"
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Null unless the `running` flag is set and a valid mode and base URL are stored. */
    fun load(ctx: Context): Config? {
      val p = prefs(ctx)
      if (!p.getBoolean("running", false)) return null
      // If Mode.from gives null for the stored value, including a missing one, no config is
      // returned.
      val mode = Mode.from(p.getString("mode", null)) ?: return null
      val url = p.getString("apiBaseUrl", null) ?: return null
      return Config(
        apiBaseUrl = url,
        token = p.getString("token", "") ?: "",
        tokenExpiresAt = p.getLong("tokenExpiresAt", 0L),
        mode = mode,
        title = p.getString("title", "") ?: "",
        body = p.getString("body", "") ?: "",
        color = p.getString("color", null),
        channelName = p.getString("channelName", "Location") ?: "Location",
        resumeTitle = p.getString("resumeTitle", "") ?: "",
        resumeBody = p.getString("resumeBody", "") ?: ""
      )
    }

    fun clear(ctx: Context) {
      // Unlike save, this write is applied asynchronously.
      prefs(ctx).edit().clear().apply()
    }
  }
}
