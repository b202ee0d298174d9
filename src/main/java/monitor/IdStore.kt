/*
 * Reads the OAID model from SharedPreferences passed in as an untyped value.
 */
package monitor

import android.content.SharedPreferences
import oaid.OaidModel

class IdStore(val value: Any?) {
    fun loadOaid(): OaidModel? = OaidModel.fromJson((value as SharedPreferences).getString("oaid", null))
}
