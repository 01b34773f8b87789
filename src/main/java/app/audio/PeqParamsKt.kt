/*
 * Builds PeqParams from the first three floats; a shorter array throws.
 */
package app.audio

fun FloatArray.createPeqConfig() = PeqParams(
    get(0),
    get(1),
    get(2)
)
