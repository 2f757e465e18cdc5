/**
 * Stand-in for the app's backend, which can't be had: starts [BackendServer] on port args[0] (8080)
 * with the data file args[1] (stubs/backend/data.json), prints the base URL and blocks.
 */
package stubs.backend

import java.io.File

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val dataFile = File(args.getOrNull(1) ?: "stubs/backend/data.json")
    println(BackendServer(dataFile).start(port))
    Thread.currentThread().join()
}
