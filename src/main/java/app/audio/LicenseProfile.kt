package app.audio

import com.evdatix.roomfixprosdk.model.LicenseProfileResponse
import com.evdatix.roomfixprosdk.model.LicenseValidationResponse

/** The licence server's profile reply, read and written with Moshi. */
typealias LicenseProfile = LicenseProfileResponse

/** The licence server's validation reply. */
typealias LicenseGrant = LicenseValidationResponse
