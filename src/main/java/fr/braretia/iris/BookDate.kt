package fr.braretia.iris

/** Date d'une prise « avant » pour le Booktest : il y a N jours, à l'heure donnée. */
object BookDate {

    /** @param daysBefore nombre de jours d'écart.
     *  @param hour heure de prise.
     *  @param minute minute de prise. */
    fun taken(now: Long, daysBefore: Int, hour: Int, minute: Int): Long {
        val c = java.util.Calendar.getInstance().apply {
            timeInMillis = now
            set(java.util.Calendar.HOUR_OF_DAY, hour)
            set(java.util.Calendar.MINUTE, minute)
            set(java.util.Calendar.SECOND, 23)
            set(java.util.Calendar.MILLISECOND, 0)
            // The day shift comes after the time is set. With 0 days, the result is today at that
            // hour, which may still be ahead of now.
            add(java.util.Calendar.DAY_OF_MONTH, -daysBefore)
        }
        // Un cliché « avant » doit être dans le passé, même avec peu de jours.
        if (c.timeInMillis >= now) c.add(java.util.Calendar.DAY_OF_MONTH, -1)
        return c.timeInMillis
    }
}
