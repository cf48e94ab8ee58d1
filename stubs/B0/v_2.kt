// Stands in for library code this project does not hold: a list of camera quirks.
package B0

class v_2(@JvmField val a: List<Any>) {
    fun <T> i(cls: Class<T>): T? = a.firstOrNull { cls.isInstance(it) }?.let { cls.cast(it) }
}
