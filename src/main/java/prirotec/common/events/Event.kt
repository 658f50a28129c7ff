/*
 * Keeps a process-wide registry of listeners keyed by event name; send() calls, on the sending
 * thread, every listener whose key equals the event's eventName, first setting unsubscribe so that
 * listener can remove itself.
 */
package prirotec.common.events

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.serialization.Serializable

@Serializable
open class Event {
	
	lateinit var unsubscribe: () -> Unit
	/**
	 * Defaults to the runtime class's qualified name, the same key on() registers under, so an
	 * event reaches only listeners registered for its exact type.
	 */
	open val eventName = this::class.qualifiedName!!
	
	fun send() = send(this)
	
	companion object {
		private val listeners = ConcurrentHashMap<String, ConcurrentLinkedQueue<(Event) -> Unit>>()
		
		fun <Result : Event> addListener(name: String, fn: (Result) -> Unit) {
			if(listeners[name] == null) listeners[name] = ConcurrentLinkedQueue()
			listeners[name]!!.add(fn as (Event) -> Unit)
		}
		
		fun <Result : Event> removeListener(fn: (Result) -> Unit) {
			listeners.forEach { (_, queue) ->
				queue.remove(fn as (Event) -> Unit)
			}
		}
		
		fun <Result : Event> send(event: Result) {
			listeners.forEach { (name, queue) ->
				if(name == event.eventName) {
					queue.forEach { fn ->
						// lets the listener remove itself while handling the event
						event.unsubscribe = {
							listeners[event.eventName]!!.remove(fn)
						}
						fn(event)
					}
				}
			}
		}
	}
	
}
