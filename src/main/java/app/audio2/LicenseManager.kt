/*
 * Checks whether this app may use the room-correction features and publishes the outcome. Each new
 * instance registers itself as the shared instance, so the static isLicensed flag reflects the
 * most recently built manager. checkAndUpdateLicense runs two validation calls, or the profile
 * call as a fallback, then stores the resulting status. It also pushes that status to observers
 * through a LiveData. A license profile can be kept in SharedPreferences as Base64 text holding a
 * random 12-byte IV followed by AES-GCM ciphertext and tag, and encryptProfile and decryptProfile
 * share that layout.
 */
package app.audio2

import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Base64
import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.R
import app.audio.LicenseGrant
import app.audio.LicenseProfile
import app.audio.LicenseProfileReq
import app.audio.LicenseValidationReq
import app.audio.NetworkModule
import app.audio.ProfileRepository
import app.storage.ProfileStorage
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.evdatix.roomfixprosdk.model.LicenseCheckStatus
import retrofit2.Response
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class LicenseManager(
    private val context: Context,
    license: String,
) {

    private var apiKey = ""
    private var packageName = ""
    /**
     * Bonded Bluetooth devices are matched against these names by exact, case-sensitive equality
     * on the device name.
     */
    private val allowedDeviceNames = arrayListOf<String>()
    private var profileState: MutableLiveData<*> = MutableLiveData<Any>()
    private var settingsState: MutableLiveData<*> = MutableLiveData<Any>()

    /**
     * Package names read from the string array; if the running package appears here, both the
     * device check and the network check are skipped.
     */
    private val allowedDevices: List<String> by lazy {
        val resources = context.resources
        val deviceList = resources.getStringArray(R.array.white)
        deviceList.toList()
    }
    private val aesKey = SecretKeySpec(ENCRYPTION_KEY, "AES")

    init {
        packageName = context.packageName
        apiKey = "LICENSE_KEY_PLACEHOLDER"

        profileState = ProfileStorage.getProfileState()
        settingsState = ProfileRepository.getLicenseState()

        // Overwrites any earlier instance, so the companion members read from the newest manager.
        instance = this
    }

    companion object {
        private val ENCRYPTION_KEY = "AES_KEY_PLACEHOLDER_32_BYTES_XXX".toByteArray(Charsets.UTF_8)
        private var instance: LicenseManager? = null
        /**
         * Holds FAILURE until checkAndUpdateLicense finishes once; getLicenseStatus returns this
         * value and never triggers a check.
         */
        private var lastStatus: LicenseCheckStatus = LicenseCheckStatus.FAILURE
        private val statusLiveData: MutableLiveData<LicenseCheckStatus> = MutableLiveData()

        fun getLicenseStatus(): LicenseCheckStatus {
            return lastStatus
        }

        fun getStatusLiveData(): MutableLiveData<LicenseCheckStatus> {
            return statusLiveData
        }

        /**
         * Is false when no manager has been constructed yet; otherwise it runs the device check on
         * every read, which can post NO_SUPPORTED_DEVICE as a side effect.
         */
        val isLicensed: Boolean
            get() = instance?.hasAllowedBondedDevice() ?: false
    }

    private fun hasAllowedBondedDevice(): Boolean {
        if (allowedDevices.contains(packageName)) {
            return true
        }

        // When the Bluetooth service or adapter is missing, the bonded set becomes empty, so the
        // result is false and NO_SUPPORTED_DEVICE is posted.
        val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
        val bluetoothAdapter = bluetoothManager?.adapter
        val bondedDevices = bluetoothAdapter?.bondedDevices ?: emptySet()

        val hasDevice = bondedDevices.any { device ->
            allowedDeviceNames.contains(device.name)
        }

        if (!hasDevice) {
            statusLiveData.postValue(LicenseCheckStatus.NO_SUPPORTED_DEVICE)
        }

        return hasDevice
    }

    /**
     * Returns null for any failure, such as bad Base64, input shorter than 12 bytes, a GCM tag
     * mismatch or JSON that does not parse. Example: 40 decoded bytes split into a 12-byte IV and
     * 28 bytes, of which the last 16 are the tag, leaving 12 bytes of plaintext.
     */
    private fun decryptProfile(encrypted: String): LicenseProfile? {
        return try {
            val encryptedWithIvBytes = Base64.decode(encrypted, Base64.DEFAULT)
            val iv = encryptedWithIvBytes.copyOfRange(0, 12)
            val actualEncrypted = encryptedWithIvBytes.copyOfRange(12, encryptedWithIvBytes.size)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(128, iv) // 128 = tag length
            cipher.init(Cipher.DECRYPT_MODE, aesKey, spec)
            val decryptedBytes = cipher.doFinal(actualEncrypted)

            val json = String(decryptedBytes, Charsets.UTF_8)
            getJsonAdapter().fromJson(json)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Uses a fresh random IV on each call, so encrypting the same profile twice gives different
     * strings. Example: 100 bytes of JSON become 116 bytes after doFinal (with the tag), then 128
     * bytes with the IV, before Base64.
     */
    private fun encryptProfile(profile: LicenseProfile): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = ByteArray(12) // 12 bytes = 96 bits
        SecureRandom().nextBytes(iv)
        val spec = GCMParameterSpec(128, iv) // tag length = 128 bits
        cipher.init(Cipher.ENCRYPT_MODE, aesKey, spec)
        val plaintext = getJsonAdapter().toJson(profile)
            .toByteArray(Charsets.UTF_8)
        val encrypted = cipher.doFinal(plaintext)
        val combined = ByteArray(iv.size + encrypted.size)
        System.arraycopy(iv, 0, combined, 0, iv.size)
        System.arraycopy(encrypted, 0, combined, iv.size, encrypted.size)
        return Base64.encodeToString(combined, Base64.DEFAULT)
    }

    private suspend fun queryLicense(): Response<LicenseProfile> {
        return NetworkModule.retrofitService
            .getLicenseProfile(LicenseProfileReq(apiKey))
    }

    private suspend fun submitLicense(): Response<LicenseGrant> {
        return NetworkModule.retrofitService
            .validateLicense(
                LicenseValidationReq(
                    app_name = packageName,
                    licence_key = apiKey
                )
            )
    }

    /**
     * Builds a new Moshi with Kotlin reflection support on every call, for both encrypting and
     * decrypting.
     */
    private fun getJsonAdapter(): JsonAdapter<LicenseProfile> {
        return Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
            .adapter(LicenseProfile::class.java)
    }

    /**
     * Only logs the error body and returns null. The caller decides the status.
     */
    private fun onProfileError(response: Response<LicenseProfile>): LicenseProfile? {
        Log.w("LicenseManager", "${response.errorBody()}")
        return null
    }

    private fun onGrantError(response: Response<LicenseGrant>): LicenseGrant? {
        Log.w("LicenseManager", "${response.errorBody()}")
        return null
    }

    private fun saveProfile(licenseProfile: LicenseProfile) {
        val test = encryptProfile(licenseProfile)
        // The preference file and key names must match the ones used in loadSavedProfile, or saved
        // profiles cannot be read back.
        val prefs = context.getSharedPreferences("license_profile_storage", Context.MODE_PRIVATE)
        prefs.edit().putString("encrypted_profile", test).apply()
    }

    /**
     * Sends another validation request; when it succeeds, only its error body is logged. FAILURE
     * is returned on every path.
     */
    private suspend fun refreshLicense(): LicenseCheckStatus {
        val response = submitLicense()
        if (response.isSuccessful) {
            onGrantError(response)
        }

        return LicenseCheckStatus.FAILURE
    }

    /**
     * A successful profile query maps to LOCAL_SETUP_PENDING. Otherwise the stored profile is
     * decrypted and EXPIRED is returned.
     */
    private suspend fun fetchLicenseStatus(): LicenseCheckStatus {
        val response = queryLicense()

        if (response.isSuccessful) {
            onProfileError(response)
            return LicenseCheckStatus.LOCAL_SETUP_PENDING
        }

        loadSavedProfile()
        return LicenseCheckStatus.EXPIRED
    }

    /**
     * Retrofit suspend calls throw on network failure, so such exceptions reach the caller and
     * leave lastStatus unchanged.
     */
    suspend fun checkAndUpdateLicense() {
        if (allowedDevices.contains(packageName)) {
            lastStatus = LicenseCheckStatus.SUCCESS
            statusLiveData.postValue(LicenseCheckStatus.SUCCESS)

            return
        }

        val lastCheck = submitLicense()
        // A successful first validation leads to refreshLicense; a failed one falls back to the
        // profile query.
        val status = if (lastCheck.isSuccessful) {
            refreshLicense()
        }
        else {
            fetchLicenseStatus()
        }
        lastStatus = status
        // postValue is used so the status can be published from a background coroutine.
        statusLiveData.postValue(status)
    }

    fun loadSavedProfile(): LicenseProfile? {
        val prefs = context.getSharedPreferences("license_profile_storage", Context.MODE_PRIVATE)
        val encrypted = prefs.getString("encrypted_profile", null)
        // Returns null when nothing is stored or decryption fails.
        return encrypted?.let { decryptProfile(it) }
    }
}
