/*
 * initialize or rebuildJournal must run first. It rewrites the journal with one CLEAN line per
 * file and opens journalWriter for appending. trimToSize needs that writer to append its REMOVE
 * lines. Each REMOVE raises redundantOpCount, which journalRebuildRequired checks.
 */
package cache

import okio.BufferedSink
import okio.Okio
import java.io.File
import java.io.IOException

// The files of one folder, kept to maxSize bytes and listed in the folder's journal file.
class BufferedJournal(val directory: File, val maxSize: Long) {
    private val journalFile = File(directory, "journal")
    var initialized = false
    var closed = false
    var mostRecentTrimFailed = false
    var mostRecentRebuildFailed = false
    var redundantOpCount = 0
    lateinit var journalWriter: BufferedSink

    @Synchronized
    fun initialize() {
        rebuildJournal()
        initialized = true
    }

    /**
     * Lists every file but the journal, oldest modification first; a folder that cannot be listed
     * gives an empty list.
     */
    private fun files() = directory.listFiles().orEmpty().filter { it != journalFile }.sortedBy { it.lastModified() }

    // Deletes the oldest files first.
    fun trimToSize() {
        val files = files()
        var size = files.sumOf { it.length() }
        for (file in files) {
            // Stops once the total fits: with files of 40, 30 and 30 bytes and maxSize 60, only
            // the 40-byte file goes.
            if (size <= maxSize) break
            val length = file.length()
            if (!file.delete()) throw IOException("failed to delete $file")
            size -= length
            journalWriter.writeUtf8("REMOVE ${file.name}\n")
            redundantOpCount++
        }
        journalWriter.flush()
    }

    fun journalRebuildRequired() = redundantOpCount >= 2000 && redundantOpCount >= files().size

    fun rebuildJournal() {
        // An earlier writer is closed before the journal file is overwritten.
        if (::journalWriter.isInitialized) journalWriter.close()
        Okio.buffer(Okio.sink(journalFile)).use { sink ->
            for (file in files()) sink.writeUtf8("CLEAN ${file.name} ${file.length()}\n")
        }
        journalWriter = Okio.buffer(Okio.appendingSink(journalFile))
    }
}
