/*
 * Checks that a script without noClassPathIsolation runs in another process, whose pid differs
 * from this JVM's. The consumer gets the runner's Running message first, then the script's calls
 * in the order they were made. Once the script processes are killed, the next load starts a new
 * one, which later loads reuse.
 */
package com.intellij.grid.scripting.impl

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class ScriptProcessTest {
  @TempDir
  lateinit var dir: Path

  private fun loadPid(loader: ScriptedDataLoader): Any? =
    RecordingConsumer().also { loader.loadFromFile(project, fileWithId(dir.resolve("data.csv")), it) }.rows.single().first()

  @Test
  fun `loads through the script in a separate script process`() {
    val loader = ScriptedDataLoader(writeScript(dir, "Remote.groovy",
                                                "DATA_CONSUMER.consumeColumns(['pid', 'file'] as String[], [Long, String] as Class[])",
                                                "DATA_CONSUMER.consumeMessage('started')",
                                                "DATA_CONSUMER.consume(ProcessHandle.current().pid(), new File(FILE).name)"))
    val consumer = RecordingConsumer()
    loader.loadFromFile(project, fileWithId(dir.resolve("data.csv")), consumer)
    val pid = consumer.rows.single().first()
    assertNotEquals(ProcessHandle.current().pid(), pid)
    assertEquals(listOf("message Running Remote.groovy", "columns [pid, file] [Long, String]", "message started", "row [$pid, data.csv]"),
                 consumer.events)
  }

  @Test
  fun `starts a new script process after the last one died`() {
    val loader = ScriptedDataLoader(writeScript(dir, "Pid.groovy", "DATA_CONSUMER.consume(ProcessHandle.current().pid())"))
    val first = loadPid(loader)
    // Kills each child process of this JVM and waits for it to exit, so that the next load finds
    // the process dead.
    ProcessHandle.current().children().forEach { it.destroyForcibly(); it.onExit().join() }
    val second = loadPid(loader)
    assertNotEquals(first, second)
    // A third load reports the second's pid, so the live process was reused.
    assertEquals(second, loadPid(loader))
  }
}
