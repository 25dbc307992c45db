// Stand-in for the MuPDF library's LinkInfoExternal (com.adobe.mupdf), which is not available to
// this build: a link to a URI.
package com.adobe.mupdf;

public class LinkInfoExternal extends LinkInfo {
    public final String url;

    public LinkInfoExternal(float l, float t, float r, float b, String url) {
        super(l, t, r, b);
        this.url = url;
    }

    @Override
    public String toString() {
        return super.toString() + " url:" + url;
    }
}
