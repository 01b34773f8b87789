/*
 * Maps a name like settings to the DataStore file settings.preferences_pb.
 */
package app.datastore

import android.content.Context
import androidx.datastore.dataStoreFile

fun Context.getPreferencesFile(name: String) = dataStoreFile("$name.preferences_pb")
