/*
 * Renders pages asynchronously through a PageView, with results reported through the base class's
 * sink callbacks. The first request opens the document through PageView, later requests ask it for
 * a page, and onOpened marks the document open. Only one request may be pending at a time, and a
 * cancel reaches PageView only if a request was pending. getPageBitmapSync and getPageLinks always
 * return null here.
 */
package com.elretor.destinations.pdf;

import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.ARDocViewManager;
import com.adobe.reader.PageView;
import com.elretor.destinations.image.RefCountedBitmap;

public class TetraPdfDocument extends PdfDocument {

  private final PageView _pageView;

  public TetraPdfDocument(TetraPdfLibrary pdfLib, String filePath) {
    super(pdfLib, filePath);
    _pageView = new PageView(this);
  }

  @Override
  public synchronized void close() {
    super.close();
    _pageView.closeDocument();
  }

  public void postToWorkerThread(Runnable runnableObj) {
    if(_pdfLibrary == null) {
      throw new IllegalStateException("_pdfLibrary is null");
    }
    ((TetraPdfLibrary)_pdfLibrary).postToWorkerThread(runnableObj);
  }

  @Override
  public synchronized void getPageBitmapAsync(PdfPageBitmapRequest request) {
    // A second request before the first finishes or is cancelled throws. onGetPageBitmap runs
    // before rendering so the library can release the previously rendered document.
    if (_renderPending.compareAndSet(false, true)) {
      // The pdf library is used to handle LRU pdf resource recovery
      // if we are going to render a new pdf.
      _pdfLibrary.onGetPageBitmap(this);

      if (!_opened) {
        // Open the document first if it is not open yet.
        _pageView.openDocument(request);
      } else {
        _pageView.getPageBitmap(request);
      }
    } else {
      throw new UnsupportedOperationException("Prior getPageBitmap has not returned.");
    }
  }

  @Override
  public RefCountedBitmap getPageBitmapSync(final PdfPageBitmapRequest request) {
    return null;
  }

  @Override
  public void cancelGetPageBitmap() {
    // getAndSet clears the flag and reports whether a request was pending in a single step, so
    // concurrent cancels forward at most one cancel to PageView.
    boolean isPageRequestCanceled = _renderPending.getAndSet(false);
    if(isPageRequestCanceled) {
      _pageView.cancelGetPageBitmap();
    }
  }

  public void trimCache(ARDocViewManager docViewManagerExcluded) {
    if(_pdfLibrary != null) {
      ((TetraPdfLibrary) _pdfLibrary).trimCache(docViewManagerExcluded);
    }
  }

  public void onOpened() {
    _opened = true;
  }

  public PageView getPageView() {
    return _pageView;
  }

  @Override
  public LinkInfo[] getPageLinks(int pageNum) {
    // Not used for Tetra
    return null;
  }
}
