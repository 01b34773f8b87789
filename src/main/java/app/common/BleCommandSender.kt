/*
 * Sends a queue of property writes to one system one at a time on the main-thread Handler, waiting
 * for an outside confirmation before moving on. enqueue fills the queue and startQueue begins a
 * run. sendNextCommand takes the head and waits for a delay chosen by commandSetName, then writes
 * the command. If markAsCompleted already flagged that type it moves on at once; otherwise it arms
 * a 3 s retry. resumeAfterDelay is the usual way to advance after a confirmation. A run ends with
 * onStatus when the queue drains, or with onProgress and a cleared queue when retries run out.
 */
package app.common

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.melrerex.svs.views.CommandSendState
import com.tellefen.tymappplatform.TAProtocol.TAProtocol.TASystem
import com.tellefen.tymappplatform.TAService.TASystemService.TASystemService
import com.tellefen.tymappplatform.utils.TAPropertyType

class BleCommandSender(
    private val systemService: TASystemService?,
    private val currentSystem: TASystem,
    private val retryCallback: OtaListener
) {
    private val retryDelayMs = 3000L            // 每次重试间隔 3 秒
    private val maxRetries = 5                  // 最大重试次数
    /**
     * Counts retries across the whole command set, not per command. Only setCommandSetName2 resets
     * it, so retries used by one command reduce those left for the next.
     */
    private var retryCount = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Only the pending retry is tracked here. The delayed sends posted by sendNextCommand and
     * resumeAfterDelay are not, so cancelPendingRetry does not remove them.
     */
    private var retryRunnable: Runnable? = null
    /**
     * Set for the length of a run so startQueue cannot begin a second one alongside it.
     */
    private var sending = false
    /**
     * Chooses the per-command delay in sendNextCommand and is passed back through onStatus and
     * onProgress.
     */
    private var commandSetName: String? = null
    private val queue = mutableListOf<Pair<TAPropertyType, Any?>>()
    /**
     * An entry is dropped when a command of that type is taken from the queue, so an earlier mark
     * does not carry over to a later write of that type.
     */
    private val completedTypes = mutableSetOf<TAPropertyType>()

    @Synchronized
    private fun cancelPendingRetry() {
        retryRunnable?.let { handler.removeCallbacks(it) }
        retryRunnable = null
    }

    @Synchronized
    fun enqueue(type: TAPropertyType, value: Any?) {
        queue.add(type to value)
    }

    @Synchronized
    fun markAsCompleted(type: TAPropertyType) {
        completedTypes.add(type)
    }

    @Synchronized
    fun resumeAfterDelay(type: TAPropertyType) {
        // Cancelling first keeps the pending 3 s retry from writing the confirmed command again
        // before the next one is sent.
        cancelPendingRetry()
        handler.postDelayed({ sendNextCommand() }, 50)
    }

    @Synchronized
    fun startQueue() {
        // Does nothing while a run is active or the queue is empty; items enqueued during a run
        // are picked up by that same run.
        if (sending || queue.isEmpty()) return
        sending = true
        sendNextCommand()
    }

    @Synchronized
    private fun sendNextCommand() {
        // An empty queue ends the run. Apart from stop() and an exhausted retry budget, this is
        // the only place where sending goes back to false. The set name is reported through onStatus.
        if (queue.isEmpty()) {
            sending = false
            Log.e("Robin","主动发起通知回调===？$commandSetName")
            retryCallback.onStatus(commandSetName)
            return
        }

        // Clearing the old mark means only a markAsCompleted that arrives after this point lets
        // the command advance without a retry.
        val (type, value) = queue.removeAt(0)
        completedTypes.remove(type)
        try {
            // Example: with either far-field set name the write goes out 600 ms after this call.
            // The finish-measurement set uses 200 ms, and every other name, null included, uses
            // 500 ms.
            if (commandSetName ==CommandSendState.FARFIELD_MEASUREMENT_AFTER_FARFIELDMEASUREMENT_SETTING_AND_VOL_CHECK.commandSetName||commandSetName ==CommandSendState.FARFIELD_MEASUREMENT_AFTER_NEARFIELDMEASUREMENT_AND_VOL_CHECK.commandSetName){
                handler.postDelayed({
                    try {
                        sendAfter600ms(type, value)
                    } catch (e: Exception) {
                        // A write that throws is reported and skipped, so the rest of the queue
                        // still runs.
                        retryCallback.onError(type, e)
                        sendNextCommand()
                    }
                }, 600)

            }else if(commandSetName ==CommandSendState.FINISH_MEASUREMENT_SET_USER_SETTING_DATA_LIST.commandSetName){
                handler.postDelayed({
                    try {
                        sendAfter200ms(type, value)
                    } catch (e: Exception) {
                        retryCallback.onError(type, e)
                        sendNextCommand()
                    }
                }, 200)
            }else{
                handler.postDelayed({
                    try {
                        sendAfter500ms(type, value)
                    } catch (e: Exception) {
                        retryCallback.onError(type, e)
                        sendNextCommand()
                    }
                }, 500)
            }
        } catch (e: Exception) {
            retryCallback.onError(type, e)
            sendNextCommand()
        }
    }

    private fun sendAfter500ms(type: TAPropertyType, value: Any?) {
        Log.e("Robin","延迟500发送命令===？${type.name} value=$value")
        systemService?.writeProperty(currentSystem, type, value)
        // True only if markAsCompleted ran for this type during the delay before the write;
        // otherwise a retry is armed.
        if (completedTypes.contains(type)) {
            // 已通知命令执行完成，走下一条命令的流程
            sendNextCommand()
        } else {
            scheduleRetry(type, value)
        }
    } private fun sendAfter600ms(type: TAPropertyType, value: Any?) {
        Log.e("Robin","延迟600发送命令===？${type.name} value=$value")
        systemService?.writeProperty(currentSystem, type, value)
        if (completedTypes.contains(type)) {
            // 已通知命令执行完成，走下一条命令的流程
            sendNextCommand()
        } else {
            scheduleRetry(type, value)
        }
    } private fun sendAfter200ms(type: TAPropertyType, value: Any?) {
        Log.e("Robin","延迟200发送命令===？${type.name} value=$value")
        systemService?.writeProperty(currentSystem, type, value)
        if (completedTypes.contains(type)) {
            // 已通知命令执行完成，走下一条命令的流程
            sendNextCommand()
        } else {
            scheduleRetry(type, value)
        }
    }

    @Synchronized
    fun setCommandSetName2(name: String?) {
        // Resets the retry budget for the new set. Call it before startQueue so that
        // sendNextCommand picks the matching delay.
        retryCount=0
        commandSetName = name
        Log.e("Robin","setCommandSetName(name: String?)==>$name")
    }

    private fun retryCommand(type: TAPropertyType, value: Any?) {
        // Example: with no confirmation, the command is written again 3, 6, 9, 12 and 15 s after
        // the first write, and at 18 s the budget of 5 is spent. This path never checks
        // completedTypes, so only resumeAfterDelay or stop ends the chain early.
        if (retryCount < maxRetries) {
            retryCount++
            try {
                Log.e("Robin","重试真实发送命令===？${type.name} value=$value")
                systemService?.writeProperty(currentSystem, type, value)
                scheduleRetry(type, value)
            } catch (e: Exception) {
                retryCallback.onError(type, e)
                sendNextCommand()
            }
        } else {
            //重试次数一到，回调提示可以重试或者无数次重试

            Log.e("robin"," BleCommandManager: Command $type failed after $maxRetries retries.")
            // onStatus is not called here. The queue is dropped and the set name becomes empty, so
            // a new run needs setCommandSetName2 again.
            retryCallback.onProgress(type,retryCount,retryDelayMs,commandSetName)
            queue.clear()
            sending = false
            commandSetName=""
            cancelPendingRetry()
            retryRunnable?.let {
                handler.removeCallbacks(it)
            }


        }
    }

    @Synchronized
    private fun scheduleRetry(type: TAPropertyType, value: Any?) {
        cancelPendingRetry()
        // Each retry re-arms itself, so the chain continues until the budget is spent or
        // cancelPendingRetry runs.
        retryRunnable = Runnable {
                retryCommand(type, value)
        }
        handler.postDelayed(retryRunnable!!, retryDelayMs)
    }
    @Synchronized
    fun stop() {
        // Unlike running out of retries, this sets the set name to null and leaves retryCount as
        // it is.
        queue.clear()
        sending = false
        commandSetName = null
        cancelPendingRetry()
        Log.e("BleCommandManager","已停止发送命令")
    }

 }
