/*
 * A ContentProvider registered under the authority "media" and backed by an in-memory SQLite
 * table, with each row's bytes in a file under DCIM/Camera on the external storage dir. Every call
 * goes through where, which narrows the query to one row when the uri ends in a number, so row
 * uris and the collection uri share one code path. openFile and delete reach the bytes through the
 * DATA column of the matching rows. The companion's install, shoot and images work through the
 * application's ContentResolver, just as app code would.
 */
package fr.braretia.iris

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Images.Media
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * The phone's gallery for the tests (Robolectric has no media provider): image rows in SQLite,
 * their bytes in files of the shared storage, a change notice for every write, as MediaStore
 * gives. Rows added by the app are owned by the app; [shoot] adds one as another package would.
 */
class Gallery : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        // A null path gives an in-memory database, whose rows are gone once it is closed.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE img (${Media._ID} INTEGER PRIMARY KEY AUTOINCREMENT, ${Media.DATA} TEXT, " +
            "${Media.DISPLAY_NAME} TEXT, ${Media.MIME_TYPE} TEXT, ${Media.RELATIVE_PATH} TEXT, " +
            "${Media.OWNER_PACKAGE_NAME} TEXT, ${Media.DATE_ADDED} INTEGER, ${Media.DATE_TAKEN} INTEGER, " +
            "${Media.IS_PENDING} INTEGER DEFAULT 0, ${Media.ORIENTATION} INTEGER DEFAULT 0)")
        // The directory is created if missing, under the external dir that install adds first.
        dir = File(Environment.getExternalStorageDirectory(), "DCIM/Camera").apply { mkdirs() }
        return true
    }

    /**
     * Example: ".../media/7" with sel "a=1" becomes "_id = 7 AND (a=1)"; with no trailing number,
     * sel passes through unchanged.
     */
    private fun where(uri: Uri, sel: String?): String? =
        if (uri.lastPathSegment?.all(Char::isDigit) == true) "${Media._ID} = ${ContentUris.parseId(uri)}" + (sel?.let { " AND ($it)" } ?: "")
        else sel

    override fun query(uri: Uri, proj: Array<String>?, sel: String?, args: Array<String>?, sort: String?): Cursor =
        db.query("img", proj, where(uri, sel), args, null, null, sort)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The caller's values are copied, so the extra columns put below do not change them.
        val v = ContentValues(values)
        val name = v.getAsString(Media.DISPLAY_NAME) ?: "IMG_${System.nanoTime()}.jpg"
        // An empty file is created at once, so openFile can open the new row for writing.
        v.put(Media.DATA, File(dir, name).also { it.createNewFile() }.path)
        // The owner defaults to the app's package; shoot sets it to another package.
        if (!v.containsKey(Media.OWNER_PACKAGE_NAME)) v.put(Media.OWNER_PACKAGE_NAME, context!!.packageName)
        v.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        // The returned row uri is always built on EXTERNAL_CONTENT_URI, whatever uri was passed.
        val row = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, db.insert("img", null, v))
        context!!.contentResolver.notifyChange(row, null)
        return row
    }

    /**
     * The change notice is sent for the uri the caller gave, not for each updated row.
     */
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?): Int =
        db.update("img", values, where(uri, sel), args).also { context!!.contentResolver.notifyChange(uri, null) }

    override fun delete(uri: Uri, sel: String?, args: Array<String>?): Int {
        // The files are removed first, since their paths are read from the rows about to be
        // deleted.
        query(uri, arrayOf(Media.DATA), sel, args, null).use { while (it.moveToNext()) File(it.getString(0)).delete() }
        return db.delete("img", where(uri, sel), args).also { context!!.contentResolver.notifyChange(uri, null) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        query(uri, arrayOf(Media.DATA), null, null, null).use {
            // A missing row raises FileNotFoundException, an IOException, which images catches.
            if (!it.moveToFirst()) throw java.io.FileNotFoundException("$uri")
            // parseMode turns mode strings such as "r" or "w" into the flags open needs.
            ParcelFileDescriptor.open(File(it.getString(0)), ParcelFileDescriptor.parseMode(mode))
        }

    /**
     * Every uri is reported as JPEG.
     */
    override fun getType(uri: Uri) = "image/jpeg"

    companion object {
        /**
         * The last instance is kept so that the next install can close its database.
         */
        private var last: Gallery? = null

        /** Installs the gallery on the shared storage (the previous test's is closed). */
        fun install(): Gallery {
            last?.db?.close()
            // The external dir is added before the provider is created, so onCreate places
            // DCIM/Camera on it.
            org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard")
            return Robolectric.setupContentProvider(Gallery::class.java, "media").also { last = it }
        }

        /** Another app (the camera) saves a photo: a pending row, its bytes, then published. */
        fun shoot(bytes: ByteArray, owner: String = "com.android.camera"): Uri {
            val cr = RuntimeEnvironment.getApplication().contentResolver
            // The row is inserted as pending with the given owner, as a camera app's save begins.
            val uri = cr.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(Media.DISPLAY_NAME, "PXL_${System.nanoTime()}.jpg")
                put(Media.OWNER_PACKAGE_NAME, owner)
                put(Media.IS_PENDING, 1)
            })!!
            cr.openOutputStream(uri)!!.use { it.write(bytes) }
            // Clearing IS_PENDING publishes the photo, and update sends the change notice.
            cr.update(uri, ContentValues().apply { put(Media.IS_PENDING, 0) }, null, null)
            return uri
        }

        class Image(val uri: Uri, val name: String, val bitmap: Bitmap)

        /** The gallery's images, oldest first. */
        fun images(): List<Image> {
            val cr = RuntimeEnvironment.getApplication().contentResolver
            /**
             * Sorting by the autoincrement _ID returns the rows in insertion order, oldest first.
             */
            return cr.query(Media.EXTERNAL_CONTENT_URI, arrayOf(Media._ID, Media.DISPLAY_NAME), null, null, Media._ID)!!.use { c ->
                generateSequence { if (c.moveToNext()) ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, c.getLong(0)) to c.getString(1) else null }
                    .toList()
            }.mapNotNull { (u, n) ->
                // a row the app deletes meanwhile is gone
                try { cr.openInputStream(u)!!.use { BitmapFactory.decodeStream(it) }?.let { Image(u, n, it) } } catch (_: java.io.IOException) { null }
            }
        }
    }
}
