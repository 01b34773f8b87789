/*
 * Parses a PreferenceMap protobuf from a stream and reports a protobuf parse failure as a
 * CorruptionException.
 */
package app.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.PreferencesProto
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import java.io.InputStream

abstract class PreferencesSerializer {

    companion object {

        @Throws(CorruptionException::class)
        fun readFrom(input: InputStream): PreferencesProto.PreferenceMap {
            try {
                return PreferencesProto.PreferenceMap.parseFrom(input)
            } catch (e: InvalidProtocolBufferException) {
                // Rethrowing as CorruptionException lets a DataStore corruption handler, where one
                // is set, deal with the malformed file; other exceptions pass through unchanged.
                throw CorruptionException("Unable to parse preferences proto.", e)
            }
        }
    }
}
