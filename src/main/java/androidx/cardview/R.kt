/*
 * Supplies a Gson ObjectConstructor whose construct returns a new, empty LinkedHashMap on every
 * call, plus a static intercepted function that always throws NullPointerException.
 */
package androidx.cardview

import com.google.gson.internal.ObjectConstructor
import java.util.LinkedHashMap
import kotlin.coroutines.Continuation

class R {
    class dimen : ObjectConstructor<Any?> {
        override fun construct(): Any? {
            return LinkedHashMap<Any?, Any?>()
        }

        companion object {
            @JvmStatic
            fun intercepted(): Continuation<Any?> {
                throw NullPointerException()
            }
        }
    }
}
