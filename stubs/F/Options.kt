// Stands in for library code this project does not hold: camera options and filters.
package F

/** An option, named by its id a. */
data class c_2(val a: String)

enum class Z_2 { REQUIRED }

/** A store of option values, kept in a. */
class x0_2 {
    @JvmField val a = HashMap<c_2, Any?>()

    fun y(option: c_2, priority: Z_2, value: Any?) {
        a[option] = value
    }

    companion object {
        @JvmStatic
        fun w() = x0_2()
    }
}

/** A camera filter keeping the lens facing a. */
class t0_2(@JvmField val a: Int)
