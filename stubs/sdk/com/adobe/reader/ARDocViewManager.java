// Stand-in for the Reader library's ARDocViewManager (com.adobe.reader), whose native library is
// not available to this build. The app only names the type.
package com.adobe.reader;

public class ARDocViewManager {
}
