/*
 * Expo fills these records from the JS options object by field name, and the nested notification
 * object becomes a NotificationRecord. A field that JS omits keeps the initializer given here, so
 * channelName falls back to "Location" and color to null.
 */
package dev.teldavan.location

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** The options of start(); missing keys default as Config.load does. */
class StartOptionsRecord : Record {
  @Field val apiBaseUrl: String = ""
  @Field val token: String = ""
  /** Milliseconds since the epoch; JS numbers arrive as Double. */
  @Field val tokenExpiresAt: Double = 0.0
  @Field val mode: String = ""
  @Field val notification: NotificationRecord = NotificationRecord()
}

/** The texts and look of the foreground notification. */
class NotificationRecord : Record {
  @Field val title: String = ""
  @Field val body: String = ""
  @Field val color: String? = null
  @Field val channelName: String = "Location"
  @Field val resumeTitle: String = ""
  @Field val resumeBody: String = ""
}
