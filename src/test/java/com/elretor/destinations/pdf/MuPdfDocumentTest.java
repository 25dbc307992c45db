/*
 * Builds a two-page PDF with PDFBox in a temporary folder, opens it through the PdfLibrary from a
 * new PdfManager, and checks the document's links and a rendered patch of page 0. A second test
 * feeds a file that is not a valid PDF and expects an unopened document that renders nothing. Each
 * test hands the document back to the library in a finally block, and each bitmap reference it
 * receives is released.
 */
package com.elretor.destinations.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Rect;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.image.RefCountedBitmap;
import com.elretor.destinations.image.RefCountedPdfBitmap;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The PDF page path as PdfAssetRenderer drives it: the app's PdfManager hands out the MuPDF library,
 * whose document reads the links of a real file and renders a patch of a page into a pooled bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class MuPdfDocumentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two 200x100 pages. Page 0: the right half of its lower half is red (page units, y down:
     * x 100..200, y 50..100), a link to a web page at (10,5)-(50,20) and one to page 1 at
     * (60,5)-(80,20).
     */
    private File writePdf() throws Exception {
        // The TemporaryFolder rule deletes this file after the test, so every test writes its own
        // copy.
        File file = tmp.newFile("page.pdf");
        try (PDDocument doc = new PDDocument()) {
            PDPage page0 = new PDPage(new PDRectangle(200, 100));
            PDPage page1 = new PDPage(new PDRectangle(200, 100));
            doc.addPage(page0);
            doc.addPage(page1);
            // PDF user space has its origin at the bottom left with y up, so addRect(100, 0, 100,
            // 50) covers y 0..50 from the bottom; on a 100-high page, with y measured downward,
            // that is y 50..100, the lower half.
            try (PDPageContentStream content = new PDPageContentStream(doc, page0)) {
                content.setNonStrokingColor(1f, 0f, 0f);
                content.addRect(100, 0, 100, 50);
                content.fill();
            }
            PDAnnotationLink web = new PDAnnotationLink();
            // PDRectangle takes lower-left x, y, then width and height: y runs 80..95 upward,
            // which is 100-95=5 to 100-80=20 downward, and x runs 10..50, giving (10,5)-(50,20).
            web.setRectangle(new PDRectangle(10, 80, 40, 15));
            PDActionURI uri = new PDActionURI();
            uri.setURI("http://example.com/more");
            web.setAction(uri);
            PDAnnotationLink next = new PDAnnotationLink();
            // Same vertical band as the web link, with x running 60..80.
            next.setRectangle(new PDRectangle(60, 80, 20, 15));
            PDPageFitDestination destination = new PDPageFitDestination();
            // The destination names page1 itself, which the test reads back as an internal link
            // with page number 1.
            destination.setPage(page1);
            PDActionGoTo goTo = new PDActionGoTo();
            goTo.setDestination(destination);
            next.setAction(goTo);
            // The test reads links[0] as the web link and links[1] as the page link, so its checks
            // follow the order in which the annotations are added here.
            page0.getAnnotations().add(web);
            page0.getAnnotations().add(next);
            // Saved inside the try-with-resources so the file is complete before the document is
            // closed.
            doc.save(file);
        }
        return file;
    }

    /**
     * Builds a request for page 0 only, declaring the page's own 200x100 size; srcRect is given in
     * pixels of the page scaled by zoom.
     */
    private static PdfPageBitmapRequest request(String path, double zoom, Rect srcRect) {
        PdfPageBitmapRequest request = new PdfPageBitmapRequest();
        request.filePath = path;
        request.pageNum = 0;
        request.zoomLevel = zoom;
        request.declaredSize = new Dimension(200, 100);
        request.srcRect = srcRect;
        return request;
    }

    @Test
    public void readsLinksAndRendersTheAskedPatchOfAPage() throws Exception {
        PdfLibrary library = new PdfManager().getPdfLibrary();
        String path = writePdf().getPath();
        PdfDocument document = library.newPdfDocument(path);
        try {
            assertTrue(document.isOpened());

            // Link rectangles come back in page units with y down, matching the page's stated
            // layout rather than PDF's y-up space.
            LinkInfo[] links = document.getPageLinks(0);
            assertEquals(2, links.length);
            // A link of the wrong type would fail here with a ClassCastException rather than an
            // assertion.
            LinkInfoExternal web = (LinkInfoExternal) links[0];
            assertEquals("http://example.com/more", web.url);
            assertEquals(10f, web.rect.left, 0.01f);
            assertEquals(5f, web.rect.top, 0.01f);
            assertEquals(50f, web.rect.right, 0.01f);
            assertEquals(20f, web.rect.bottom, 0.01f);
            assertEquals(1, ((LinkInfoInternal) links[1]).pageNumber);
            // Page 1 has no annotations, so its links come back as an empty array, not null.
            assertEquals(0, document.getPageLinks(1).length);

            // At zoom 2 the page is 400x200; ask for its right half.
            RefCountedBitmap rendered = document.getPageBitmapSync(request(path, 2.0, new Rect(200, 0, 400, 200)));
            assertNotNull(rendered);
            // Only the PDF view is kept: the reference returned by getPageBitmapSync is released
            // at once, and pdfBitmap is released in the finally block.
            RefCountedPdfBitmap pdfBitmap = rendered.toPdf();
            rendered.release();
            try {
                // The asked rectangle spans 400-200=200 pixels across and 200-0=200 down, so the
                // bitmap holds just the patch, not the whole 400x200 page.
                assertEquals(200, pdfBitmap.getBitmap().getWidth());
                assertEquals(200, pdfBitmap.getBitmap().getHeight());
                // (100,150) of the patch is page point (150,75): red. (100,50) is (150,25): white.
                assertEquals(Color.RED, pdfBitmap.getBitmap().getPixel(100, 150));
                assertEquals(Color.WHITE, pdfBitmap.getBitmap().getPixel(100, 50));
            } finally {
                pdfBitmap.release();
            }
        } finally {
            // Runs even when an assertion fails, so the document goes back to the library in every
            // case.
            library.releasePdfDocument(document);
        }
    }

    @Test
    public void aBrokenFileStaysUnopenedAndRendersNothing() throws Exception {
        File broken = tmp.newFile("broken.pdf");
        // The bytes begin like a PDF header but carry no valid structure.
        Files.write(broken.toPath(), "%PDF-1.4 this is not a PDF".getBytes("US-ASCII"));
        PdfLibrary library = new PdfManager().getPdfLibrary();
        PdfDocument document = library.newPdfDocument(broken.getPath());
        try {
            assertFalse(document.isOpened());
            // Rendering an unopened document returns null instead of throwing.
            assertNull(document.getPageBitmapSync(request(broken.getPath(), 1.0, new Rect(0, 0, 200, 100))));
        } finally {
            library.releasePdfDocument(document);
        }
    }
}
