/*
 * An id result that also carries an optional extra JSON object.
 */
package provider

import common.IdResult
import org.json.JSONObject

class ProviderResult(id: String?, limited: Boolean?, val extra: JSONObject?) : IdResult(id, limited)
