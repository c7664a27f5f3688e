package dev.teldavan.location

import expo.modules.kotlin.exception.CodedException

/**
 * No tracking was started, so there is no stored config to change.
 */
internal class NotRunningException : CodedException(
  code = "ERR_TELDAVAN_LOCATION_NOT_RUNNING",
  message = "Location tracking is not running",
  cause = null
)
