/*
 * Holds process-wide state that background code writes through the setter functions and any
 * collector, such as the UI, reads from the public read-only flows; each flow keeps only its
 * newest value, so a new subscriber gets the current state at once and a slow one may skip values
 * in between.
 */
package io.brinezo.fieldlogger

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

// Simple in-process broadcast of the latest sample and logger state.
object SampleBus {
    /**
     * Null until the first publishSample call, so collectors must handle the empty state.
     */
    private val _latest = MutableStateFlow<JSONObject?>(null)
    val latest: StateFlow<JSONObject?> = _latest
    private val _status = MutableStateFlow("Idle")
    val status: StateFlow<String> = _status
    private val _running = MutableStateFlow(false)
    val running: StateFlow<Boolean> = _running
    private val _pendingBatches = MutableStateFlow(0)
    val pendingBatches: StateFlow<Int> = _pendingBatches
    private val _appVisible = MutableStateFlow(false)
    val appVisible: StateFlow<Boolean> = _appVisible
    private val _updateAvailable = MutableStateFlow<LatestVersion?>(null)
    val updateAvailable: StateFlow<LatestVersion?> = _updateAvailable
    /**
     * Reads MOVING until setTier is first called.
     */
    private val _tier = MutableStateFlow(MotionTracker.Tier.MOVING)
    val tier: StateFlow<MotionTracker.Tier> = _tier

    /**
     * Assigning a value equal to the current one does not notify collectors again.
     */
    fun publishSample(s: JSONObject) { _latest.value = s }
    fun publishStatus(s: String) { _status.value = s }
    fun setRunning(r: Boolean) { _running.value = r }
    fun setPending(n: Int) { _pendingBatches.value = n }
    fun setAppVisible(v: Boolean) { _appVisible.value = v }
    fun setUpdateAvailable(v: LatestVersion?) { _updateAvailable.value = v }
    fun setTier(t: MotionTracker.Tier) { _tier.value = t }
}
