package dev.teldavan.location

/**
 * Receiver for the engine's events.
 */
interface EngineListener {
  /** A fix to be queued. */
  fun onFix(fix: Fix)

  /** The server refused a batch with the given HTTP [status]. */
  fun onRefused(status: Int)

  /** A status update from the engine. */
  fun onStatus(status: Map<String, Any?>)

  /** A new token is needed. */
  fun onTokenRequired()
}
