package api

import app.audio.LicenseGrant
import app.audio.LicenseProfile
import app.audio.LicenseProfileReq
import app.audio.LicenseValidationReq
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The licence server's REST API (base URL in NetworkModule); both calls post a JSON body.
 */
interface RetrofitService {
    @POST("license/profile")
    suspend fun getLicenseProfile(@Body request: LicenseProfileReq): Response<LicenseProfile>

    @POST("license/validate")
    suspend fun validateLicense(@Body request: LicenseValidationReq): Response<LicenseGrant>
}
