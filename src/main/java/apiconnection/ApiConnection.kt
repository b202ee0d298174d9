/*
 * ApiClient records whether it is connected and why it last disconnected; ApiConnection reconnects
 * its client only when it is down.
 */
package apiconnection

class ApiClient {
    var connected = false
    var lastReason: String? = null

    fun connect() {
        connected = true
    }

    fun disconnect(reason: String) {
        connected = false
        lastReason = reason
    }
}

class ApiConnection(val client: ApiClient) {
    fun reconnect() {
        if (!client.connected) client.connect()
    }
}

class ConfigLoader

class ConfigManager
