/*
 * Base for a reference-counted PDF document that a PdfLibrary shares by file path. It keeps the
 * reference count, the list of sinks told when an asynchronous page bitmap is ready, and the
 * _renderPending flag that allows one bitmap request at a time. Subclasses set the flag when a
 * request starts; onPageBitmapReady, cancelGetPageBitmap and close clear it. The open state is
 * volatile so it can be read without taking the lock.
 */
package com.elretor.destinations.pdf;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.mupdf.LinkInfo;
import com.adobe.reader.IPdfDocumentAdviseSink;
import com.elretor.destinations.image.RefCountedBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PdfDocument {

  protected final PdfLibrary _pdfLibrary;
  protected int _refCount = 0;
  protected final String _filePath;
  protected List<IPdfDocumentAdviseSink> _sinkList = new ArrayList<IPdfDocumentAdviseSink>();
  protected AtomicBoolean _renderPending = new AtomicBoolean(false);
  protected volatile boolean _opened = false;
  protected LinkInfo[] _linkInfo = null;

  public PdfDocument(PdfLibrary pdfLibrary, String filePath) {
    _pdfLibrary = pdfLibrary;
    _filePath = filePath;
  }

  public synchronized void AddRef() {
    ++_refCount;
  }

  public synchronized int Release() {
    // Releasing with no outstanding reference throws instead of going negative; PdfLibrary uses
    // the returned count to decide when to close.
    if (_refCount <= 0)
      throw new UnsupportedOperationException("Invalid refCount in PdfDocument.Release().");
    --_refCount;
    return _refCount;
  }

  public synchronized void attachSink(IPdfDocumentAdviseSink sink) {
    // Null sinks and sinks already attached are ignored, so attaching the same sink twice needs
    // only one detach.
    if (sink != null && !_sinkList.contains(sink)) {
      _sinkList.add(sink);
    }
  }

  public synchronized void detachSink(IPdfDocumentAdviseSink sink) {
    if (sink != null && _sinkList.contains(sink)) {
      _sinkList.remove(sink);
    }
  }

  public boolean open() {
    return true;
  }

  public boolean isOpened() {
    return _opened;
  }

  public synchronized void close() {
    _renderPending.set(false);
    _opened = false;
  }

  public String getFilePath() {
    return _filePath;
  }

  public abstract void getPageBitmapAsync(PdfPageBitmapRequest request);

  public abstract RefCountedBitmap getPageBitmapSync(PdfPageBitmapRequest request);

  public void onPageBitmapReady(int status
                               ,int pageNum
                               ,Bitmap bitmap
                               ,Rect cropBox) {
    // signal to anything waiting on the current bitmap request
    // that we are done.
    _renderPending.set(false);

    // Sinks are called on a copy taken under the lock, so a sink may attach or detach during its
    // callback without a ConcurrentModificationException and without holding this document's lock.
    List<IPdfDocumentAdviseSink> sinkListCopy;
    synchronized(this) {
      sinkListCopy = new ArrayList<IPdfDocumentAdviseSink>(_sinkList);
    }

    for (IPdfDocumentAdviseSink sink : sinkListCopy) {
      sink.onPageBitmapReady(status, pageNum, bitmap, cropBox);
    }

  }

  public abstract void cancelGetPageBitmap();

  public abstract LinkInfo[] getPageLinks(int pageNum);
}
