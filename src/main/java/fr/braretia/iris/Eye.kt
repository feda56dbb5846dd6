package fr.braretia.iris

/** Un œil : position du centre et rayon de l'iris. */
data class Eye(val x: Float, val y: Float, val irisRadius: Float)
