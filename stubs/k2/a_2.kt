// Stands in for library code this project does not hold: an argument check.
package k2

object a_2 {
    @JvmStatic
    fun w(message: String, condition: Boolean) {
        if (!condition) throw IllegalArgumentException(message)
    }
}
