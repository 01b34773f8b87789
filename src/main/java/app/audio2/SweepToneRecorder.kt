/*
 * Records audio from an AudioRecord into WAV files for near-field and far-field positions after a
 * license check. startSweep picks the position and file name. startCapture applies a RecordSetting
 * and starts a writer thread that streams samples while the volatile recording flag is true.
 * stopRecording clears the flag, joins the thread, releases the recorder and any effects session,
 * and posts the result to statusLiveData. Start and stop share one lock, the companion object
 * holds output paths shared by all instances, and other methods probe supported audio sources and
 * query audio effects through a temporary recorder.
 */
package app.audio2

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.audio.AudioEffectsStatus
import app.audio.RecordSetting
import app.audio.RecordingResult
import app.res.StringRes
import com.evdatix.roomfixprosdk.model.LicenseCheckStatus
import com.evdatix.roomfixprosdk.model.PositionType
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

 /**
  * The context supplies string resources, system services and the permission check.
  */
 class  SweepToneRecorder(private var  context: Context) {
    private var useInternalStorage = false
    private var effects: AudioEffectManager? = null
    private var sessionId: Int? = null
    //Audio
    private var audioRecord: AudioRecord? = null
    /**
     * Written by stopRecording on the caller's thread and polled by the writer thread's loop;
     * volatile so the loop sees the change and exits.
     */
    @Volatile
    private var recording = false
    /**
     * Set by the writer thread on IOException and read by stopRecording only after join, so the
     * posted result reflects the finished write.
     */
    private var writeFailed = false
    private var recordingJob: Thread? = null
    private var mediaPlayer = MediaPlayer()
    /**
     * Guards startSweep and stopRecording so a start cannot interleave with a stop.
     */
    private val lock = Any()

    /**
     * Receives RecordingResult(false) when the license check, setup or writing the file fails, and
     * RecordingResult(true, path) from stopRecording otherwise.
     */
    val statusLiveData: MutableLiveData<RecordingResult> = MutableLiveData<RecordingResult>()

    /**
     * When no effect manager exists yet, each read returns a new empty LiveData with no link to a
     * manager created later, so an observer attached then receives no later updates.
     */
    val effectsLiveData: LiveData<AudioEffectsStatus>
        get() = effects?.status ?: MutableLiveData()

    val fileLiveData: MutableLiveData<String> = MutableLiveData<String>()

    /**
     * Empty until updateTimestamp runs; buildFileName prefixes it to every generated name.
     */
    private var timestamp = ""
    private var currentFilePath = ""
    /**
     * Defaults for 44100 Hz mono 16-bit capture, giving byteRate 44100 * 16 / 8 = 88200; both are
     * overwritten from each RecordSetting before capture.
     */
    private  var sampleRate = 44100
    private  var byteRate = sampleRate * 16 / 8
    private var audioSource =   MediaRecorder.AudioSource.UNPROCESSED

    /**
     * Holds the AudioFormat encoding, not a channel setting: it is filled from config.encoding and
     * passed as the encoding to getMinBufferSize.
     */
    private var channelConfig = AudioFormat.ENCODING_PCM_16BIT
    private var channelMask = AudioFormat.CHANNEL_IN_MONO
    /**
     * Used in place of a null RecordSetting by queryEffectsStatus, startNearField and
     * startFarField.
     */
    private val defaultConfig = RecordSetting(null, 44100, 2, 16, 9)

    private fun clearFarFieldFiles() {
        farFieldFiles.clear()
    }

    /**
     * Joins the timestamp, mono or stereo text, near- or far-field text and the WAV extension, all
     * taken from string resources. Any position other than NEAR_FIELD gets the far-field text, and
     * any channel count other than 1 gets the stereo text. Callers run updateTimestamp first.
     */
    private fun buildFileName(
        positionType: PositionType,
        useMockData: Boolean = false,
        channelCount: Int = 1,
    ): String {
        val channelText =
            if (channelCount == 1) context.getString(StringRes.monoFileName)
            else context.getString(StringRes.stereoFileName)
        val positionText =
            if (positionType == PositionType.NEAR_FIELD) context.getString(StringRes.nearFieldFileName)
            else context.getString(StringRes.farFieldFileName)

        return "$timestamp$channelText$positionText${context.getString(StringRes.wavFileType)}"
    }

    private fun updateTimestamp() {
        // Second resolution: two starts within the same second with the same position and channel
        // count produce the same file name.
        timestamp = SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN).format(Date())
    }

    /**
     * Returns source ids in order: the two pseudo ids, then UNPROCESSED if the audio manager
     * reports support, then each remaining standard source that passes a MediaRecorder probe.
     */
    fun getSupportedAudioSources(): List<Int> {
        val result = mutableListOf<Int>()
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Pseudo sources, mapped to real recorder sources when recording starts
        result.add(9999)
        result.add(9998)

        if (audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true") {
            Log.d("SweepTone", "UNPROCESSED is supported")
            result.add(MediaRecorder.AudioSource.UNPROCESSED)
        }

        val audioSources = listOf(
            MediaRecorder.AudioSource.DEFAULT,
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.AudioSource.VOICE_UPLINK,
            MediaRecorder.AudioSource.VOICE_DOWNLINK,
            MediaRecorder.AudioSource.VOICE_CALL,
            MediaRecorder.AudioSource.CAMCORDER,
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.UNPROCESSED,
            MediaRecorder.AudioSource.REMOTE_SUBMIX,
            MediaRecorder.AudioSource.VOICE_PERFORMANCE
        )

        for (source in audioSources) {
            // UNPROCESSED was already settled by the property check above, so it is neither probed
            // nor added twice.
            if (source == MediaRecorder.AudioSource.UNPROCESSED) {
                continue
            }

            if (isAudioSourceSupported(source)) {
                Log.d("SweepTone", "$source is supported")
                result.add(source)
            }
        }

        return result
    }

    /**
     * Probes a source by fully configuring a MediaRecorder that writes to /dev/null and calling
     * prepare; any exception along the way counts as unsupported. The recorder is released in
     * every case, including success.
     */
    private fun isAudioSourceSupported(source: Int): Boolean {
        var recorder: MediaRecorder? = null
        return try {
            // The context-taking constructor exists only from Android S; older versions use the
            // deprecated no-argument one.
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION") MediaRecorder()
            }

            recorder.setAudioSource(source)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT)
            recorder.setOutputFile("/dev/null")
            recorder.prepare()

            true
        } catch (e: Exception) {
            false
        } finally {
            recorder?.release()
        }
    }

    /**
     * A session id is stored only while a pseudo-source recording runs, so its effects are
     * reported directly; otherwise a temporary recorder is built just to read the status.
     */
    fun getEffectsStatus(setting: RecordSetting?): AudioEffectsStatus? {
        if (sessionId != null) {
            return effects?.buildStatus(sessionId!!)
        }
        return queryEffectsStatus(setting)
    }

    /**
     * Builds a throwaway AudioRecord from the given or default settings, attaches a fresh
     * AudioEffectManager to its session, reads the status, and releases both in finally. Returns
     * null if any step throws. It also overwrites sampleRate, channelConfig, byteRate, channelMask
     * and audioSource, which startCapture sets again before recording.
     */
    private fun queryEffectsStatus(setting: RecordSetting?): AudioEffectsStatus? {
        var tempRecord: AudioRecord? = null
        var tempEffects: AudioEffectManager? = null

        try {
            val config = setting ?: defaultConfig
            sampleRate = config.sampleRate
            channelConfig = config.encoding
            // Bytes per second assuming 16-bit samples; for example, 48000 Hz stereo gives 48000 *
            // 2 * 16 / 8 = 192000.
            byteRate = sampleRate * config.channelCount * 16 / 8
            channelMask =
                if (config.channelCount == 1) AudioFormat.CHANNEL_IN_MONO
                else AudioFormat.CHANNEL_IN_STEREO
            // 9999 and 9998 are the pseudo ids offered by getSupportedAudioSources; any other
            // value is used as a real source.
            audioSource = when (config.audioSource) {
                9999 -> MediaRecorder.AudioSource.UNPROCESSED
                9998 -> MediaRecorder.AudioSource.VOICE_RECOGNITION
                else -> config.audioSource
            }

            val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMask, channelConfig)

            tempRecord = AudioRecord(
                audioSource, sampleRate, channelMask, channelConfig, bufferSize
            )

            setting?.recordDevice?.let { request ->
                tempRecord.setPreferredDevice(request)
            }

            val audioSessionId = tempRecord.audioSessionId
            Log.d("AudioService", "Created temp AudioRecord with session: $audioSessionId")
            tempEffects = AudioEffectManager()
            tempEffects.initEffects(audioSessionId)
            val status = tempEffects.buildStatus(audioSessionId)
            Log.d("AudioService", "System audio effects status queried")
            return status

        } catch (e: Exception) {
            Log.e("AudioService", "Failed to query system audio effects", e)
            return null
        } finally {
            // Release errors are logged and swallowed, so they cannot replace the status already
            // returned or the null from the catch.
            try {
                tempEffects?.releaseAll()
                tempRecord?.release()
                Log.d("AudioService","Released temporary resources")
            } catch (e: Exception) {
                Log.e("AudioService", "Error releasing temporary resources", e)
            }
        }
    }

    /**
     * Does nothing while a recording runs. A non-null filePath starts a capture for the given
     * position; a null filePath starts nothing and only empties the far-field file list.
     */
    fun startSweep(
        positionType: PositionType,
        filePath: String?,
        setting: RecordSetting?,
    ) {
        synchronized(lock) {
            if (!recording) {
                if (filePath != null) {
                    if (positionType == PositionType.NEAR_FIELD) {
                        startNearField(filePath, setting)
                    } else {
                        startFarField(filePath, setting)
                    }
                } else {
                    clearFarFieldFiles()
                }
            }
        }
    }

    /**
     * With a successful license status, stamps a new time, adds the far-field name to the shared
     * list and starts capture; otherwise posts a failed result without creating any file.
     */
    private fun startFarField(filePath: String?, setting: RecordSetting?) {
        val config = setting ?: defaultConfig
        if (LicenseManager.getLicenseStatus() == LicenseCheckStatus.SUCCESS) {
            updateTimestamp()
            farFieldPath = buildFileName(
                PositionType.FAR_FIELD, channelCount = config.channelCount
            )
            farFieldFiles.add(farFieldPath)
            startCapture(filePath, farFieldPath, config)
        } else {
            statusLiveData.postValue(RecordingResult(false))
        }
    }

    /**
     * Same flow as startFarField, but for the near-field name and list.
     */
    private fun startNearField(filePath: String?, setting: RecordSetting?) {
        val config = setting ?: defaultConfig
        if (LicenseManager.getLicenseStatus() == LicenseCheckStatus.SUCCESS) {
            updateTimestamp()
            nearFieldPath = buildFileName(
                PositionType.NEAR_FIELD, channelCount = config.channelCount
            )
            nearFieldFiles.add(nearFieldPath)
            startCapture(filePath, nearFieldPath, config)
        } else {
            statusLiveData.postValue(RecordingResult(false))
        }
    }

    /**
     * Resolves the output directory, copies config into the shared format fields, builds and
     * starts an AudioRecord, then launches the writer thread. The full path is stored in
     * currentFilePath only after the thread starts. Any exception releases a partly built recorder
     * and effects session and posts a failed result.
     */
    private fun startCapture(
        filePath: String?,
        fileName: String,
        config: RecordSetting,
    ) {
        try {
            outputDirectory = if (useInternalStorage) {
                context.filesDir?.path!!
            } else {
                // A null filePath falls back to the public Music directory; either way, a
                // subfolder named by a string resource is created when missing.
                val directory = filePath ?: Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC
                )?.absolutePath
                val folder = File(directory, context.getString(StringRes.folderName))
                if (!folder.exists()) {
                    folder.mkdirs()
                }
                folder.absolutePath
            }

            val outputPath = "$outputDirectory/$fileName"

            // Without RECORD_AUDIO permission this returns before any recorder exists, and no
            // status is posted.
            if (ContextCompat.checkSelfPermission(
                    context, android.Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) return

            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.getProperty(AudioManager.PROPERTY_SUPPORT_AUDIO_SOURCE_UNPROCESSED) == "true"

            sampleRate = config.sampleRate
            channelConfig = config.encoding
            byteRate = sampleRate * config.channelCount * 16 / 8
            channelMask =
                if (config.channelCount == 1) AudioFormat.CHANNEL_IN_MONO
                else AudioFormat.CHANNEL_IN_STEREO
            audioSource = when (config.audioSource) {
                9999 -> MediaRecorder.AudioSource.UNPROCESSED
                9998 -> MediaRecorder.AudioSource.VOICE_RECOGNITION
                else -> config.audioSource
            }

            // The buffer is the platform minimum for this rate, mask and encoding; writeAudioData
            // reads with the same minimum.
            audioRecord = AudioRecord.Builder()
                .setAudioSource(audioSource)
                .setAudioFormat(
                    AudioFormat.Builder().setEncoding(config.encoding)
                        .setSampleRate(config.sampleRate).setChannelMask(channelMask).build()
                )
                .setBufferSizeInBytes(
                    AudioRecord.getMinBufferSize(
                        config.sampleRate, channelMask, config.encoding
                    )
                ).build().apply {
                    config.recordDevice?.let { request -> setPreferredDevice(request) }
                }
            Log.i("audiosource", "Audio Source: ${audioRecord?.audioSource}")

            // Effects are handled only for the pseudo ids, checked on config rather than on the
            // mapped source, so choosing UNPROCESSED directly leaves effects and sessionId
            // untouched.
            if (config.audioSource == 9999 || config.audioSource == 9998
            ) {
                if (effects == null) {
                    effects = AudioEffectManager()
                }
                effects?.initEffects(audioRecord!!.audioSessionId)
                effects?.disableEffects(audioRecord!!.audioSessionId)
                // Kept so that stopRecording and getEffectsStatus can address this session later.
                sessionId = audioRecord!!.audioSessionId
            }

            // The recorder is started before recording is set and before the thread exists, so the
            // writer loop only reads from a started recorder; writeFailed is reset for this run.
            audioRecord?.startRecording()
            writeFailed = false
            recording = true

            recordingJob = thread(start = true) {
                writeAudioData(outputPath)
            }

            currentFilePath = outputPath
        } catch (e: Exception) {
            audioRecord?.release()
            audioRecord = null
            sessionId?.let { effects?.releaseSession(it) }
            sessionId = null
            statusLiveData.postValue(RecordingResult(false))
        }
    }

    /**
     * Patches the two size fields left as zero by buildWavHeader. After one second of 44100 Hz
     * mono, totalAudioLen is 88200 + 44 = 88244; offset 4 gets 88236 and offset 40 gets 88200.
     */
    private fun writeWavHeader(fileName: String, totalAudioLen: Int) {
        val totalDataLen = totalAudioLen - 44
        RandomAccessFile(fileName, "rw").use { raf ->
            raf.seek(4)
            raf.write((totalAudioLen - 8) and 0xff)
            raf.write(((totalAudioLen - 8) shr 8) and 0xff)
            raf.write(((totalAudioLen - 8) shr 16) and 0xff)
            raf.write(((totalAudioLen - 8) shr 24) and 0xff)
            raf.seek(40)
            raf.write(totalDataLen and 0xff)
            raf.write((totalDataLen shr 8) and 0xff)
            raf.write((totalDataLen shr 16) and 0xff)
            raf.write((totalDataLen shr 24) and 0xff)
        }
    }

    /**
     * Builds the 44-byte header from the current channelMask, sampleRate and byteRate, with both
     * size fields left at zero. For 44100 Hz mono, the block-align byte is 1 * 16 / 8 = 2 and the
     * byte rate is 88200.
     */
    private fun buildWavHeader(): ByteArray {
        // Any mask other than stereo counts as one channel.
        val channelCount = if (channelMask == AudioFormat.CHANNEL_IN_STEREO) 2 else 1
        return byteArrayOf(
            'R'.code.toByte(), 'I'.code.toByte(), 'F'.code.toByte(), 'F'.code.toByte(),
            0, 0, 0, 0,
            'W'.code.toByte(), 'A'.code.toByte(), 'V'.code.toByte(), 'E'.code.toByte(),
            'f'.code.toByte(), 'm'.code.toByte(), 't'.code.toByte(), ' '.code.toByte(),
            16, 0, 0, 0,
            1, 0, channelCount.toByte(), 0,
            (sampleRate and 0xff).toByte(),
            ((sampleRate shr 8) and 0xff).toByte(),
            ((sampleRate shr 16) and 0xff).toByte(),
            ((sampleRate shr 24) and 0xff).toByte(),
            (byteRate and 0xff).toByte(),
            ((byteRate shr 8) and 0xff).toByte(),
            ((byteRate shr 16) and 0xff).toByte(),
            ((byteRate shr 24) and 0xff).toByte(),
            (channelCount * 16 / 8).toByte(), 0, 16, 0,
            'd'.code.toByte(), 'a'.code.toByte(), 't'.code.toByte(), 'a'.code.toByte(),
            0, 0, 0, 0
        )
    }

    /**
     * Runs on the writer thread. It writes the zero-size header, streams each positive read into
     * the file, then patches the sizes once the loop ends. dataLength starts at the header size,
     * so it ends as the total file length that writeWavHeader expects.
     */
    private fun writeAudioData(fileName: String) {
        try {
            BufferedOutputStream(FileOutputStream(fileName)).use { stream ->
                val header = buildWavHeader()
                stream.write(header)

                // Uses the same minimum as the recorder buffer, computed from the format fields
                // that startCapture set before launching this thread.
                val bufferSize =
                    AudioRecord.getMinBufferSize(sampleRate, channelMask, channelConfig)
                val buffer = ByteArray(bufferSize)
                var dataLength = header.size

                // Runs until stopRecording clears recording. Reads of zero or less are skipped.
                while (recording) {
                    // A missing recorder yields -1, which is skipped like a read error.
                    val read = audioRecord?.read(buffer, 0, bufferSize) ?: -1
                    if (read > 0) {
                        stream.write(buffer, 0, read)
                        dataLength += read
                    }
                }
                // Pushes all buffered audio into the file before the header is patched through a
                // separate RandomAccessFile on the same path.
                stream.flush()
                writeWavHeader(fileName, dataLength)
            }
        } catch (e: IOException) {
            // Only IOException is caught here; the flag makes stopRecording post a failed result.
            writeFailed = true
            e.printStackTrace()
        }
    }

    /**
     * Acts only when a recording runs and a recorder exists.
     */
    fun stopRecording() {
        synchronized(lock) {
            if (recording) {
                val session = sessionId
                val record = audioRecord
                if (record != null) {
                    // Order matters: clearing the flag ends the writer loop, and join waits until
                    // the file and its header are complete. Only then is the recorder stopped and
                    // released, so the thread never reads from a released recorder and writeFailed
                    // is final when read.
                    recording = false
                    recordingJob?.join()
                    record.stop()
                    record.release()
                    recordingJob = null
                    audioRecord = null
                    session?.let { effects?.releaseSession(it) }
                    sessionId = null
                    statusLiveData.postValue(
                        if (writeFailed) RecordingResult(false)
                        else RecordingResult(true, currentFilePath)
                    )
                }
            }
        }
    }

    /**
     * Shared by every instance: the last output directory, the last near- and far-field names, and
     * lists of generated names. farFieldFiles can be read from outside, while nearFieldFiles is
     * private.
     */
    companion object {
        var outputDirectory: String = ""
            private set
        var nearFieldPath: String = ""
            private set
        private var farFieldPath: String = ""
        private var nearFieldFiles: ArrayList<String> = ArrayList()
        var farFieldFiles: ArrayList<String> = ArrayList()
            private set
    }
}
