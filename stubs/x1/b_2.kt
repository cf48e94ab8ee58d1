// Stands in for library code this project does not hold: the profile installer's diagnostics callback.
package x1

import java.io.Serializable

interface b_2 {
    fun e(resultCode: Int, ex: Serializable?)
    fun p()
}
