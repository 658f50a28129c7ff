/*
 * on() registers under the reified type's qualified name; unsubscribe() removes the listener from
 * every name's queue.
 */
package prirotec.common.events

inline fun <reified Result : Event> on(noinline fn: (Result) -> Unit) = Event.addListener(Result::class.qualifiedName!!, fn)

inline fun <reified Result : Event> unsubscribe(noinline fn: (Result) -> Unit) = Event.removeListener(fn)
