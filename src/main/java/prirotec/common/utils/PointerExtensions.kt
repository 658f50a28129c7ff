/*
 * Lets objects travel as Int handles, keyed by identity hash and held weakly, so a handle does not
 * keep its object alive. ptr registers an object and returns its handle, value or ptrToObject
 * resolves it, and release removes it. associatedObject attaches a second weakly held object.
 */
package prirotec.common.utils

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

object PointerExtensions {
    val pointers: ConcurrentHashMap<Int, WeakReference<Any>> by lazy {
        ConcurrentHashMap()
    }

    /**
     * Kept apart from the handles, so an object's associated object never replaces its handle.
     */
    private val associatedObjects = ConcurrentHashMap<Int, WeakReference<Any>>()

    val Any.ptr: Int
        get() {
            val identityHash = this.id()
            pointers[identityHash] = weak(this)
            return identityHash
        }

    var Any.associatedObject: Any?
        get() = associatedObjects[this.id()]?.get()
        set(value) {
            if (value != null) {
                associatedObjects[this.id()] = weak(value)
            } else {
                associatedObjects.remove(this.id())
            }
        }

    @Suppress("UNCHECKED_CAST")
    fun <T> Int.value() = pointers[this]!!.get()!! as T

    @Suppress("UNCHECKED_CAST")
    fun <T> ptrToObject(ptr: Int) = pointers[ptr]!!.get()!! as T

    fun Int.release() {
        pointers.remove(this)
    }

    fun Any.id() = System.identityHashCode(this)
}
