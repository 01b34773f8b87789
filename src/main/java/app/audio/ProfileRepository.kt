package app.audio

import androidx.lifecycle.MutableLiveData

/** Holds the licence state that LicenseManager hands around. */
object ProfileRepository {
    private val licenseState = MutableLiveData<Any>()

    @JvmStatic
    fun getLicenseState(): MutableLiveData<*> = licenseState
}
