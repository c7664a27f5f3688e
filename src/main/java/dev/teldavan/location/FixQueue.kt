package dev.teldavan.location

import java.io.File

import org.json.JSONObject

/**
 * Durable FIFO of fixes awaiting upload, persisted as NDJSON and capped at
 * [maxFixes], shedding the oldest fixes first.
 */
class FixQueue(
  private val file: File,
  private val maxFixes: Int = MAX_FIXES
) {
  private val fixes = ArrayDeque<Fix>()

  @Volatile
  var size: Int = 0
    private set

  init {
    if (file.exists()) {
      var bad = false
      file.forEachLine { line ->
        if (line.isBlank()) return@forEachLine
        try {
          fixes.addLast(Fix.fromJson(JSONObject(line)))
        } catch (_: Throwable) {
          // Unparseable line: skip it.
          bad = true
        }
      }
      // Keep every valid fix; if the file held bad lines or exceeded the cap,
      // trim and write it back clean.
      val over = fixes.size > maxFixes
      // The file is rewritten at most once, just below.
      trimToCap(rewrite = false)
      if (bad || over) rewrite()
      size = fixes.size
    }
  }

  fun add(fix: Fix) {
    fixes.addLast(fix)
    // At the cap the whole file is rewritten to drop the oldest line. For example, the 3001st add
    // leaves 3000 lines. Below the cap it appends one line.
    if (fixes.size > maxFixes) trimToCap(rewrite = true)
    else file.appendText(fix.toJson().toString() + "\n")
    size = fixes.size
  }

  /** The oldest [max] fixes, without removing them. */
  fun peek(max: Int): List<Fix> = fixes.take(max)

  fun drop(count: Int) {
    // Asking for more than the queue holds just empties it.
    repeat(minOf(count, fixes.size)) { fixes.removeFirst() }
    rewrite()
    size = fixes.size
  }

  fun clear() {
    fixes.clear()
    file.delete()
    size = 0
  }

  private fun trimToCap(rewrite: Boolean) {
    while (fixes.size > maxFixes) fixes.removeFirst()
    if (rewrite) rewrite()
  }

  private fun rewrite() {
    // Writing to a temp file and renaming it leaves the old file whole if the write fails.
    val tmp = File(file.parentFile, file.name + ".tmp")
    tmp.bufferedWriter().use { w ->
      for (fix in fixes) {
        w.write(fix.toJson().toString())
        w.write("\n")
      }
    }
    // If the rename fails, the target is deleted and the rename tried once more.
    if (!tmp.renameTo(file)) {
      file.delete()
      tmp.renameTo(file)
    }
  }

  companion object {
    const val MAX_FIXES = 3000
  }
}
