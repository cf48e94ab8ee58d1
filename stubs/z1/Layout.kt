// Stands in for library code this project does not hold: a list's layout manager and its child bounds.
package z1

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup

interface M_2 {
    fun I(view: View): Int
    fun s(view: View): Int
    fun n(): Int
    fun D(): Int
    fun B(index: Int): View?
}

/** Layout params whose a holds the decoration insets. */
class u_2(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    @JvmField val a = Rect()
}

/** The layout manager of [parent]. */
class t_2(private val parent: ViewGroup) {
    val g: Int get() = parent.height

    fun r(): Int = parent.paddingBottom

    fun u(): Int = parent.paddingTop

    fun o(index: Int): View? = parent.getChildAt(index)
}
