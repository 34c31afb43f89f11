/*
 * Hands each calling thread its own java.util.Random, created lazily on that thread's first
 * getRandom call.
 */
package app.random

import java.util.Random

class ThreadLocalRandomProvider : RandomProvider() {
    // One Random instance per thread
    private val implStorage = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override fun getRandom(): Random {
        return implStorage.get()
    }
}
