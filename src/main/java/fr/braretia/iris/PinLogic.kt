/*
 * Turns an entered PIN into one outcome, checked in a fixed order: licence first, then the admin
 * PIN, then card resolution. The short overload only picks the AMERICAN or FRENCH order from its
 * flag and passes no words or esp arrays.
 */
package fr.braretia.iris

object PinLogic {
    sealed class Outcome {
        object NeedActivation : Outcome()
        object Admin : Outcome()
        object Refused : Outcome()
        data class Accept(val card: Card) : Outcome()
    }

    /** Politique : licence > admin > règle PIN. */
    fun decide(
        pin: String,
        forced: Card,
        activated: Boolean,
        american: Boolean = false
    ): Outcome = decide(
        pin, forced, activated,
        if (american) Card.AMERICAN else Card.FRENCH, false, null, null
    )

    fun decide(
        pin: String,
        forced: Card,
        activated: Boolean,
        order: IntArray,
        valueFirst: Boolean = false,
        words: List<String>? = null,
        esp: IntArray? = null
    ): Outcome = when {
        // Tested before the admin check, so even the admin PIN yields NeedActivation while the
        // licence check fails.
        !Licence.mayUse(activated) -> Outcome.NeedActivation
        Card.isAdmin(pin) -> Outcome.Admin
        else -> Card.resolve(pin, forced, order, valueFirst, words, esp)
            ?.let { Outcome.Accept(it) } ?: Outcome.Refused
    }
}
