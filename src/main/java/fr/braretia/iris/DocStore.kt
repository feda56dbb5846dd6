/*
 * Records the chosen card's word and, when the file setting is on, writes each document from Prefs
 * as a UTF-8 .txt file named after its title, with every tag replaced by the word. chosen does the
 * preference update and the BookDrop call on the caller's thread. It then hands file writing to a
 * new background thread, whose exceptions are logged and not rethrown. writeFiles uses MediaStore
 * on API 29 and above and direct File access below that.
 */
package fr.braretia.iris

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File

/**
 * Enregistre le mot choisi et, si le réglage est actif, écrit les documents
 * en fichiers .txt dans Documents/Imael Vision, le mot à la place de {MOT}.
 */
object DocStore {

    private const val FOLDER = "Imael Vision"

    fun chosen(ctx: Context, card: Card) {
        val p = Prefs(ctx)
        val word = card.words
        p.lastWord = word

        BookDrop.chosen(ctx, card)
        Log.i("IrisZoom", "Documents : mot « $word »")

        // The thread reads the same Prefs object, so writeFiles sees lastWord already set and
        // reads the document list at the moment it runs.
        if (p.docFiles) {
            Thread {
                try { writeFiles(ctx, p, word) }
                catch (e: Exception) { Log.e("IrisZoom", "Documents .txt", e) }
            }.start()
        }
    }

    /**
     * Names come from safe, so two documents whose cleaned titles coincide write to the same file
     * and the later one in the list wins.
     */
    fun writeFiles(ctx: Context, p: Prefs, word: String) {
        val docs = p.docs
        if (Build.VERSION.SDK_INT >= 29) {
            val resolver = ctx.contentResolver
            val coll = MediaStore.Files.getContentUri("external")
            val relPath = Environment.DIRECTORY_DOCUMENTS + "/$FOLDER/"

            for (doc in docs) {
                // Example: title "A/B: notes" becomes "A B  notes.txt", and a blank title becomes
                // "Note.txt".
                val name = "${safe(doc.title)}.txt"
                // Supprime l'ancienne version avant d'écrire la nouvelle.
                try {
                    // Deleting first lets a repeated run replace the entry rather than add a
                    // second one with the same name. A failed or empty delete is ignored so the
                    // insert still runs.
                    resolver.delete(
                        coll,
                        "relative_path=? AND _display_name=?",
                        arrayOf(relPath, name)
                    )
                } catch (_: Exception) {}

                val cv = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                    put(MediaStore.MediaColumns.RELATIVE_PATH, relPath)
                }
                // A null insert skips only this document; the rest of the list is still written.
                val uri = resolver.insert(coll, cv) ?: continue
                resolver.openOutputStream(uri)?.use {
                    it.write(Docs.plain(doc.text, word).toByteArray(Charsets.UTF_8))
                }
            }
        } else {
            // Android 9 et moins : accès aux fichiers direct.
            val dir = File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), FOLDER).apply { mkdirs() }
            // writeText overwrites an existing file. An exception here stops the remaining
            // documents and ends in the thread's catch in chosen.
            for (doc in docs) {
                File(dir, "${safe(doc.title)}.txt")
                    .writeText(Docs.plain(doc.text, word))
            }
        }
        Log.i("IrisZoom", "Documents : fichiers .txt écrits dans Documents/$FOLDER")
    }

    /** Un titre devient un nom de fichier tenable. */
    private fun safe(t: String): String =
        (t.ifBlank { "Note" })
            .replace(Regex("[\\\\/:*?\"<>|]"), " ")
            .trim()
            .take(60)
}
