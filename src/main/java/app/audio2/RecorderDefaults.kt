/*
 * Declares an empty class with an empty companion object and no behavior of its own.
 */
package app.audio2

class RecorderDefaults {

    companion object

}
