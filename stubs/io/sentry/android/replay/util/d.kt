// Stands in for library code this project does not hold: the text layout view used by session replay.
package io.sentry.android.replay.util

interface d {
    fun q(line: Int): Int
    fun m(line: Int, offset: Int): Float
    fun l(line: Int): Int
    fun t(line: Int): Int
    fun j(line: Int): Int
    fun d(line: Int): Int
    fun f(): Int
    fun h(): Int?
}
