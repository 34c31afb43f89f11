package app.platform

import app.random.RandomSource
import app.random.ThreadLocalRandomProvider

/**
 * Each call returns a new provider.
 */
object Platform {
    /** The platform's default random source: one java.util.Random per thread. */
    fun defaultRandom(): RandomSource = ThreadLocalRandomProvider()
}
