/*
 * Checks that running a BufferedJournal through DispatchTask trims the oldest files and rebuilds
 * the journal file. Each test builds a temporary folder of five-byte files and calls initialize()
 * on the journal. It then runs the task and asserts which files remain and what the journal file
 * holds. The journal has to be initialized and open before a run has any effect.
 */
package app.task

import cache.BufferedJournal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class JournalTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Every file holds five bytes and gets a modification time of 1000 ms times its 1-based
     * position, so earlier names are older: a=1000, b=2000, c=3000.
     */
    private fun folderWith(vararg names: String) = tmp.newFolder().also { dir ->
        names.forEachIndexed { i, name -> File(dir, name).apply { writeText("12345"); setLastModified(1000L * (i + 1)) } }
    }

    @Test
    fun trimsTheOldestFilesAndRebuildsTheJournal() {
        val dir = folderWith("a", "b", "c")
        val journal = BufferedJournal(dir, 10)
        journal.initialize()
        // Three files make 15 bytes. With 10 given to the journal, the test expects only the
        // oldest, a, to be removed (15 − 5 = 10) and a REMOVE a line appended.
        DispatchTask(journal, 6).run()
        assertEquals(listOf("b", "c", "journal"), dir.list()!!.sorted())
        assertTrue(File(dir, "journal").readText().endsWith("REMOVE a\n"))

        // A redundant-op count of 2000 makes the next run expected to rebuild. The counter returns
        // to 0 and the journal is rewritten as one CLEAN line per remaining file with its size,
        // without the REMOVE history.
        journal.redundantOpCount = 2000
        DispatchTask(journal, 6).run()
        assertEquals(0, journal.redundantOpCount)
        assertEquals("CLEAN b 5\nCLEAN c 5\n", File(dir, "journal").readText())
    }

    @Test
    fun doesNothingUnlessInitializedAndOpen() {
        val dir = folderWith("a")
        // A limit of 0 would let a trim delete everything, so a surviving file a shows the run did
        // nothing, first before initialize() and then while closed.
        val journal = BufferedJournal(dir, 0)
        DispatchTask(journal, 6).run()
        assertTrue(File(dir, "a").exists())
        journal.initialize()
        journal.closed = true
        DispatchTask(journal, 6).run()
        assertTrue(File(dir, "a").exists())
    }

    @Test
    fun failedTrimAndRebuildAreFlagged() {
        val dir = folderWith("a")
        // The non-empty folder full gets modification time 1, the oldest, so it is the first trim
        // candidate. File.delete cannot remove a non-empty directory, so the trim is expected to
        // fail.
        File(dir, "full/x").apply { parentFile!!.mkdirs(); writeText("x") }
        File(dir, "full").setLastModified(1)
        val journal = BufferedJournal(dir, 0)
        journal.initialize()
        // Replacing the journal file with a directory of the same name keeps the forced rebuild
        // from writing it, so the rebuild-failed flag is expected too.
        File(dir, "journal").delete()
        File(dir, "journal").mkdir()
        journal.redundantOpCount = 2000
        DispatchTask(journal, 6).run()
        assertTrue(journal.mostRecentTrimFailed)
        assertTrue(journal.mostRecentRebuildFailed)
    }
}
