package fr.braretia.iris

import android.os.Handler
import android.text.Editable
import android.text.TextWatcher

/** Un champ de la fiche : la frappe enregistre aussitôt le texte puis relance le rafraîchissement après 250 ms. */
class ContactFieldWatcher(private val set: (String) -> Unit, private val handler: Handler, private val refresh: Runnable) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, a: Int) {}
    override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
    override fun afterTextChanged(e: Editable?) {
        set(e?.toString().orEmpty())
        // Removing the pending refresh first debounces it, so fast typing triggers one refresh 250
        // ms after the last key.
        handler.removeCallbacks(refresh)
        handler.postDelayed(refresh, 250)
    }
}
