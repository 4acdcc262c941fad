/*
 * Checks how ScriptedDataLoader takes its description from the script itself and when it runs a
 * script in this JVM. The description comes from the leading IJ: comment lines and is read again
 * once the file changes. An in-process run is told apart by the pid that the script reports.
 */
package com.intellij.grid.scripting.impl

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class LoaderDescriptionTest {
  @TempDir
  lateinit var dir: Path

  @Test
  fun `describes the loader from the leading comment lines of its script`() {
    // Both // and # lines count, the unknown key is skipped, a backslash keeps a space in a value,
    // and the last line follows code, so its keys are never applied.
    val loader = ScriptedDataLoader(writeScript(dir, "My-Loader.csv.groovy",
                                                "// IJ: extensions=csv;txt displayName=My\\ Loader",
                                                "# IJ: unknown=1 tableFirstFormat=false",
                                                "println 1",
                                                "// IJ: displayName=Late extensions=json"))
    assertEquals("My-Loader.csv.groovy", loader.id)
    assertEquals("My Loader", loader.displayName)
    assertEquals(listOf("csv", "txt"), loader.associatedExtensions.toList())
    assertFalse(loader.isTableFirstFormat)
    // a.CSV is suitable although csv is listed in lower case: the extension check ignores case.
    assertTrue(loader.isSuitable(fileWithId(dir.resolve("a.CSV"))))
    assertFalse(loader.isSuitable(fileWithId(dir.resolve("a.json"))))

    val unnamed = ScriptedDataLoader(writeScript(dir, "Plain.tsv.groovy", "// IJ: extensions=tsv"))
    // Without a displayName, the name is the file name up to its first dot: Plain.tsv.groovy gives
    // Plain.
    assertEquals("Plain", unnamed.displayName)
    assertTrue(unnamed.isTableFirstFormat)
  }

  @Test
  fun `reads the script again after it was edited`() {
    val script = writeScript(dir, "Edited.groovy", "// IJ: extensions=csv displayName=Before")
    val loader = ScriptedDataLoader(script)
    assertEquals("Before", loader.displayName)
    // The pause gives the rewritten file a later modification time than the first write.
    Thread.sleep(50)
    writeScript(dir, "Edited.groovy", "// IJ: extensions=json displayName=After")
    assertEquals("After", loader.displayName)
    assertEquals(listOf("json"), loader.associatedExtensions.toList())
  }

  @Test
  fun `loads in this JVM when the script asks for no class path isolation`() {
    val loader = ScriptedDataLoader(writeScript(dir, "InProcess.groovy",
                                                "// IJ: noClassPathIsolation=true",
                                                "DATA_CONSUMER.consume(ProcessHandle.current().pid(), new File(FILE).name)"))
    val consumer = RecordingConsumer()
    loader.loadFromFile(project, fileWithId(dir.resolve("data.csv")), consumer)
    // FILE is bound to the data file's path.
    assertEquals(listOf(listOf(ProcessHandle.current().pid(), "data.csv")), consumer.rows)
  }
}
