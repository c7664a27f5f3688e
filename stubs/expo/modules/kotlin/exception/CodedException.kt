// Stand-in for Expo modules core's CodedException: an error with a code that JS can tell apart.
package expo.modules.kotlin.exception

open class CodedException(
  val code: String,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause)
