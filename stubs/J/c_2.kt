// Stands in for library code this project does not hold: a future's callback.
package J

interface c_2 {
    fun onSuccess(result: Any?)
    fun b(t: Throwable)
}
