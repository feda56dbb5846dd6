package fr.braretia.iris

/** Formate une valeur sans décimales. */
internal class ZeroDecimalTick : (Float) -> CharSequence {
    /**
     * Same output as ZeroDecimalLabel: default locale, half-up rounding, −0.4 prints "-0".
     */
    override fun invoke(v: Float): CharSequence = "%.0f".format(v)
}
