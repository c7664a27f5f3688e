// Stand-in for the backend, which can't be had here: a small HTTP server on 127.0.0.1 that serves
// POST /drivers/location/batch as a backend would. It checks the Bearer token (401 unknown, 403
// refused), parses the body (400 unless {"fixes":[...]} with lat, lng and recordedAt in each) and
// keeps the accepted fixes in order for its caller to read. Other paths are 404.
package dev.teldavan.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

class BatchServer(port: Int = 0) : AutoCloseable {
  /** Tokens that may upload. */
  val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /** Tokens whose uploads are refused with 403. */
  val refused: MutableSet<String> = ConcurrentHashMap.newKeySet()

  /** Accepted fixes, in the order they came. */
  val fixes: MutableList<JSONObject> = CopyOnWriteArrayList()

  /** The number of fixes in each accepted batch. */
  val batches: MutableList<Int> = CopyOnWriteArrayList()

  private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
    createContext("/") { exchange -> exchange.use { respond(it, handle(it)) } }
    start()
  }

  val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

  private fun handle(exchange: HttpExchange): Int {
    if (exchange.requestURI.path != "/drivers/location/batch" || exchange.requestMethod != "POST") return 404
    val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    if (token in refused) return 403
    if (token !in tokens) return 401
    val batch = try {
      val array = JSONObject(exchange.requestBody.readBytes().decodeToString()).getJSONArray("fixes")
      (0 until array.length()).map { i ->
        array.getJSONObject(i).also { it.getDouble("lat"); it.getDouble("lng"); it.getLong("recordedAt") }
      }
    } catch (e: Exception) {
      return 400
    }
    fixes += batch
    batches += batch.size
    return 200
  }

  private fun respond(exchange: HttpExchange, status: Int) {
    val body = JSONObject().put("ok", status == 200).toString().toByteArray()
    exchange.sendResponseHeaders(status, body.size.toLong())
    exchange.responseBody.write(body)
  }

  override fun close() = server.stop(0)
}
