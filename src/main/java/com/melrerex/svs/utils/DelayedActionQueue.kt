/*
 * Runs queued suspend callbacks one at a time on a coroutine started at construction, pausing
 * delayMillis after each one so that consecutive actions are spaced apart.
 */
package com.melrerex.svs.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class DelayedActionQueue(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),  // 使用设定的协程作用域
    private val delayMillis: Long = 200L  // 默认延迟为200毫秒
) {
    /**
     * The unlimited capacity means a send never suspends or fails for lack of room. The for loop
     * drains items in FIFO order and keeps waiting while the channel stays open.
     */
    private val queue = Channel<suspend () -> Unit>(Channel.UNLIMITED)
    init {
        scope.launch {
            for (callback in queue) {
                try {
                    // An exception is printed and swallowed, so one failing callback does not end
                    // the loop, and the delay still follows it.
                    callback()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                delay(delayMillis)  // 执行完回调后等待延迟时间
            }
        }
    }
}
