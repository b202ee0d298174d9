/*
 * Names the heartbeat file inside a settable folder, java.io.tmpdir by default.
 */
package heartbeat

import java.io.File

object FileRotator {
    var lastWriteTime = 0L
    var directory = File(System.getProperty("java.io.tmpdir"))

    fun getFile() = File(directory, "heartbeat")
}
