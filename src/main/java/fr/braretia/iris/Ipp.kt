/*
 * Speaks IPP over HTTP(S) to network printers, from mDNS discovery through printing. Discovery
 * finds printers by mDNS and reports each service name once. query sends Get-Printer-Attributes
 * and turns the reply into a Printer. print uses that reply to pick a document format and, if
 * needed, converts the JPEG into PWG Raster or PDF sized to the printer's media before posting
 * Print-Job. Request writes the binary IPP body, parse reads replies into a map from attribute
 * name to values, post joins them over one connection per call, and fillPage is shared by both
 * encoders so the image always covers the whole page.
 */
package fr.braretia.iris

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.collections.ArrayDeque
import kotlin.math.roundToInt

/**
 * Client IPP (RFC 8010/8011) minimal et autonome : découverte mDNS, lecture
 * des capacités de l'imprimante, envoi du tirage. HTTP maison sur HttpURLConnection.
 * TLS sans vérification du certificat.
 */
object Ipp {

    private const val TAG = "IrisZoom"

    // Tags de groupe
    private const val TAG_OPERATION = 0x01
    /**
     * Group delimiters all sit below 0x10; parse skips every one of them except TAG_END, which
     * stops reading.
     */
    private const val TAG_JOB = 0x02
    private const val TAG_END = 0x03

    // Tags de valeur
    private const val TAG_INTEGER = 0x21
    /**
     * parse decodes INTEGER, ENUM, BOOLEAN, RESOLUTION and RANGE specially and reads any tag in
     * 0x40..0x4F as text.
     */
    private const val TAG_BOOLEAN = 0x22
    private const val TAG_ENUM = 0x23
    private const val TAG_RESOLUTION = 0x32
    private const val TAG_RANGE = 0x33
    private const val TAG_CHARSET = 0x47
    private const val TAG_KEYWORD = 0x44
    private const val TAG_LANGUAGE = 0x48
    private const val TAG_URI = 0x45
    private const val TAG_MIME = 0x49
    private const val TAG_NAME = 0x42

    /**
     * Operation codes are written into the request header right after the version.
     */
    private const val OP_PRINT_JOB = 0x0002
    private const val OP_GET_PRINTER_ATTRIBUTES = 0x000B

    // --- Construction / lecture du corps binaire IPP ---

    class Request(op: Int, reqId: Int = 1) {
        /**
         * The whole message builds up in memory: out writes into buf and end returns the bytes, so
         * the call order is init, then group/attr calls in order, then end last.
         */
        private val buf = ByteArrayOutputStream()
        private val out = DataOutputStream(buf)

        init {
            // The fixed 8-byte header is version, operation and request id, all big-endian.
            out.writeShort(0x0101) // version 1.1
            out.writeShort(op)
            out.writeInt(reqId)
        }

        /**
         * Only the delimiter byte is written; the caller must open a group before adding
         * attributes to it.
         */
        fun group(tag: Int): Request { out.writeByte(tag); return this }

        /** Une valeur, ou plusieurs (les suivantes sans nom). */
        fun attr(tag: Int, name: String, vararg values: String): Request {
            // Each value is written as tag, 2-byte name length, name, 2-byte value length, value.
            // Later values get an empty name, which parse reads as extra values of the same
            // attribute; with no values nothing at all is written.
            values.forEachIndexed { i, v ->
                out.writeByte(tag)
                val n = if (i == 0) name.toByteArray() else ByteArray(0)
                out.writeShort(n.size); out.write(n)
                val vb = v.toByteArray()
                out.writeShort(vb.size); out.write(vb)
            }
            return this
        }

        /**
         * Writes a single attribute with a fixed 4-byte big-endian value, the layout parse expects
         * for INTEGER and ENUM.
         */
        fun int_(tag: Int, name: String, v: Int): Request {
            out.writeByte(tag)
            val n = name.toByteArray(); out.writeShort(n.size); out.write(n)
            out.writeShort(4); out.writeInt(v)
            return this
        }

        fun end(): ByteArray { out.writeByte(TAG_END); return buf.toByteArray() }
    }

    class Response(
        val status: Int,
        val attrs: Map<String, List<Any>>,
    ) {
        /**
         * Codes 0x0000..0x00FF are IPP's successful range, so statuses such as
         * ok-with-ignored-attributes also count as ok.
         */
        val ok get() = status in 0x0000..0x00FF
        /**
         * Values are filtered by runtime type, so a mixed attribute yields only the matching kind;
         * an absent name gives an empty list.
         */
        fun strings(n: String): List<String> = attrs[n]?.filterIsInstance<String>() ?: emptyList()
        fun ints(n: String): List<Int> = attrs[n]?.filterIsInstance<Int>() ?: emptyList()
    }

    /**
     * Only the status is kept from the 8-byte header; the version and request id are read just to
     * move past them.
     */
    fun parse(bytes: ByteArray): Response {
        val input = DataInputStream(ByteArrayInputStream(bytes))
        input.readShort() // version
        val status = input.readUnsignedShort()
        input.readInt() // requestId

        val out = mutableMapOf<String, MutableList<Any>>()
        // Holds the name of the attribute being filled; nameless values seen before any named
        // attribute are dropped.
        var current = ""
        while (true) {
            val tag = input.read()
            // read returns -1 at the end of the array, so a body without an end tag stops cleanly,
            // while a cut inside an attribute makes readFully throw.
            if (tag < 0 || tag == TAG_END) break
            // Delimiters have no length fields, so only the tag byte is skipped; groups are not
            // recorded, so a name repeated in two groups merges its values.
            if (tag < 0x10) continue // balises de groupe
            val nameLen = input.readUnsignedShort()
            val nameBuf = ByteArray(nameLen); input.readFully(nameBuf)
            val name = String(nameBuf)
            val valLen = input.readUnsignedShort()
            val valBuf = ByteArray(valLen); input.readFully(valBuf)
            if (nameLen > 0) current = name // nouvel attribut ; sinon membre de tableau
            if (current.isEmpty()) continue

            // Example: a resolution of 300 by 300 becomes "300x300" (the units byte is not read),
            // and a range 1..99 becomes "1-99". An integer whose length is not 4 becomes 0, and
            // unknown tags store "", which strings() still returns.
            val value: Any = when (tag) {
                TAG_INTEGER, TAG_ENUM ->
                    if (valLen == 4) DataInputStream(ByteArrayInputStream(valBuf)).readInt() else 0
                TAG_BOOLEAN -> valBuf.isNotEmpty() && valBuf[0].toInt() != 0
                TAG_RESOLUTION -> {
                    val d = DataInputStream(ByteArrayInputStream(valBuf))
                    "${d.readInt()}x${d.readInt()}"
                }
                TAG_RANGE -> {
                    val d = DataInputStream(ByteArrayInputStream(valBuf))
                    "${d.readInt()}-${d.readInt()}"
                }
                in 0x40..0x4F -> String(valBuf) // chaînes
                else -> "" // autres types : chaîne vide
            }
            // getOrPut keeps values in arrival order, so firstOrNull in callers means the first
            // value the printer sent.
            out.getOrPut(current) { mutableListOf() }.add(value)
        }
        return Response(status, out)
    }

    // --- Transport HTTP(S) ---

    /** URL HTTP(S) depuis l'URI imprimante `ipp(s)://host:port/{rp}` (port 631 par défaut). */
    fun httpUrl(ippUri: String): URL {
        val uri = URI(ippUri)
        // Only ipps and https select TLS; ipp and any other scheme map to plain http.
        val tls = uri.scheme.equals("ipps", true) || uri.scheme.equals("https", true)
        val scheme = if (tls) "https" else "http"
        val port = if (uri.port > 0) uri.port else 631
        // Adds brackets to a host that has a colon but no bracket, so the rebuilt URL string
        // parses.
        val host = uri.host.let { if (it.contains(':') && !it.startsWith("[")) "[$it]" else it } // IPv6
        // A missing or empty path falls back to "/ipp/print"; any query or fragment is dropped.
        val path = uri.rawPath?.ifEmpty { null } ?: "/ipp/print"
        return URL("$scheme://$host:$port$path")
    }

    /** TLS sans vérification du certificat ni du nom d'hôte. */
    private fun open(ippUri: String): HttpURLConnection {
        val conn = httpUrl(ippUri).openConnection() as HttpURLConnection
        if (conn is HttpsURLConnection) {
            val trustAll = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }
            val ctx = javax.net.ssl.SSLContext.getInstance("TLS").apply {
                init(null, arrayOf<TrustManager>(trustAll), null)
            }
            conn.sslSocketFactory = ctx.socketFactory
            conn.setHostnameVerifier { _, _ -> true }
        }
        // Allows 8 s to connect and up to 60 s between reads of the reply.
        conn.connectTimeout = 8000
        conn.readTimeout = 60000
        return conn
    }

    /**
     * head is the encoded IPP message ending in TAG_END, and doc is appended raw after it, because
     * IPP carries document data after the attributes.
     */
    private fun post(ippUri: String, head: ByteArray, doc: ByteArray? = null): Response {
        val conn = open(ippUri)
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/ipp")
            // The fixed length is head plus document, sent as Content-Length, so the exact byte
            // count must match what is written below.
            conn.setFixedLengthStreamingMode(head.size + (doc?.size ?: 0))
            conn.outputStream.use { os ->
                os.write(head)
                doc?.let { os.write(it) }
            }
            // IPP errors arrive with HTTP 200 and a status inside the body, which callers check
            // through ok; only transport-level failures throw here.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode}")
            val body = conn.inputStream.use { it.readBytes() }
            return parse(body)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Every request starts with charset, language and printer-uri in this order, and the operation
     * group is left open so callers can add attributes before end().
     */
    private fun base(op: Int, uri: String) =
        Request(op).group(TAG_OPERATION)
            .attr(TAG_CHARSET, "attributes-charset", "utf-8")
            .attr(TAG_LANGUAGE, "attributes-natural-language", "fr")
            .attr(TAG_URI, "printer-uri", uri)

    // --- Requêtes de haut niveau ---

    class Printer(
        val uri: String,
        val model: String,
        val formats: List<String>,
        val media: String?,        // media-ready || media-default, ex. "iso_a4_210x297mm"
        val resolutions: List<String>,
        val rasterTypes: List<String>,
        val scaling: List<String>,
        val state: Int,            // 3 = idle, 4 = printing, 5 = stopped
    ) {
        /** Le meilleur format imprimable par notre encodeur. */
        val format: String?
            get() = listOf("image/jpeg", "image/pwg-raster", "application/pdf")
                .firstOrNull { it in formats }

        // Drops octet-stream and keeps each subtype, e.g. "image/pwg-raster" becomes "pwg-raster";
        // print puts this in its error when no format matches.
        val formatsText: String
            get() = formats.filter { it != "application/octet-stream" }
                .joinToString(", ") { it.substringAfter('/') }
    }

    /**
     * Asks only for the listed attributes, and throws IOException with the hex status when the
     * reply is not ok.
     */
    fun query(uri: String): Printer {
        val req = base(OP_GET_PRINTER_ATTRIBUTES, uri)
            .attr(
                TAG_KEYWORD, "requested-attributes",
                "printer-make-and-model", "document-format-supported",
                "media-default", "media-ready", "media-supported",
                "pwg-raster-document-resolution-supported",
                "pwg-raster-document-type-supported",
                "print-scaling-supported", "printer-state",
            )
            .end()
        val res = post(uri, req)
        if (!res.ok) throw IOException("IPP 0x${res.status.toString(16)}")
        // media prefers the first media-ready value over media-default; a missing model becomes ""
        // and a missing state becomes 0.
        return Printer(
            uri = uri,
            model = res.strings("printer-make-and-model").firstOrNull() ?: "",
            formats = res.strings("document-format-supported"),
            media = res.strings("media-ready").firstOrNull()
                ?: res.strings("media-default").firstOrNull(),
            resolutions = res.strings("pwg-raster-document-resolution-supported"),
            rasterTypes = res.strings("pwg-raster-document-type-supported"),
            scaling = res.strings("print-scaling-supported"),
            state = res.ints("printer-state").firstOrNull() ?: 0,
        )
    }

    /**
     * print reports its outcome only through this value and never throws.
     */
    class Result(val ok: Boolean, val message: String)

    /**
     * The printer is queried on every call, so format and media reflect its current answer; the
     * preference is JPEG, then PWG Raster, then PDF.
     */
    fun print(uri: String, jpeg: File, jobName: String): Result = try {
        val p = query(uri)
        val format = p.format ?: throw IOException("aucun format connu (${p.formatsText})")
        /**
         * JPEG is sent byte for byte with no resizing; only the other formats are decoded and
         * fitted to the media.
         */
        val bytes = when (format) {
            "image/jpeg" -> jpeg.readBytes()
            else -> {
                // decodeFile returns null for an unreadable file, which becomes an IOException
                // caught below.
                val bmp = BitmapFactory.decodeFile(jpeg.absolutePath)
                    ?: throw IOException("image illisible")
                if (format == "image/pwg-raster") pwgRaster(bmp, p) else pdf(bmp, p)
            }
        }
        val req = base(OP_PRINT_JOB, uri)
            .attr(TAG_NAME, "requesting-user-name", "iris")
            .attr(TAG_NAME, "job-name", jobName)
            .attr(TAG_MIME, "document-format", format)
        /**
         * group and attr mutate req and return it, so this unassigned call still adds a job group
         * carrying print-scaling, but only when the printer lists "fill".
         */
        if ("fill" in p.scaling) req.group(TAG_JOB).attr(TAG_KEYWORD, "print-scaling", "fill")
        /**
         * end() closes the message, and the encoded document follows it in the same POST body.
         */
        val res = post(uri, req.end(), bytes)
        val jobId = res.ints("job-id").firstOrNull()
        Log.i(TAG, "IPP : $format ${bytes.size} octets → ${p.model.ifEmpty { uri }}, " +
            "statut 0x${res.status.toString(16)}, travail $jobId")
        /**
         * A reply can arrive with IPP status not ok; that is reported as a refusal, distinct from
         * the network failures caught below.
         */
        if (res.ok) Result(true, "Envoyé à ${p.model.ifEmpty { "l'imprimante" }} ($format)")
        else Result(false, "Refusé par l'imprimante (IPP 0x${res.status.toString(16)})")
    } catch (e: Exception) {
        // Any exception, whether network, parsing or encoding, becomes a failed Result with its
        // message or class name.
        Log.e(TAG, "IPP : échec vers $uri", e)
        Result(false, "Imprimante injoignable : ${e.message ?: e.javaClass.simpleName}")
    }

    // --- Taille papier demandée ---

    /** Taille en points. "na_index-4x6_4x6in" = carte postale 4×6 ; "iso_A4_210x297mm" ; "oe_12x15cm_4.7x5.9in". */
    fun mediaPoints(media: String?): Pair<Float, Float> {
        // Matches a trailing "_WxH" with a lowercase unit. "iso_a4_210x297mm" gives 210·72/25.4 ≈
        // 595.3 by 841.9 pt; for "oe_12x15cm_4.7x5.9in" only the inch part matches, giving 338.4
        // by 424.8. Null or no match falls back to 288 by 432 pt.
        val m = Regex("_([0-9.]+)x([0-9.]+)(in|mm)$").find(media ?: "")
            ?: return 288f to 432f // repli : 4×6 po
        val f = if (m.groupValues[3] == "in") 72f else 72f / 25.4f
        return m.groupValues[1].toFloat() * f to m.groupValues[2].toFloat() * f
    }

    /** Recadre l'image à remplir la page (orientation respectée), fond blanc,
     *  excédent rogné. */
    private fun fillPage(bmp: Bitmap, w: Int, h: Int): Bitmap {
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(Color.WHITE)
        // Rotates by 90° when image and page orientations differ; a square counts as not
        // landscape.
        val rotate = (bmp.width > bmp.height) != (w > h)
        val bw = if (rotate) bmp.height else bmp.width
        val bh = if (rotate) bmp.width else bmp.height
        // Taking the larger scale covers the page. Example: a 4000×3000 image on a 1200×1800 page
        // rotates, giving bw=3000 and bh=4000, so s=max(0.4, 0.45)=0.45, the width is 1350 and 75
        // px are cropped on each side.
        val s = maxOf(w.toFloat() / bw, h.toFloat() / bh)
        val m = Matrix().apply {
            if (rotate) {
                // Rotating 90° maps x to -y, so moving right by the source height brings the
                // rotated image back to x ≥ 0 before scaling.
                postRotate(90f)
                postTranslate(bmp.height.toFloat(), 0f)
            }
            postScale(s, s)
            postTranslate((w - bw * s) / 2f, (h - bh * s) / 2f)
        }
        canvas.drawBitmap(bmp, m, Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    // --- PWG Raster v2 (CUPS image/pwg-raster) ---

    /** Encode l'image en PWG Raster v2 (RaS2), page unique, RLE PackBits.
     *  Résolution privilégiée : la plus haute ≤300 dpi, sinon la plus basse. */
    fun pwgRaster(bmp: Bitmap, p: Printer): ByteArray {
        // Pairs each entry's horizontal dpi with its string. Example: ["600x600", "300x300"] picks
        // 300; with only ["600x600"] the fallback picks the lowest, 600.
        val xres = p.resolutions
            .mapNotNull { it.substringBefore('x').toIntOrNull()?.let { d -> d to it } }
            .filter { it.first <= 300 }.maxByOrNull { it.first }
            ?: p.resolutions.mapNotNull { it.substringBefore('x').toIntOrNull()?.let { d -> d to it } }
                .minByOrNull { it.first }
        // Without any parsable resolution 300 dpi is used, and a vertical part that does not parse
        // takes the horizontal value.
        val xdi = xres?.second?.substringBefore('x')?.toIntOrNull() ?: 300
        val ydi = xres?.second?.substringAfter('x')?.toIntOrNull() ?: xdi
        // Gray output is chosen only when sgray_8 is listed and neither srgb_8 nor rgb_8 is; an
        // empty list gives color.
        val gray = p.rasterTypes.let { !it.contains("srgb_8") && !it.contains("rgb_8") &&
            it.contains("sgray_8") }
        val (pw, ph) = mediaPoints(p.media)
        return pwgRaster(bmp, pw, ph, xdi, ydi, gray, p.media ?: "na_index-4x6_4x6in")
    }

    fun pwgRaster(bmp: Bitmap, pw: Float, ph: Float, dpiX: Int, dpiY: Int,
        gray: Boolean, mediaName: String): ByteArray {
        // Example: A4 at 300 dpi gives 595.3/72·300 ≈ 2480 by 841.9/72·300 ≈ 3508 pixels.
        val pxW = (pw / 72f * dpiX).roundToInt()
        val pxH = (ph / 72f * dpiY).roundToInt()
        val page = fillPage(bmp, pxW, pxH)

        val o = ByteArrayOutputStream()
        // The stream is the sync word, then one 1796-byte header, then the page rows; header
        // offsets count from after the sync word.
        o.write("RaS2".toByteArray())
        // A fresh ByteBuffer is zero-filled, so every field not set below is written as 0.
        val hdr = ByteBuffer.allocate(1796).order(ByteOrder.BIG_ENDIAN)
        fun name(off: Int, s: String) {
            val b = s.toByteArray()
            // At most 63 bytes are copied, so each 64-byte string field keeps a trailing zero
            // byte.
            hdr.position(off); hdr.put(b, 0, minOf(b.size, 63))
        }
        name(0, "PwgRaster")
        hdr.putInt(276, dpiX); hdr.putInt(280, dpiY)
        hdr.putInt(340, 1)
        // The page size is stored in points, rounded.
        hdr.putInt(352, pw.roundToInt()); hdr.putInt(356, ph.roundToInt())
        hdr.putInt(372, pxW); hdr.putInt(376, pxH) // largeur/hauteur en pixels
        hdr.putInt(384, 8)                    // bitsPerColor
        hdr.putInt(388, if (gray) 8 else 24)  // bitsPerPixel
        hdr.putInt(392, pxW * (if (gray) 1 else 3)) // bytesPerLine
        hdr.putInt(396, 0)                    // chunky
        hdr.putInt(400, if (gray) 18 else 19) // espace colorimétrique (sGray / sRGB)
        hdr.putInt(420, if (gray) 1 else 3)   // nombre de couleurs
        hdr.putInt(452, 1); hdr.putInt(456, 1); hdr.putInt(460, 1) // TotalPageCount, CrossFeedTransform, FeedTransform
        name(1732, mediaName) // PageSizeName
        o.write(hdr.array())

        val bpp = if (gray) 1 else 3
        // Rows are read one at a time into reusable arrays instead of copying the whole bitmap.
        val row = IntArray(pxW)
        val next = IntArray(pxW)
        var y = 0
        while (y < pxH) {
            page.getPixels(row, 0, pxW, 0, y, pxW, 1)
            // lignes identiques consécutives : un seul octet de répétition (≤256)
            var rep = 1
            // Up to 256 equal rows share one encoding, preceded by the count minus one. Example:
            // 300 white rows write 255 plus one line, then 43 plus one line.
            while (y + rep < pxH && rep < 256) {
                page.getPixels(next, 0, pxW, 0, y + rep, pxW, 1)
                if (!next.contentEquals(row)) break
                rep++
            }
            o.write(rep - 1)
            encodeLine(row, pxW, bpp, gray, o)
            y += rep
        }
        // page was created here and is recycled; the caller's bmp is left alone.
        page.recycle()
        return o.toByteArray()
    }

    /** Une ligne en PackBits : répétition (n - 1) ou bloc littéral (257 - n), ≤128 pixels. */
    private fun encodeLine(row: IntArray, w: Int, bpp: Int, gray: Boolean, out: ByteArrayOutputStream) {
        // Each pixel is written as one luminance byte or three RGB bytes, and alpha is dropped.
        fun px(i: Int) {
            val c = row[i]
            if (gray) out.write(luminance(c))
            else { out.write(c shr 16 and 0xFF); out.write(c shr 8 and 0xFF); out.write(c and 0xFF) }
        }
        // Pixels are compared as they will be written, so in gray mode two colors with equal
        // luminance count as a repeat.
        fun same(i: Int, j: Int) =
            if (gray) luminance(row[i]) == luminance(row[j]) else (row[i] and 0xFFFFFF) == (row[j] and 0xFFFFFF)

        var x = 0
        while (x < w) {
            // A run of 2..128 equal pixels writes run−1 (1..127) then one pixel; e.g. 5 white
            // pixels write 4 and one pixel.
            var run = 1
            while (x + run < w && run < 128 && same(x, x + run)) run++
            if (run < 2) {
                // littéral jusqu'au début de la prochaine répétition
                var lit = 1
                // A literal stops just before a pixel that equals its successor, so that pair
                // starts the next run. Example: A B C C writes 255 A B, then 1 C.
                while (x + lit < w && lit < 128) {
                    val after = x + lit + 1
                    if (after < w && same(x + lit, after)) break
                    lit++
                }
                if (lit == 1) {
                    // A lone pixel is written as a repeat count of 0, which decodes to one copy.
                    out.write(0)
                    px(x)
                } else {
                    // Counts 2..128 give bytes 255..129, which a signed reader takes as 1−lit.
                    out.write(257 - lit)
                    for (k in 0 until lit) px(x + k)
                }
                x += lit
            } else {
                out.write(run - 1)
                px(x)
                x += run
            }
        }
    }

    /**
     * Integer weights summing to 1000 keep the result within 0..255; pure red gives 255·299/1000 =
     * 76.
     */
    private fun luminance(c: Int) =
        (((c shr 16 and 0xFF) * 299 + (c shr 8 and 0xFF) * 587 + (c and 0xFF) * 114) / 1000)

    // --- PDF (Android.PdfDocument) ---

    private fun pdf(bmp: Bitmap, p: Printer): ByteArray {
        // PdfDocument pages are sized in points, so the media size from mediaPoints is used
        // directly.
        val (pw, ph) = mediaPoints(p.media)
        val doc = PdfDocument()
        val info = PdfDocument.PageInfo.Builder(pw.roundToInt(), ph.roundToInt(), 1).create()
        val pdfPage = doc.startPage(info)
        // Recadré à 300 dpi puis mis à la taille de la page (PdfDocument : 72 dpi)
        val page = fillPage(bmp, (pw * 300f / 72f).roundToInt(), (ph * 300f / 72f).roundToInt())
        // 0.24 is 72/300, which scales the 300 dpi page back to points; A4 becomes 2480·0.24 ≈ 595
        // by 3508·0.24 ≈ 842.
        pdfPage.canvas.drawBitmap(page, Matrix().apply { postScale(0.24f, 0.24f) },
            Paint(Paint.FILTER_BITMAP_FLAG))
        // The page must be finished before writeTo, and the document closed only after writing.
        doc.finishPage(pdfPage)
        val o = ByteArrayOutputStream()
        doc.writeTo(o)
        doc.close()
        page.recycle()
        return o.toByteArray()
    }

    // --- Page de test ---

    /** Page de test 1800×1200 px (mires couleur, 16 nuances de gris, nom de
     *  l'imprimante, date), enregistrée en JPEG dans le cache. */
    fun testPage(ctx: Context, printerName: String): File {
        val w = 1800; val h = 1200
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Seven 200 px patches stepped by 230 px end at x = 6·230 + 300 = 1680, inside the 1800 px
        // width.
        val colors = intArrayOf(Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.BLACK,
            Color.RED, Color.GREEN, Color.BLUE)
        colors.forEachIndexed { i, c ->
            p.color = c
            val x = i * 230f
            canvas.drawRect(x + 100f, 820f, x + 300f, 1000f, p)
        }
        for (i in 0 until 16) {
            // Steps of 17 give 16 shades from 0 to exactly 255, each 100 px wide, from x = 100 to
            // 1700.
            val g = i * 17
            p.color = Color.rgb(g, g, g)
            val x = i * 100f
            canvas.drawRect(x + 100f, 1030f, x + 200f, 1100f, p)
        }
        p.color = Color.BLACK
        p.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        p.textSize = 110f
        canvas.drawText("Exemple Studio — page test", 100f, 220f, p)
        p.textSize = 60f
        p.typeface = Typeface.DEFAULT
        // The printer name is cut to 40 characters to stay on the line.
        canvas.drawText(printerName.take(40), 100f, 380f, p)
        canvas.drawText(SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.FRANCE).format(Date()), 100f, 480f, p)
        p.style = Paint.Style.STROKE
        p.strokeWidth = 6f
        // The frame is inset 20 px and drawn with the 6 px stroke style set just above.
        canvas.drawRect(20f, 20f, w - 20f, h - 20f, p)
        val dir = File(ctx.cacheDir, "print")
        dir.mkdirs()
        val file = File(dir, "page_test.jpg")
        // Each call overwrites the same cache file at quality 92, then frees the bitmap.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 92, it) }
        bmp.recycle()
        return file
    }

    // --- Découverte Bonjour ---

    /** Une imprimante vue en Bonjour, avant toute requête IPP. */
    class Found(val name: String, val uri: String, val model: String, val pdl: String)

    /** Parcourt à la fois `_ipps._tcp` puis `_ipp._tcp` et remonte chaque
     *  imprimante résolue (host, port, chemin rp). Les indices de modèle/pdl
     *  viennent des TXT RECORDS (`ty`, `pdl`) pour le listage, sans requête. */
    class Discovery(ctx: Context, private val onFound: (Found) -> Unit) {
        /**
         * queue, resolving and seen are changed only inside main-handler posts or from next and
         * done, which run there.
         */
        private val nsd = ctx.getSystemService(NsdManager::class.java)
        private val main = Handler(Looper.getMainLooper())
        private val listeners = mutableListOf<NsdManager.DiscoveryListener>()
        private val queue = ArrayDeque<NsdServiceInfo>()
        private val seen = HashSet<String>()
        private var resolving = false

        /**
         * One listener is kept per service type, and only when discoverServices did not throw;
         * asynchronous start failures are only logged.
         */
        fun start() {
            for (stype in listOf("_ipps._tcp", "_ipp._tcp")) {
                val l = object : NsdManager.DiscoveryListener {
                    override fun onDiscoveryStarted(serviceType: String) {}
                    override fun onServiceFound(info: NsdServiceInfo) {
                        // mDNS/NsdManager : une seule résolution à la fois
                        main.post { queue.add(info); next() }
                    }
                    override fun onServiceLost(info: NsdServiceInfo) {}
                    override fun onDiscoveryStopped(serviceType: String) {}
                    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                        Log.i(TAG, "mDNS $serviceType : échec $errorCode")
                    }
                    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
                }
                try {
                    nsd.discoverServices(stype, NsdManager.PROTOCOL_DNS_SD, l)
                    listeners += l
                } catch (e: Exception) {
                    Log.e(TAG, "mDNS", e)
                }
            }
        }

        /**
         * Clears pending resolutions, but one already in flight still completes and may report;
         * seen is not cleared, so names already reported stay silent after a restart.
         */
        fun stop() {
            listeners.forEach { try { nsd.stopServiceDiscovery(it) } catch (_: Exception) {} }
            listeners.clear()
            queue.clear()
        }

        /**
         * Only one resolveService runs at a time. The resolving flag is cleared in done or
         * onResolveFailed, and each then calls next to drain the queue.
         */
        private fun next() {
            if (resolving) return
            val info = queue.removeFirstOrNull() ?: return
            resolving = true
            @Suppress("DEPRECATION")
            nsd.resolveService(info, object : NsdManager.ResolveListener {
                override fun onServiceResolved(si: NsdServiceInfo) {
                    main.post { done(si) }
                }
                override fun onResolveFailed(si: NsdServiceInfo, errorCode: Int) {
                    main.post {
                        resolving = false
                        // FAILURE_ALREADY_ACTIVE puts the service back at the head for an
                        // immediate retry; any other error drops it.
                        if (errorCode == NsdManager.FAILURE_ALREADY_ACTIVE) queue.addFirst(info)
                        next()
                    }
                }
            })
        }

        private fun done(si: NsdServiceInfo) {
            resolving = false
            toFound(si)?.let {
                // Deduplicates by service name, so a printer advertised under both types is
                // reported once, by whichever resolves first; a result without an address is not
                // marked seen.
                if (seen.add(si.serviceName)) onFound(it)
            }
            next()
        }

        /** NsdServiceInfo → Found, ou null sans adresse. */
        private fun toFound(si: NsdServiceInfo): Found? {
            val addr = si.host?.hostAddress ?: return null
            val tls = si.serviceType.contains("ipps")
            // The IPv6 scope id is stripped before bracketing, e.g. "fe80::1%wlan0" becomes
            // "[fe80::1]".
            val host = if (':' in addr) "[${addr.substringBefore('%')}]" else addr
            val scheme = if (tls) "ipps" else "ipp"
            val rp = attr(si, "rp").ifEmpty { "ipp/print" }
            return Found(
                name = si.serviceName,
                uri = "$scheme://$host:${si.port}/$rp",
                model = attr(si, "ty"),
                pdl = attr(si, "pdl"),
            )
        }

        /**
         * TXT values are byte arrays, and a missing key or a key without a value becomes "".
         */
        private fun attr(si: NsdServiceInfo, key: String): String =
            si.attributes[key]?.let { String(it) } ?: ""
    }
}
