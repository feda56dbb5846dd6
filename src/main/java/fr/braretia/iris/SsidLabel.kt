package fr.braretia.iris

// Chaque réseau apparaît en « 📶 réseau ».
internal object SsidLabel : (String) -> CharSequence {
    /**
     * Two leading spaces indent each line; the SSID itself is shown unchanged.
     */
    override fun invoke(ssid: String) = "  📶  $ssid"
}
