package app.random

/** A RandomSource that draws from a java.util.Random supplied by the subclass. */
abstract class RandomProvider : RandomSource() {
    abstract fun getRandom(): java.util.Random

    /**
     * Calls getRandom() on every call, so the subclass decides which instance is used.
     */
    override fun nextInt(): Int = getRandom().nextInt()
}
