/*
 * LogSink backed by native code: write hands each LogMessage straight to the native
 * implementation.
 */
package ru.alneria.sdk;

final class LogSinkImpl extends NativeObject implements LogSink {
    public LogSinkImpl(long pointer) {
        super(pointer);
    }

    @Override
    public native void write(LogMessage message);
}
