// Stand-in for the Reader library's JNIInitializer (com.adobe.reader), whose native library is not
// available to this build. Loading always fails, so the Reader path stays uninitialised, as it
// would on a device without the library.
package com.adobe.reader;

public final class JNIInitializer {

    private JNIInitializer() { }

    /**
     * @return false: the native Reader library is not present.
     */
    public static boolean ensureInit(String soPath) {
        return false;
    }
}
