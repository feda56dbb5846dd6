package fr.braretia.iris

import android.widget.LinearLayout

/** Les lignes du carnet : repère ✔/✖, rangée, le mot (ou (vide)) et le nom d'origine de la vidéo si elle existe. */
internal class BookRefreshListItem(private val ok: List<Int>, private val activity: AdminActivity, private val layout: LinearLayout) : (Int) -> CharSequence {
    /**
     * r counts from 1, so row 1 reads words[0]. Example: r=3 in ok with word "chat" gives "✔ 03
     * chat   " plus the video name.
     */
    override fun invoke(r: Int): CharSequence {
        val isOk = r in ok
        val mark = if (isOk) "✔ " else "✖ "
        val row = "%02d  ".format(r)
        // null means the row lies past the word list and shows "—", unlike a blank word, which
        // shows "(vide)".
        val entry = activity.prefs.words.getOrNull(r - 1)
        val word = if (entry == null) "—" else if (entry.isBlank()) "(vide)" else entry
        val vid = if (r in ok) "   " + BookVideos.originalName(layout.context, r).orEmpty() else ""
        return "$mark$row$word$vid"
    }
}
