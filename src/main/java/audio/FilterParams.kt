package audio

/** The band parameters under the name the room-EQ screen uses: (q, freq, gain). */
typealias FilterParams = PEQParam
