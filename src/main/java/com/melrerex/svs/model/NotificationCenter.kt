/*
 * Implements a process-wide publish/subscribe bus keyed by notification name. Each handler is
 * registered with an owner that is held only weakly. post runs every handler registered under a
 * name, either on the Main dispatcher, on a bounded IO dispatcher, or on the calling thread.
 * addObserver also removes the owner's handlers for that name when the owner's lifecycle reaches
 * ON_DESTROY. Handlers added through registerHandler stay until removeObservers is called.
 */
package com.melrerex.svs.model

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NotificationCenter {
    private val listenersByName = ConcurrentHashMap<String, MutableSet<WeakListener>>()

    val dispatcher: CoroutineDispatcher by lazy {
        // Allows up to twice the processor count of Background handlers to run at once, for
        // example 16 on an 8-core device.
        val threads = Runtime.getRuntime().availableProcessors() * 2
        Dispatchers.IO.limitedParallelism(threads)
    }

    enum class NotificationQueue {
        Main,
        Background,
        Immediate
    }

    fun addObserver(
        name: String,
        lifecycleOwner: LifecycleOwner,
        queue: NotificationQueue = NotificationQueue.Main,
        handler: (Any?) -> Unit
    ) {
        registerHandler(name, lifecycleOwner, queue, handler)

        // Each call adds a new lifecycle observer, and each observer removes only this name's
        // handlers for the owner.
        lifecycleOwner.lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    removeObservers(lifecycleOwner, name)
                }
            }
        })
    }

    fun registerHandler(
        name: String,
        owner: Any,
        queue: NotificationQueue = NotificationQueue.Main,
        handler: (Any?) -> Unit
    ) {
        val listener = WeakListener(owner, queue, handler)
        // Under a race, getOrPut may create a spare set, but only one set is kept. Every call adds
        // a new listener, so registering the same handler twice makes it run twice.
        listenersByName.getOrPut(name) { ConcurrentHashMap.newKeySet() }.add(listener)
    }

    @JvmStatic
    fun post(name: String, payload: Any?) {
        // Unknown names are ignored. Main and Background handlers are launched as coroutines, so
        // post can return before they run.
        listenersByName[name]?.forEach { it.dispatch(payload) }
    }

    @JvmStatic
    fun removeObservers(owner: Any, name: String? = null) {
        // Without a name, the owner's handlers are removed under every name. Sets left empty stay
        // in the map.
        if (name == null) {
            listenersByName.values.forEach { listeners ->
                listeners.removeAll { it.ownerMatches(owner) }
            }
            return
        }

        val listeners = listenersByName[name] ?: return
        listeners.removeAll { it.ownerMatches(owner) }
    }

    private class WeakListener(
        owner: Any,
        private val queue: NotificationQueue,
        private val handler: (Any?) -> Unit
    ) : WeakReference<Any>(owner) {

        /**
         * Compares with equals against the owner while it is still referenced. Once the owner is
         * collected, get() returns null and never matches.
         */
        fun ownerMatches(owner: Any): Boolean = get() == owner

        fun dispatch(payload: Any?) {
            when (queue) {
                // Each dispatch creates a new scope, so these coroutines are not tied to any
                // lifecycle and are not cancelled when the listener is removed.
                NotificationQueue.Main ->
                    CoroutineScope(Dispatchers.Main).launch { handler(payload) }

                NotificationQueue.Background ->
                    CoroutineScope(NotificationCenter.dispatcher).launch { handler(payload) }

                NotificationQueue.Immediate ->
                    handler(payload)
            }
        }
    }
}
