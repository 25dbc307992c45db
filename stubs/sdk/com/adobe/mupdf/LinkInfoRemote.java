// Stand-in for the MuPDF library's LinkInfoRemote (com.adobe.mupdf), which is not available to
// this build: a link to a page of another file.
package com.adobe.mupdf;

public class LinkInfoRemote extends LinkInfo {
    public final String fileSpec;
    public final int pageNumber;
    public final boolean newWindow;

    public LinkInfoRemote(float l, float t, float r, float b, String fileSpec, int pageNumber, boolean newWindow) {
        super(l, t, r, b);
        this.fileSpec = fileSpec;
        this.pageNumber = pageNumber;
        this.newWindow = newWindow;
    }

    @Override
    public String toString() {
        return super.toString() + " file:" + fileSpec + " page:" + pageNumber + " newWindow:" + newWindow;
    }
}
