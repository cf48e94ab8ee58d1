// Stands in for library code this project does not hold: a logger.
package com.google.android.gms.internal.auth

import android.util.Log

object p {
    @JvmStatic
    fun U(tag: String, message: String, throwable: Throwable?) {
        Log.e(tag, message, throwable)
    }

    @JvmStatic
    fun h(tag: String, message: String) {
        Log.d(tag, message)
    }
}
