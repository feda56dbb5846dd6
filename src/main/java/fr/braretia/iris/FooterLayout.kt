package fr.braretia.iris

/**
 * Format et mise en page du pied de page des cartes.
 *
 * La logique reste pure et testable.
 */
object FooterLayout {

    const val ICON = 1.5f
    const val ICON_GAP = 0.6f

    const val SIDE_MM = 3.0f
    const val PAD = 0.7f
    const val LINE = 2.25f

    // ─── Types ───────────────────────────────────────────────────────────

    enum class Kind(val label: String) {
        NAME(""),
        SITE("Site Internet"),
        PHONE(""),
        EMAIL("E-mail"),
        FACEBOOK("Facebook"),
        INSTAGRAM("Instagram"),
        TIKTOK(""),
        YOUTUBE("YouTube"),
        NAME_SITE("");     // « nom - site » fusionnés
    }

    /** Une rubrique renseignée, prête à afficher sa valeur normalisée. */
    data class Item(val kind: Kind, val text: String)

    /** Le formulaire tel que saisi, avant normalisation. */
    class Fields(
        val name: String = "",
        val site: String = "",
        val phone: String = "",
        val email: String = "",
        val facebook: String = "",
        val instagram: String = "",
        val tiktok: String = "",
        val youtube: String = "",
    )

    // ─── Normalisation ───────────────────────────────────────────────────

    /** Retire les préfixes usuels (www., m., mobile.) et tout ce qui suit `?` ou `#`. */
    private fun stripUrl(s: String): String = s.trim()
        .replace(Regex(""), "")
        .replace(Regex("^(www\\.|m\\.|mobile\\.)"), "")
        .substringBefore('?').substringBefore('#')
        .trimEnd(*charArrayOf())

    fun site(raw: String): String {
        val u = stripUrl(raw)
        return if (Regex("").replace(raw.trim().lowercase(), "").startsWith(""))
            "" + u else u
    }

    private fun handle(raw: String, domain: String): String {
        val u = stripUrl(raw)
        // Le domaine en tête est retiré, il ne reste que l'identifiant.
        val lower = u.lowercase()
        val p = if (lower.startsWith(domain)) u.substring(domain.length).trimStart(*charArrayOf()) else u
        return p.trimStart(*charArrayOf()).trim()
    }

    /** Page ou profil Facebook. Une valeur avec des espaces est gardée telle quelle. */
    fun facebook(raw: String): String {
        val h = handle(raw, "facebook.com")
        if (h.isEmpty()) return ""
        return if (' ' in h) h else "facebook.com/$h"
    }

    fun instagram(raw: String): String = handle(raw, "instagram.com")
        .substringBefore('/').let { if (it.isEmpty()) "" else "@$it" }

    /** Profil TikTok, au format « @handle ». */
    fun tiktok(raw: String): String = handle(raw, "tiktok.com")
        .substringBefore('/').let { if (it.isEmpty()) "" else "@$it" }

    // Certaines URL sont conservées telles quelles ; les autres sont ramenées
    // à « youtube.com/… » ou à « @handle ».
    fun youtube(raw: String): String {
        val h = handle(raw, "youtube.com")
        if (h.isEmpty()) return ""
        val preservable = stripUrl(raw).startsWith("")
        val canonique = h.startsWith("") || h.startsWith("channel/") || h.startsWith("user/")
        return when {
            preservable -> stripUrl(raw)
            canonique -> "youtube.com/$h"
            else -> "@${h.substringBefore('/')}"         // handle ou « nom personnalisé »
        }
    }

    // ─── Rubriques renseignées ───────────────────────────────────────────

    fun items(f: Fields): List<Item> = listOf(
        Item(Kind.NAME, f.name.trim()),
        Item(Kind.SITE, site(f.site)),
        Item(Kind.PHONE, f.phone.trim()),          // format libre
        Item(Kind.EMAIL, f.email.trim()),
        Item(Kind.FACEBOOK, facebook(f.facebook)),
        Item(Kind.INSTAGRAM, instagram(f.instagram)),
        Item(Kind.TIKTOK, tiktok(f.tiktok)),
        Item(Kind.YOUTUBE, youtube(f.youtube)),
    ).filter { it.text.isNotEmpty() }

    // ─── Disposition ─────────────────────────────────────────────────────

    class Layout(val capMm: Float, val columns: List<List<Item>>,
                 val dropped: List<Item>) {
        val rows: Int get() = columns.maxOfOrNull { it.size } ?: 0
        val bandMm: Float get() = if (rows == 0) 0f else capMm * (rows * LINE + 1.4f)
        val shown: List<Item> get() = columns.flatten()
    }

    const val CAP_MIN_MM = 1.3f
    const val CAP_MAX_MM = 1.75f

    const val PRINT_W_MM = 76f
    const val COL_GAP_MM = 4f
    const val MAX_ROWS = 3

    const val PRINT_H_MM = 50.666668f

    /** Fusionne le nom et le site en une seule rubrique, placée en tête, si les deux sont présents. */
    private fun merged(items: List<Item>): List<Item> {
        val n = items.firstOrNull { it.kind == Kind.NAME }
        val s = items.firstOrNull { it.kind == Kind.SITE }
        if (n == null || s == null) return items
        return listOf(Item(Kind.NAME_SITE, "${n.text} - ${s.text}")) +
            items.filter { it.kind != Kind.NAME && it.kind != Kind.SITE }
    }

    /**
     * Répartit les rubriques en une ou deux colonnes d'au plus trois lignes, en
     * réduisant la hauteur de capitale de [CAP_MAX_MM] à [CAP_MIN_MM]. Si rien
     * ne rentre, les dernières rubriques sont retirées et rendues dans `dropped`.
     *
     * @param widthPerCapMm largeur du texte en multiples de la hauteur de capitale.
     */
    fun layout(all: List<Item>, widthPerCapMm: (String) -> Float): Layout {
        val active = all.toMutableList()
        val removed = mutableListOf<Item>()

        // Largeur réelle d'une rubrique en mm, effigie comprise.
        fun widthOf(cap: Float, item: Item): Float =
            cap * 2.1f + widthPerCapMm(item.text) * cap
        fun fits(cap: Float, items: List<Item>): Boolean =
            items.all { widthOf(cap, it) <= 70f }

        while (active.isNotEmpty()) {
            var cap = CAP_MAX_MM
            while (cap >= CAP_MIN_MM - 0.0001f) {
                val columns = merged(active)
                if (columns.size <= MAX_ROWS && fits(cap, columns)) {
                    return Layout(cap, listOf(columns), removed)
                }

                val mid = kotlin.math.ceil(active.size / 2f).toInt()
                if (mid <= MAX_ROWS) {
                    val a = active.take(mid)
                    val b = active.drop(mid)
                    val wa = a.maxOf { widthOf(cap, it) }
                    val wb = if (b.isEmpty()) 0f else b.maxOf { widthOf(cap, it) }
                    if (COL_GAP_MM + wa + wb <= 70f ||
                        wa <= 33f && wb <= 33f) {
                        return Layout(cap, listOf(a, b).filter { it.isNotEmpty() }, removed)
                    }
                }
                cap -= 0.05f
            }

            removed.add(0, active.removeLast())
        }
        return Layout(0f, emptyList(), removed)
    }

}
