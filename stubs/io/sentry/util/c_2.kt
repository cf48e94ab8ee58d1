// Stands in for library code this project does not hold: a holder of a bounded queue.
package io.sentry.util

class c_2(@JvmField val a: c1.b_2)
