/*
 * Holds one measurement ServiceConnection, set at construction and never replaced.
 */
package callback

import measurement.ServiceConnection

class ServiceCallbackHolder(val connection: ServiceConnection)
