package fr.braretia.iris

/** Formate une valeur sans décimales. */
internal class ZeroDecimalLabel : (Float) -> CharSequence {
    /**
     * Uses the default locale and rounds half up, so 2.5 gives "3" and −0.4 gives "-0".
     */
    override fun invoke(v: Float): CharSequence = "%.0f".format(v)
}
