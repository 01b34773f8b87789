package app.audio4

import androidx.lifecycle.ViewModel

/**
 * Base of the room-correction ViewModels.
 */
abstract class BaseViewModel : ViewModel()
