package app.storage

import androidx.lifecycle.MutableLiveData

/** Holds the stored licence profile state that LicenseManager reads at start. */
object ProfileStorage {
    private val profileState = MutableLiveData<Any>()

    @JvmStatic
    fun getProfileState(): MutableLiveData<*> = profileState
}
