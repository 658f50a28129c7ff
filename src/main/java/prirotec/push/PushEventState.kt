/*
 * Push event states, each paired with a fixed integer code.
 */
package prirotec.push

enum class PushEventState(val value: Int) {
    DELIVERED(1),
    USED(2)
}
