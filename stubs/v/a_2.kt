// Stands in for library code this project does not hold: the device's quirks (none apply here).
package v

object a_2 {
    @JvmField val a = B0.v_2(emptyList())
}
