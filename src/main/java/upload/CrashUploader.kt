/*
 * POSTs JSON to a URL. Any IOException, including the one from a null url, gives false.
 */
package upload

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object CrashUploader {
    // POSTs the JSON body; true on a 2xx answer.
    fun upload(url: String?, body: String, flag: Boolean): Boolean = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.outputStream.use { it.write(body.toByteArray()) }
        // Integer division: 204 / 100 is 2, so true; 304 gives 3, so false.
        connection.responseCode / 100 == 2
    } catch (e: IOException) {
        false
    }
}
