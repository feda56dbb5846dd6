package fr.braretia.iris

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.IOException

/**
 * Les vidéos de la lecture, gardées EN LOCAL, chacune sous son numéro (1 à 26)
 * et dans son extension d'origine.
 */
object BookVideos {

    /** Le numéro d'un nom de fichier, s'il y en a un entre 1 et 26. */
    fun numberOf(name: String): Int? =
        Regex("\\d+").findAll(name.substringBeforeLast('.'))
            .mapNotNull { it.value.toIntOrNull() }
            .firstOrNull { it in 1..Card.MAX_WORDS }

    private fun dir(ctx: Context): File = File(ctx.filesDir, "videos").apply { mkdirs() }

    /** Le fichier gardé en local pour un numéro, quelle que soit son extension. */
    fun file(ctx: Context, n: Int): File? =
        dir(ctx).listFiles()?.firstOrNull {
            // The ".name" side file shares the number and must not be taken for the video.
            it.nameWithoutExtension == n.toString() && it.extension !in listOf("name", "tmp")
        }

    /** Le nom d'origine d'une vidéo importée. */
    fun originalName(ctx: Context, n: Int): String? =
        File(dir(ctx), "$n.name").takeIf { it.exists() }?.readText()

    /** La place tenue par les vidéos gardées. */
    fun size(ctx: Context): Long =
        dir(ctx).listFiles()?.sumOf { it.length() } ?: 0L

    /**
     * Copie une brassée de vidéos choisies dans le sélecteur. Chacune est gardée
     * sous son numéro, dans son extension d'origine. Renvoie les numéros reçus
     * et les noms qui n'ont pas pu être importés.
     */
    fun import(ctx: Context, uris: List<Uri>): Pair<List<Int>, List<String>> {
        val gardes = mutableListOf<Int>()
        val refus = mutableListOf<String>()
        for (u in uris) {
            val nom = displayName(ctx, u) ?: u.lastPathSegment ?: "?"
            // The first number in range wins, so "take 40 part 3.mp4" gives 3.
            val n = numberOf(nom)
            if (n == null) { refus.add(nom); continue }
            // Without a dot the extension is mp4; otherwise it is lowercased and cut to five
            // characters, so "clip 3.MOV" gives "3.mov".
            val e = nom.substringAfterLast('.', "mp4").lowercase().take(5)
            val tmp = File(dir(ctx), "import.tmp")
            try {
                // A null stream throws here, and the name lands in refus.
                ctx.contentResolver.openInputStream(u)!!.use { input ->
                    tmp.outputStream().use { input.copyTo(it) }
                }
                // The previous copy goes first, whatever its extension, so a number never has two
                // files and file() cannot pick the stale one.
                file(ctx, n)?.delete()
                if (!tmp.renameTo(File(dir(ctx), "$n.$e"))) throw IOException("renommage")
                File(dir(ctx), "$n.name").writeText(nom)
                gardes.add(n)
            } catch (ex: Exception) {
                Log.e("IrisZoom", "Vidéo $nom", ex)
                tmp.delete()
                refus.add(nom)
            }
        }
        return gardes to refus
    }

    /**
     * Liste les vidéos d'un dossier choisi tel quel dans le système.
     */
    fun inTree(ctx: Context, tree: Uri): List<Uri> {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree))
        val out = mutableListOf<Uri>()
        ctx.contentResolver.query(
            childrenUri,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_MIME_TYPE),
            null, null, null
        )?.use { c ->
            while (c.moveToNext()) {
                // Only direct children are listed; subfolders are not entered.
                if (c.getString(1)?.startsWith("video/") == true) {
                    out.add(DocumentsContract.buildDocumentUriUsingTree(tree, c.getString(0)))
                }
            }
        }
        return out
    }

    /** Efface les vidéos gardées. */
    fun clear(ctx: Context) {
        // This also removes the ".name" files.
        dir(ctx).listFiles()?.forEach { it.delete() }
    }

    /**
     * Any failure gives null, and import then falls back to the URI's last path segment.
     */
    fun displayName(ctx: Context, u: Uri): String? = try {
        ctx.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (_: Exception) { null }
}
