package fr.braretia.iris

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.PathParser

/**
 * Allure commune des écrans construits en code : fond sombre, cartes arrondies,
 * accent doré. Les textes passés aux constructeurs sont traduits par [Tr.s].
 */
object Ui {
    const val BG = 0xFF121214.toInt()
    /** Fond des cartes. */
    const val SURFACE = 0xFF1E1F24.toInt()
    /** Fond des bulles (visite guidée). */
    const val SURFACE2 = 0xFF2B2D34.toInt()
    const val TEXT = 0xFFF2F2F4.toInt()
    const val SUB = 0xFFA3A5AD.toInt()
    const val GOLD = 0xFFD4AF37.toInt()
    /** Texte d'un état réussi, ou d'une erreur. */
    const val OK = 0xFF6FCF97.toInt()
    const val ERR = 0xFFEB5757.toInt()
    /** Texte posé sur l'or. */
    private const val ON_GOLD = 0xFF1A1405.toInt()

    fun px(ctx: Context, dp: Int): Int = (dp * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /** Carte verticale arrondie, avec ses propres marges (ajoutée sans paramètres). */
    fun card(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        val p = px(ctx, 16)
        setPadding(p, p, p, p)
        background = GradientDrawable().apply { setColor(SURFACE); cornerRadius = px(ctx, 14).toFloat() }
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(ctx, 12) }
    }

    /** En-tête de carte : icône dorée (tracé SVG 24×24) puis le titre. */
    fun title(ctx: Context, text: String, iconPath: String): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, 0, 0, px(ctx, 8))
        addView(ImageView(ctx).apply { setImageDrawable(Icon(iconPath, GOLD)) },
            LinearLayout.LayoutParams(px(ctx, 24), px(ctx, 24)).apply { rightMargin = px(ctx, 10) })
        addView(TextView(ctx).apply {
            this.text = Tr.s(text)
            textSize = 18f
            setTextColor(TEXT)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        })
    }

    /** Petit texte d'explication, gris. */
    fun hint(ctx: Context, text: String): View = TextView(ctx).apply {
        this.text = Tr.s(text)
        textSize = 13f
        setTextColor(SUB)
        setLineSpacing(0f, 1.15f)
        setPadding(0, px(ctx, 2), 0, px(ctx, 6))
    }

    /** Bouton principal : plein, doré. */
    fun primary(ctx: Context, text: String, onClick: () -> Unit): View =
        button(ctx, text, GOLD, ON_GOLD, onClick)

    /** Bouton secondaire : contour doré. */
    fun secondary(ctx: Context, text: String, onClick: () -> Unit): View =
        button(ctx, text, Color.TRANSPARENT, GOLD, onClick)

    private fun button(ctx: Context, text: String, fill: Int, ink: Int, onClick: () -> Unit) = Button(ctx).apply {
        this.text = Tr.s(text)
        isAllCaps = false
        // Une seule ligne, rétrécie jusqu'à tenir : le bouton n'a que 52 dp de haut.
        maxLines = 1
        setAutoSizeTextTypeUniformWithConfiguration(10, 16, 1, TypedValue.COMPLEX_UNIT_SP)
        setTextColor(ink)
        background = GradientDrawable().apply {
            setColor(fill)
            cornerRadius = px(ctx, 26).toFloat()
            if (fill == Color.TRANSPARENT) setStroke(px(ctx, 2), GOLD)
        }
        setOnClickListener { onClick() }
    }

    /** Paramètres d'un bouton pleine largeur ; une instance neuve à chaque appel. */
    fun buttonParams(ctx: Context): LinearLayout.LayoutParams = LinearLayout.LayoutParams(-1, px(ctx, 52))

    fun version(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""

    /** L'image du magicien découpée en rond, cerclée d'or. */
    fun magicianCircle(ctx: Context, sizePx: Int): Bitmap {
        val src = BitmapFactory.decodeResource(ctx.resources, R.drawable.magicien)
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        val r = sizePx / 2f
        val rim = sizePx / 32f
        val scale = sizePx.toFloat() / minOf(src.width, src.height)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
                setLocalMatrix(Matrix().apply {
                    setScale(scale, scale)
                    postTranslate((sizePx - src.width * scale) / 2f, (sizePx - src.height * scale) / 2f)
                })
            }
        }
        c.drawCircle(r, r, r - rim, paint)
        c.drawCircle(r, r, r - rim / 2f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = GOLD; style = Paint.Style.STROKE; strokeWidth = rim
        })
        return out
    }

    /** L'icône de l'appli (ses deux couches) dessinée dans une image carrée. */
    fun appIcon(ctx: Context, sizePx: Int): Bitmap {
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        ctx.getDrawable(R.mipmap.ic_launcher)?.apply { setBounds(0, 0, sizePx, sizePx); draw(Canvas(out)) }
        return out
    }

    /** Icône vectorielle : un tracé SVG (repère 24×24) rempli de [color], mis à l'échelle. */
    class Icon(pathData: String, color: Int) : Drawable() {
        private val path: Path = PathParser.createPathFromPathData(pathData)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
        private val scaled = Path()

        override fun draw(canvas: Canvas) {
            val b = bounds
            val m = Matrix().apply {
                setScale(b.width() / 24f, b.height() / 24f)
                postTranslate(b.left.toFloat(), b.top.toFloat())
            }
            path.transform(m, scaled)
            canvas.drawPath(scaled, paint)
        }

        override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
        override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
        override fun getIntrinsicWidth(): Int = 24
        override fun getIntrinsicHeight(): Int = 24
    }
}
