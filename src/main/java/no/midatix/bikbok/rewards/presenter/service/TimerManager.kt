/*
 * Process-wide registry of running timer Futures keyed by reward id. has rejects null ids, and an
 * empty map makes the service stop.
 */
package no.midatix.bikbok.rewards.presenter.service

import java.util.LinkedHashMap
import java.util.concurrent.Future

object TimerManager {

    private val map = LinkedHashMap<String, Future<*>>()

    fun add(key: String, future: Future<*>) {
        map[key] = future
    }

    fun remove(key: String) {
        map.remove(key)
    }

    fun get(key: String) = map[key]

    fun getPoolSize() = map.size

    fun has(key: String?) = key != null && map[key] != null

}
