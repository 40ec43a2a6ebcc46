package app.http2

/**
 * Settings describe the configuration of a peer.
 */
class Settings2 {
    /**
     * Bit i is set once id i has been assigned. A slot whose bit is clear counts as absent,
     * whatever it holds.
     */
    private var presentFlags: Int = 0
    private val values = IntArray(MAX_SETTING + 1)

    /** Returns the size of the header table to encode the peer's headers. */
    fun getHeaderTableSize(): Int {
        val bit = 1 shl HEADER_TABLE_SIZE
        // When unset this returns -1, so callers can tell "not sent" apart from any real size.
        return if (presentFlags and bit != 0) values[HEADER_TABLE_SIZE] else -1
    }

    /** Returns the flow control window size for the connection. */
    fun getInitialWindowSize(): Int {
        val bit = 1 shl INITIAL_WINDOW_SIZE
        // When unset this falls back to 65535 rather than 0.
        return if (presentFlags and bit != 0) values[INITIAL_WINDOW_SIZE] else 65535
    }

    /** Returns the largest data frame the receiver is willing to accept. */
    fun getMaxFrameSize(defaultValue: Int): Int {
        val bit = 1 shl MAX_FRAME_SIZE
        return if (presentFlags and bit != 0) values[MAX_FRAME_SIZE] else defaultValue
    }

    /** Returns the maximum number of streams that the sender will permit this receiver to open. */
    fun getMaxConcurrentStreams(): Int {
        val bit = 1 shl MAX_CONCURRENT_STREAMS
        return if (presentFlags and bit != 0) values[MAX_CONCURRENT_STREAMS] else Int.MAX_VALUE
    }

    fun isSet(id: Int): Boolean {
        val bit = 1 shl id
        return presentFlags and bit != 0
    }

    /**
     * Reads the raw slot without checking the flag, so an unset id yields 0. Ids outside 0..9
     * throw.
     */
    operator fun get(id: Int): Int = values[id]

    /** Returns the number of settings that have values assigned. */
    fun size(): Int = Integer.bitCount(presentFlags)

    /** Copies every value that is set in `other` into this instance. */
    fun merge(other: Settings2) {
        // Only flagged ids are copied, so settings absent from other keep this instance's values.
        for (i in 0 until Settings2.COUNT) {
            if (!other.isSet(i)) continue
            set(i, other[i])
        }
    }

    operator fun set(id: Int, value: Int): Settings2 {
        // Ids outside 0..9 are dropped silently and set no flag. For example, id 7 sets bit 1 shl
        // 7 = 128.
        if (id >= 0 && id < values.size) {
            presentFlags = presentFlags or (1 shl id)
            values[id] = value
        }
        return this
    }

    companion object {

        private const val HEADER_TABLE_SIZE = 1

        private const val INITIAL_WINDOW_SIZE = 7

        private const val MAX_CONCURRENT_STREAMS = 4

        private const val MAX_FRAME_SIZE = 5

        private const val COUNT = 10

        private const val MAX_SETTING = 9
    }
}
