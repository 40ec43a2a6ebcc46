/*
 * Signals an HTTP/2 stream reset, carrying its ErrorCode in the message.
 */
package app.http2

import java.io.IOException
import okhttp3.internal.http2.ErrorCode

class StreamResetException(
    @JvmField val errorCode: ErrorCode
) : IOException("stream was reset: $errorCode")
