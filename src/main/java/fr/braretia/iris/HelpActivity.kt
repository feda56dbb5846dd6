/*
 * Plays help videos stored as raw resources. When the intent carries a valid video index, onCreate
 * skips the list and calls play at once. Otherwise it builds a scrolling list of cards; each card
 * loads its thumbnail on its own thread and calls play when tapped. play replaces the content view
 * with a VideoView. When the video ends, it either finishes or calls recreate to rebuild the list.
 * uri maps a list index to a resource URI, and open starts the activity with the index extra.
 */
package fr.braretia.iris

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ScrollView
import android.widget.TextView
import android.widget.VideoView

/**
 * Mode d'emploi en vidéo, lues dans l'appli avec le lecteur Android.
 *
 * Deux façons d'arriver :
 *  - avec un n° de vidéo précis → lancée directement, en plein écran ;
 *  - sans n° : la liste complète, les vidéos au choix.
 */
class HelpActivity : Activity() {

    /**
     * res is the raw resource id that uri turns into a playable URI; title and subtitle go through
     * Tr.s in the list, while play sets the title as is.
     */
    class Video(val res: Int, val title: String, val subtitle: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Tr.init(this)
        val direct = intent.getIntExtra(EXTRA_VIDEO, -1)
        /**
         * Only indices 0 to 3 play directly; the default -1 or a larger number falls through to
         * the list, and the return ends onCreate before any list view exists.
         */
        if (direct in VIDEOS.indices) return play(direct)

        fun px(n: Int) = Ui.px(this, n)

        val pad = px(14)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, px(18), pad, px(20))
        }
        root.addView(Ui.card(this).apply {
            addView(Ui.title(context, "Aide en vidéo",
                "M12,2C6.48,2 2,6.48 2,12s4.48,10 10,10 10,-4.48 10,-10S17.52,2 12,2zM13,17h-2v-6h2v6zM13,9h-2L11,7h2v2z"))
            addView(Ui.hint(context,
                "Touchez une vidéo pour la regarder (le son du téléphone doit être activé)."))
        })
        VIDEOS.forEachIndexed { i, v ->
            root.addView(Ui.card(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val thumb = ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(Color.BLACK)
                }
                // La miniature est l'image à 12 s de la vidéo, chargée en
                // tâche de fond ; un bouton ▶ par-dessus dit « vidéo ».
                val frame = FrameLayout(context).apply {
                    // -1 is MATCH_PARENT, so the thumbnail fills the frame and the play icon sits
                    // centred above it.
                    addView(thumb, FrameLayout.LayoutParams(-1, -1))
                    addView(ImageView(context).apply {
                        setImageDrawable(Ui.Icon(IC_PLAY, Color.WHITE))
                    }, FrameLayout.LayoutParams(px(40), px(40), Gravity.CENTER))
                }
                addView(frame, LinearLayout.LayoutParams(px(128), px(72)))
                addView(LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(px(14), 0, 0, 0)
                    addView(TextView(context).apply {
                        text = Tr.s(v.title)
                        textSize = 17f
                        setTextColor(Ui.TEXT)
                    })
                    addView(TextView(context).apply {
                        text = Tr.s(v.subtitle)
                        textSize = 13f
                        setTextColor(Ui.SUB)
                    })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                setOnClickListener { play(i) }
                // The retriever runs off the UI thread, and runOnUiThread hands the bitmap back
                // because views may only change there. getFrameAtTime takes microseconds. On an
                // exception or a null frame, the thumbnail keeps its black background.
                Thread {
                    val bmp = try {
                        val mmr = MediaMetadataRetriever()
                        mmr.setDataSource(context, uri(context, i))
                        val f = mmr.getFrameAtTime(12_000_000)
                        mmr.release()
                        f
                    } catch (e: Exception) { null }
                    if (bmp != null) runOnUiThread { thumb.setImageBitmap(bmp) }
                }.start()
            })
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(Ui.BG)
            addView(root)
        })
        window.statusBarColor = Ui.BG
        window.navigationBarColor = Ui.BG
    }

    private fun play(i: Int) {
        val video = VideoView(this)
        val holder = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            // -2 is WRAP_CONTENT, so the video keeps its own height, centred on the black holder.
            addView(video, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        }
        val controls = MediaController(this)
        controls.setAnchorView(video)
        video.setMediaController(controls)
        video.setVideoURI(uri(this, i))
        // Playback starts only once the source is prepared, and the controller shows for 3000 ms.
        video.setOnPreparedListener {
            video.start()
            controls.show(3000)
        }
        // En entrée directe, rien derrière l'aide : on quitte en fin de vidéo ;
        // depuis la liste, on y revient.
        video.setOnCompletionListener {
            // recreate reruns onCreate with the same intent, whose extra is negative in this
            // branch, so the list is rebuilt.
            if (intent.getIntExtra(EXTRA_VIDEO, -1) >= 0) finish() else recreate()
        }
        setContentView(holder)
        title = VIDEOS[i].title
    }

    companion object {
        const val EXTRA_VIDEO = "video"
        const val VIDEO_PERMISSIONS = 2
        private const val IC_PLAY = "M8,5v14l11,-7z"

        val VIDEOS = listOf(
            Video(R.raw.aide_1_installer, "1. Installer Lumen Prisme",
                "Mettre l'appli sur le téléphone (1 min 20)"),
            Video(R.raw.aide_2_licence, "2. Activer la licence",
                "Demander et coller la clé (1 min 15)"),
            Video(R.raw.aide_3_autorisations, "3. Les autorisations",
                "Que répondre aux questions d'Android (1 min 10)"),
            Video(R.raw.aide_4_administration, "4. L'Administration (0000)",
                "Tous les réglages (2 min)")
        )

        fun uri(ctx: android.content.Context, i: Int): Uri =
            Uri.parse("android.resource://${ctx.packageName}/${VIDEOS[i].res}")

        /** Ouvre l'aide ; [video] = n° précis, sinon la liste. */
        fun open(ctx: android.content.Context, video: Int = -1) {
            // The extra is always put, even -1, so onCreate reads the same key either way.
            ctx.startActivity(Intent(ctx, HelpActivity::class.java)
                .putExtra(EXTRA_VIDEO, video))
        }
    }
}
