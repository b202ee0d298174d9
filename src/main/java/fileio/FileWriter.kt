/*
 * Writes or appends text to a file, first creating any missing parent folders.
 */
package fileio

import java.io.File

object FileWriter {
    fun writeText(text: String, file: File, append: Boolean) {
        file.parentFile?.mkdirs()
        if (append) file.appendText(text) else file.writeText(text)
    }
}
