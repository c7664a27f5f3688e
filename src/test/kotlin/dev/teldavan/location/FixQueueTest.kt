/*
 * Checks that FixQueue lives in its file. A new queue on the same file holds what an earlier one
 * added and dropped. A cap sheds the oldest fixes both in memory and on disk, and a smaller cap on
 * reopening trims further. Unreadable lines are skipped on load and removed from the file.
 */
package dev.teldavan.location

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class FixQueueTest {
  @get:Rule val dir = TemporaryFolder()

  /**
   * Fixes differ only in recordedAt, so list equality also checks their order.
   */
  private fun fix(at: Long) = Fix(52.0, 4.0, 5f, null, 1.5f, at)

  @Test fun aNewQueueOnTheSameFileHoldsTheFixes() {
    val file = File(dir.root, "q.jsonl")
    FixQueue(file).apply { add(fix(1)); add(fix(2)); add(fix(3)); drop(1) }

    val reopened = FixQueue(file)
    assertEquals(2, reopened.size)
    assertEquals(listOf(fix(2), fix(3)), reopened.peek(10))
  }

  @Test fun theCapShedsTheOldest() {
    val file = File(dir.root, "q.jsonl")
    val queue = FixQueue(file, maxFixes = 3)
    (1L..5L).forEach { queue.add(fix(it)) }

    assertEquals(listOf(3L, 4L, 5L), queue.peek(10).map { it.recordedAt })
    assertEquals(listOf(3L, 4L, 5L), FixQueue(file, maxFixes = 3).peek(10).map { it.recordedAt })
    assertEquals(2, FixQueue(file, maxFixes = 2).size)
  }

  @Test fun badLinesAreSkippedAndTheFileRewritten() {
    val file = File(dir.root, "q.jsonl")
    file.writeText(fix(1).toJson().toString() + "\nnot json\n{\"lat\":1}\n\n" + fix(2).toJson().toString() + "\n")

    val queue = FixQueue(file)
    assertEquals(listOf(fix(1), fix(2)), queue.peek(10))
    assertEquals(2, file.readLines().size)
  }
}
