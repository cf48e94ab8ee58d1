// Stands in for library code this project does not hold: menu hover listeners.
package l

interface j0_2 {
    fun c(menu: k.j_2, item: k.k_2)
    fun k(menu: k.j_2, item: k.k_2)
}

interface l_2
