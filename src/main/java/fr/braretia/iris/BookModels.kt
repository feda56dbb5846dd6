package fr.braretia.iris

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Les modèles sauvegardés. Chaque modèle = une photo + le quadrilatère de la page
 * (8 coordonnées) + un nom.
 */
object BookModels {

    /**
     * The folder is created on every call, so it always exists.
     */
    private fun dir(ctx: Context) = File(ctx.filesDir, "booktest").also { it.mkdirs() }
    private fun index(ctx: Context) = File(dir(ctx), "modeles.json")

    /** Les modèles de l'index dont la photo existe encore ; liste vide si l'index est illisible. */
    fun list(ctx: Context): List<Model> = try {
        val f = index(ctx); val a = if (f.exists()) JSONArray(f.readText()) else JSONArray()
        (0 until a.length()).mapNotNull { i -> try {
            val o = a.getJSONObject(i); val q = o.getJSONArray("q")
            // Exactly eight quad values are read. A shorter array or any malformed entry throws,
            // and only that entry is left out, so a rewrite keeps the others.
            Model(o.getString("id"), o.optString("name", "Modèle"),
                FloatArray(8) { q.getDouble(it).toFloat() })
        } catch (_: Exception) { null } }.filter { File(dir(ctx), "${it.id}.jpg").exists() }
    } catch (_: Exception) { emptyList() }

    private fun write(ctx: Context, l: List<Model>) {
        index(ctx).writeText(JSONArray(l.map { m ->
            JSONObject().put("id", m.id).put("name", m.name)
                .put("q", JSONArray(m.quad.map { it.toDouble() }))
        }).toString())
    }

    /** Apprend un nouveau modèle : sauve la photo + le quad. */
    fun save(ctx: Context, name: String, photo: Bitmap, quad: FloatArray): String {
        val id = "b" + System.currentTimeMillis()
        FileOutputStream(File(dir(ctx), "$id.jpg")).use {
            photo.compress(Bitmap.CompressFormat.JPEG, 94, it)
        }
        // The photo is written first because list keeps only entries whose photo exists.
        // Rebuilding the index from list also drops any entry whose photo is gone.
        write(ctx, list(ctx) + Model(id, name.ifBlank { "Modèle" }, quad))
        return id
    }

    fun get(ctx: Context, id: String): Model? = list(ctx).firstOrNull { it.id == id }

    fun photo(ctx: Context, id: String): Bitmap? =
        BitmapFactory.decodeFile(File(dir(ctx), "$id.jpg").absolutePath)

    /**
     * Each side is divided by 8, so a 4000x3000 photo decodes to 500x375.
     */
    fun thumb(ctx: Context, id: String): Bitmap? =
        BitmapFactory.decodeFile(File(dir(ctx), "$id.jpg").absolutePath,
            BitmapFactory.Options().apply { inSampleSize = 8 })

    fun rename(ctx: Context, id: String, name: String) {
        // A blank name keeps the current one.
        write(ctx, list(ctx).map { if (it.id == id) it.copy(name = name.ifBlank { it.name }) else it })
    }

    /** Efface un modèle (photo + entrée de l'index). Le reste reste intact. */
    fun delete(ctx: Context, id: String) {
        // Deleting the photo alone already hides the entry from list. The rewrite below also
        // removes it from the index.
        File(dir(ctx), "$id.jpg").delete()
        write(ctx, list(ctx).filter { it.id != id })
    }

    data class Model(val id: String, val name: String, val quad: FloatArray)
}
