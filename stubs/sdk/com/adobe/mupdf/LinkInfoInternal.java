// Stand-in for the MuPDF library's LinkInfoInternal (com.adobe.mupdf), which is not available to
// this build: a link to a page of the same document.
package com.adobe.mupdf;

public class LinkInfoInternal extends LinkInfo {
    /** Zero based target page. */
    public final int pageNumber;

    public LinkInfoInternal(float l, float t, float r, float b, int pageNumber) {
        super(l, t, r, b);
        this.pageNumber = pageNumber;
    }

    @Override
    public String toString() {
        return super.toString() + " page:" + pageNumber;
    }
}
