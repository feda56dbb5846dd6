package fr.braretia.iris

/** Libellé d'un élément du pied de page : le nom de son type. */
internal object FooterItemLabel : (FooterLayout.Item) -> CharSequence {
    /**
     * Only the kind is shown, so two items of the same kind get identical labels.
     */
    override fun invoke(i: FooterLayout.Item): CharSequence = i.kind.label
}
