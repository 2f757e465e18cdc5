/*
 * Runs the callback with both values only when neither is null, and otherwise returns null.
 */
package no.midatix.bikbok.common.extensions

fun <T1, T2, R> doubleLet(first: T1?, second: T2?, callback: (a: T1, b: T2) -> R): R? {
    return if (first != null && second != null) {
        callback(first, second)
    } else {
        null
    }
}
