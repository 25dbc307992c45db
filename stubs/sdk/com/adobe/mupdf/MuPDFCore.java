// Stand-in for the MuPDF library's MuPDFCore (com.adobe.mupdf), whose native library is not
// available to this build. It hands on to Apache PDFBox (org.apache.pdfbox:pdfbox 2.0.x) to read
// and render the real file; PDFBox draws with java.awt, so this runs on a JVM (tests), not on a
// device.
package com.adobe.mupdf;

import android.content.Context;
import android.graphics.Bitmap;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.OpenMode;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionRemoteGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One open PDF file. Pages are zero based. Page units are the page's crop box in points, turned by
 * the page's rotation, with the origin top-left and y down.
 */
public class MuPDFCore {
    static {
        // PDFBox renders through java.awt; there is no display here.
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private PDDocument _document;
    private PDFRenderer _renderer;

    /**
     * @throws Exception if the file is missing or is not a readable PDF.
     */
    public MuPDFCore(Context context, String filename) throws Exception {
        if (filename == null) {
            throw new FileNotFoundException("No PDF file given");
        }
        File file = new File(filename);
        if (!file.isFile()) {
            throw new FileNotFoundException(filename);
        }
        _document = PDDocument.load(file);
        _renderer = new PDFRenderer(_document);
    }

    public synchronized int countPages() {
        return document().getNumberOfPages();
    }

    /**
     * @return the links of the page; empty, never null, for a page without links.
     */
    public synchronized LinkInfo[] getPageLinks(int page) {
        PDPage pdPage = document().getPage(page);
        List<LinkInfo> links = new ArrayList<LinkInfo>();
        List<PDAnnotation> annotations;
        try {
            annotations = pdPage.getAnnotations();
        } catch (IOException e) {
            // An unreadable annotation array reads as a page without links.
            return new LinkInfo[0];
        }
        for (PDAnnotation annotation : annotations) {
            if (!(annotation instanceof PDAnnotationLink) || annotation.getRectangle() == null) {
                continue;
            }
            try {
                LinkInfo link = toLinkInfo(pdPage, (PDAnnotationLink) annotation);
                if (link != null) {
                    links.add(link);
                }
            } catch (IOException e) {
                // A link whose target cannot be read is left out.
            }
        }
        return links.toArray(new LinkInfo[links.size()]);
    }

    /**
     * Renders page {@code page} scaled to pageW x pageH pixels and writes the patch at
     * (patchX, patchY) of size patchW x patchH into bm, from its top-left corner. Every pixel of the
     * patch is written: white behind the page, or transparent when isOverlay. Returns early, with the
     * patch unfinished, if the thread is interrupted (the interrupt flag is left set).
     */
    public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH,
                                      int patchX, int patchY, int patchW, int patchH, boolean isOverlay) {
        PDPage pdPage = document().getPage(page);
        int width = Math.min(patchW, bm.getWidth());
        int height = Math.min(patchH, bm.getHeight());
        if (width <= 0 || height <= 0 || Thread.currentThread().isInterrupted()) {
            return;
        }
        float[] size = pageSize(pdPage);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.setBackground(isOverlay ? new Color(0, 0, 0, 0) : Color.WHITE);
            graphics.clearRect(0, 0, width, height);
            graphics.translate(-patchX, -patchY);
            _renderer.renderPageToGraphics(page, graphics, pageW / size[0], pageH / size[1]);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot render page " + page, e);
        } finally {
            graphics.dispose();
        }
        if (Thread.currentThread().isInterrupted()) {
            return;
        }

        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bm.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    public synchronized void onDestroy() {
        if (_document != null) {
            try {
                _document.close();
            } catch (IOException e) {
                // Nothing more to free.
            }
        }
        _document = null;
        _renderer = null;
    }

    private PDDocument document() {
        if (_document == null) {
            throw new IllegalStateException("MuPDFCore has been destroyed");
        }
        return _document;
    }

    private LinkInfo toLinkInfo(PDPage pdPage, PDAnnotationLink link) throws IOException {
        float[] r = toPageSpace(pdPage, link.getRectangle());
        PDAction action = link.getAction();
        if (action instanceof PDActionURI) {
            String uri = ((PDActionURI) action).getURI();
            return uri == null ? null : new LinkInfoExternal(r[0], r[1], r[2], r[3], uri);
        }
        if (action instanceof PDActionRemoteGoTo) {
            PDActionRemoteGoTo remote = (PDActionRemoteGoTo) action;
            PDFileSpecification fileSpec = remote.getFile();
            return new LinkInfoRemote(r[0], r[1], r[2], r[3], fileSpec == null ? null : fileSpec.getFile(),
                    remotePageNumber(remote.getD()), remote.getOpenInNewWindow() == OpenMode.NEW_WINDOW);
        }
        PDDestination destination;
        if (action instanceof PDActionGoTo) {
            destination = ((PDActionGoTo) action).getDestination();
        } else if (action == null) {
            destination = link.getDestination();
        } else {
            // Other actions (JavaScript, launch, ...) are not links to follow.
            return null;
        }
        int pageNumber = pageNumberOf(destination);
        return pageNumber < 0 ? null : new LinkInfoInternal(r[0], r[1], r[2], r[3], pageNumber);
    }

    private int pageNumberOf(PDDestination destination) throws IOException {
        if (destination instanceof PDNamedDestination) {
            destination = _document.getDocumentCatalog().findNamedDestinationPage((PDNamedDestination) destination);
        }
        if (destination instanceof PDPageDestination) {
            return ((PDPageDestination) destination).retrievePageNumber();
        }
        return -1;
    }

    /**
     * A remote destination names its page by a zero based number; -1 when it names none.
     */
    private static int remotePageNumber(COSBase d) {
        if (d instanceof COSArray && ((COSArray) d).size() > 0 && ((COSArray) d).getObject(0) instanceof COSNumber) {
            return ((COSNumber) ((COSArray) d).getObject(0)).intValue();
        }
        return -1;
    }

    private static int rotation(PDPage pdPage) {
        return ((pdPage.getRotation() % 360) + 360) % 360;
    }

    /**
     * Width and height of the page in page units.
     */
    private static float[] pageSize(PDPage pdPage) {
        PDRectangle crop = pdPage.getCropBox();
        int rotation = rotation(pdPage);
        if (rotation == 90 || rotation == 270) {
            return new float[] { crop.getHeight(), crop.getWidth() };
        }
        return new float[] { crop.getWidth(), crop.getHeight() };
    }

    /**
     * Turns a rectangle in PDF user space (y up) into page units: left, top, right, bottom.
     */
    private static float[] toPageSpace(PDPage pdPage, PDRectangle rect) {
        PDRectangle crop = pdPage.getCropBox();
        float w = crop.getWidth();
        float h = crop.getHeight();
        float x0 = rect.getLowerLeftX() - crop.getLowerLeftX();
        float x1 = rect.getUpperRightX() - crop.getLowerLeftX();
        float y0 = crop.getUpperRightY() - rect.getUpperRightY();
        float y1 = crop.getUpperRightY() - rect.getLowerLeftY();
        switch (rotation(pdPage)) {
            case 90:
                return new float[] { h - y1, x0, h - y0, x1 };
            case 180:
                return new float[] { w - x1, h - y1, w - x0, h - y0 };
            case 270:
                return new float[] { y0, w - x1, y1, w - x0 };
            default:
                return new float[] { x0, y0, x1, y1 };
        }
    }
}
