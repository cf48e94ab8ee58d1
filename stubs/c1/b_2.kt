// Stands in for library code this project does not hold: a bounded queue.
package c1

class b_2(@JvmField val a: Int)
