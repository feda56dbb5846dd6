package fr.braretia.iris

import android.content.Context
import android.graphics.Bitmap

/**
 * Composition de l'IMAGE MARQUÉE : détection des yeux du premier visage ([PupilFinder]) puis
 * rendu du nom de la carte ([CardRenderer]) sur une copie de la photo.
 */
object Marker {

    /**
     * Marque [src] pour [card]. null si aucun visage ou aucun œil n'est trouvé.
     */
    fun mark(ctx: Context, src: Bitmap, card: Card, prefs: Prefs): Result? {
        // Avec l'effet différé, on ne dessine que si les lunettes marquent aussi les pupilles.
        val drawNow = !prefs.delayedEffect || prefs.glassesAlsoPupils
        fun draw(bitmap: Bitmap, eyes: List<Eye>, texts: List<String>) {
            // Nothing is drawn when drawing is off or every text is blank, but the copy is still
            // returned unmarked.
            if (drawNow && texts.isNotEmpty() && texts.any { it.isNotBlank() })
                CardRenderer.drawOn(bitmap, eyes, texts, prefs)
        }
        // Only one face is asked for, so the result always describes a single face.
        val face = PupilFinder.findFaces(ctx, src, 1).firstOrNull() ?: return null
        val eyes = face.eyes
        if (eyes.isEmpty()) return null
        // Mutable ARGB_8888 copy so the renderer can draw on it while src stays untouched.
        val bitmap = src.copy(Bitmap.Config.ARGB_8888, true)!!
        draw(bitmap, eyes, listOf(card.shortName))
        // Here the warning is always false and each per-face list has one entry.
        return Result(bitmap, false, eyes, listOf(eyes), listOf(listOf(card.shortName)), listOf(face))
    }

    /**
     * Composition finale : le bitmap à montrer et les yeux trouvés. [faces], [texts] et
     * [faceInfo] donnent, par visage, les yeux, les textes dessinés et la détection.
     */
    class Result(
        val bitmap: Bitmap, val warning: Boolean, val eyes: List<Eye>,
        val faces: List<List<Eye>> = listOf(eyes),
        val texts: List<List<String>> = emptyList(),
        val faceInfo: List<PupilFinder.FaceEyes> = emptyList(),
    )
}
