// Stands in for library code this project does not hold: camera configuration and surfaces.
package z

interface C_2 {
    fun z(): F.x0_2
}

class V_2 {
    @JvmField var a = false

    fun close() {
        a = true
    }
}
