package prirotec.userscripts

object Window {
    /**
     * All three script paths share this prefix, so changing it moves them together.
     */
    private const val pathPrefix = "support/scripts/window"
    const val open = "$pathPrefix/open.js"
    const val openWithLatestGames = "$pathPrefix/openWithLatestGames.js"
    const val support = "$pathPrefix/support.js"
}
