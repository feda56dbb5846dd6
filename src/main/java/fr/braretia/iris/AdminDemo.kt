package fr.braretia.iris

/** La carte des exemples et des essais : la carte (le mot, le symbole) forcée. */
fun AdminActivity.demoCard(): Card = prefs.forced
