/*
 * Expo coded error naming an unknown location mode, with no cause attached.
 */
package dev.teldavan.location

import expo.modules.kotlin.exception.CodedException

internal class InvalidModeException(mode: String) : CodedException(
  code = "ERR_TELDAVAN_LOCATION_MODE",
  message = "Unknown location mode '$mode'",
  cause = null
)
