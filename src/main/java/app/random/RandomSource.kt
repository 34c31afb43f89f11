package app.random

import app.platform.Platform
import java.io.Serializable

public abstract class RandomSource {
    /** Generates a random number. */
    public abstract fun nextInt(): Int

    /** Default [RandomSource] that can be serialized. */
    public companion object SerializedRandomSource : RandomSource(), Serializable {
        private val DEFAULT = Platform.defaultRandom()

        /**
         * Every call goes through the single DEFAULT instance held by this companion.
         */
        override fun nextInt(): Int = DEFAULT.nextInt()
    }
}
