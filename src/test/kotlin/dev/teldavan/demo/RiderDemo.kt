/*
 * Launches the rider app's activity under Robolectric, then drives the tracking module through
 * Harness. It starts tracking, sends three fixes ten seconds apart, advances 30 s so the active
 * mode's flush runs, and stops. Along the way it prints each event, the status and every fix the
 * server received. Nothing is asserted, because the printed output is the demo itself.
 */
package dev.teldavan.demo

import dev.teldavan.demo.rider.MainActivity
import dev.teldavan.location.Harness
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The demo: the rider app starts, the Expo host creates the module and starts tracking against
 * the stand-in backend, a few GPS fixes come in and are uploaded, then tracking stops.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
class RiderDemo {
  @Test fun ride() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    println("launched ${activity.javaClass.simpleName} for \"${activity.reactActivityDelegate.mainComponentName}\"")

    Harness().use { h ->
      h.host.setEventListener { name, body -> println("event $name $body") }
      println("start against ${h.server.baseUrl}")
      h.start()
      h.fix(52.3702, 4.8952)
      h.fix(52.3710, 4.8960)
      h.fix(52.3721, 4.8973)
      h.advance(30_000)
      println("getStatus ${h.status()}")
      h.server.fixes.forEach { println("server received $it") }
      h.stop()
      println("after stop, getStatus ${h.status()}")
    }
  }
}
