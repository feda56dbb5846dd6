package fr.braretia.iris

/** La carte des exemples et des essais : la carte forcée, sinon la Dame de Cœur. */
fun AdminActivity.demoCard(): Card = prefs.forced ?: Card.of(2, 12)
