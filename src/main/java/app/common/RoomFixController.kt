/*
 * Wraps one AudioEngine per controller and forwards each request to it, moving the blocking engine
 * calls onto the IO dispatcher with withContext so that callers may suspend from the main thread.
 * The engine's status, level and device LiveData are exposed unchanged for observers. Audio source
 * choices are built from AudioSourceOption ids and their string resources. Near-field and
 * far-field measurements are applied with an "SVS" folder under the app's music storage directory,
 * and clearCache deletes that folder only in QA or AppStore builds.
 */
package app.common

import android.content.Context
import android.os.Environment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.audio.RecordSetting
import app.audio.RoomFixSettings
import app.audio2.AudioEngine
import app.audio3.AudioSourceOption
import com.melrerex.svs.model.AppBuildConfigType
import com.evdatix.roomfixprosdk.model.PositionType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

class RoomFixController(private val context: Context, private val license: String) {

  private val repository: AudioEngine = AudioEngine(context)
  fun getStatus(): MutableLiveData<*> {
    return statusLive
  }

  /**
   * Returns the same object as getStatus, because both fields are initialised from
   * repository.statusLive.
   */
  fun getStatusLive(): MutableLiveData<*> {
    return currentStatus
  }

  fun getLevelState(): MutableLiveData<*> {
    return levelState
  }

  fun getDeviceLive(): LiveData<*> {
    return deviceLive
  }

  private val statusLive: MutableLiveData<*> = repository.statusLive
  private val levelState: MutableLiveData<*> = repository.levelState
  private val musicDir: File?
  private val deviceLive: LiveData<*>
  private val currentStatus: MutableLiveData<*> = repository.statusLive
  private val svsDir: String

  suspend fun getPeqBands() = withContext(Dispatchers.IO) { repository.getPeqBands() }

  /**
   * Far-field state is reset with null folder and settings before the folder is deleted, and in
   * any other build type the folder is kept.
   */
  suspend fun clearCache() {
    withContext(Dispatchers.IO) {
      repository.applyFarField(null, null)
      val environment = AppBuildConfigType.current
      if (environment in arrayOf(AppBuildConfigType.QA, AppBuildConfigType.AppStore)) {
        val folder = File(svsDir)
        if (folder.exists() && folder.isDirectory) {
          folder.deleteRecursively()
        }
      }
    }
  }

  /**
   * Rebuilds the option list on each call and returns null when no option has this id.
   */
  fun getNameById(id: Int): String? = getItems().find { it.value == id }?.name

  fun getNamedItems(): List<String> =
    getItems().filter { it.value in AudioSourceOption.validSources }.map { it.name }

  /**
   * Ids with no label entry are skipped, and names come from context.getString, so they follow the
   * current locale.
   */
  fun getItems(): List<AudioSourceOption> {
    return AudioSourceOption.validSources
      .mapNotNull { id ->
        AudioSourceOption.sourceLabels[id]?.let {
          AudioSourceOption(context.getString(it), id)
        }
      }
  }

  /**
   * Returns the matching option's id value, not a list position, and falls back to the default id
   * (which depends on feature 9) when no label matches.
   */
  fun indexOfName(name: String): Int {
    return getItems().find { it.name == name }?.value
      ?: AudioSourceOption.getDefaultValue(isFeatureEnabled())
  }

  suspend fun getCurves() = withContext(Dispatchers.IO) { repository.getCurves() }

  suspend fun isConnected() = withContext(Dispatchers.IO) { repository.isConnected() }

  fun isFeatureEnabled(): Boolean {
    return repository.features.contains(9)
  }

  suspend fun getEffectsStatus(setting: RecordSetting?): String? {
    return withContext(Dispatchers.IO) { repository.getEffectsStatus(setting) }
  }

  /**
   * Unlike the suspend methods, this runs the engine's check on the caller's thread and passes its
   * Int result back unchanged.
   */
  fun runMicCheck(
    sampleRate: Int,
    audioFilePath: String,
    freqNum: Int,
    freqBandMinLow: Float,
    freqBandMinHigh: Float,
    freqBandMaxLow: Float,
    freqBandMaxHigh: Float,
  ): Int {
    return repository.runMicCheck(
      sampleRate,
      audioFilePath,
      freqNum,
      freqBandMinLow,
      freqBandMinHigh,
      freqBandMaxLow,
      freqBandMaxHigh
    )
  }

  /** Saves the system name using the license */
  suspend fun saveSystemName() {
    withContext(Dispatchers.IO) { repository.saveSystemName(license) }
  }

  fun reset() {
    repository.reset()
  }

  fun applySettings(settings: RoomFixSettings) {
    repository.applySettings(settings)
  }

  suspend fun applyFarField(settings: RecordSetting?) {
    applyPosition(PositionType.FAR_FIELD, settings)
  }

  /**
   * Any position other than NEAR_FIELD, including FAR_FIELD, takes the far-field branch.
   */
  private suspend fun applyPosition(positionType: PositionType, settings: RecordSetting?) {
    return withContext(Dispatchers.IO) {
      when (positionType) {
        PositionType.NEAR_FIELD -> repository.applyNearField(svsDir, settings)
        else -> repository.applyFarField(svsDir, settings)
      }
    }
  }

  suspend fun applyNearField(settings: RecordSetting?) {
    applyPosition(PositionType.NEAR_FIELD, settings)
  }

  suspend fun disconnect() {
    withContext(Dispatchers.IO) { repository.disconnect() }
  }

  suspend fun clearRoomFix() {
    withContext(Dispatchers.IO) { repository.clearRoomFix() }
  }

  /**
   * Runs after the property initialisers above, so repository is already built, and it sets svsDir
   * before any method can use it.
   */
  init {
    musicDir = FileStorage.getStorageDir(context, Environment.DIRECTORY_MUSIC)
    deviceLive = repository.deviceLive
    // If musicDir is null, File treats "SVS" as a relative path, so the path resolves against the
    // process working directory.
    svsDir = File(musicDir, "SVS").absolutePath
  }
}
