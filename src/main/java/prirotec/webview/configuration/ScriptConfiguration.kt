package prirotec.webview.configuration

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Asset paths of the scripts that JsInjector puts into every main-frame page, in the order they
 * were added. A path is kept once, so the setup running on every launch adds nothing twice.
 */
object ScriptConfiguration {
    val scripts = CopyOnWriteArrayList<String>()

    fun add(path: String) {
        scripts.addIfAbsent(path)
    }
}
