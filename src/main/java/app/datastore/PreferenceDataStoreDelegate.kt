/*
 * Supplies one Preferences DataStore per delegate instance, created on the first property read.
 * The corruption handler, migrations and scope come from the constructor, and the file location
 * comes from getPreferencesFile.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * A read-only property delegate that lazily creates a single [DataStore]<[Preferences]>
 * backed by the preferences file for [name].
 */
class PreferenceDataStoreDelegate internal constructor(
    private val name: String,
    private val corruptionHandler: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope
) : ReadOnlyProperty<Context, DataStore<Preferences>> {

    /**
     * Volatile so a thread that reads it outside the lock sees a fully built store.
     */
    @Volatile
    private var INSTANCE: DataStore<Preferences>? = null

    private val lock = Object()

    override fun getValue(thisRef: Context, property: KProperty<*>): DataStore<Preferences> {
        // The fast path returns the cached store without locking; the null check is repeated
        // inside the lock so two racing threads create only one store.
        return INSTANCE ?: synchronized(lock) {
            if (INSTANCE == null) {
                // The application context is used so the store does not hold on to an Activity or
                // other short-lived context.
                val applicationContext = thisRef.applicationContext
                INSTANCE = PreferenceDataStoreFactory.create(
                    corruptionHandler = corruptionHandler,
                    migrations = produceMigrations(applicationContext),
                    scope = scope
                ) {
                    // The file is produced lazily by the factory from the delegate's name.
                    applicationContext.getPreferencesFile(name)
                }
            }
            INSTANCE!!
        }
    }
}
