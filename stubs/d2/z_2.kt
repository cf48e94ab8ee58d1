// Stands in for library code this project does not hold: a null check.
package d2

object z_2 {
    @JvmStatic
    fun <T> g(x: T?): T = x ?: throw NullPointerException()
}
