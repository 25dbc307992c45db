/*
 * Singleton that chooses the PDF back end and owns a prioritized task scheduler built on the
 * injected executor. Each back end sits in its own holder class. The JVM initializes a holder
 * once, thread-safely, and only on first access, so a library is built only when getPdfLibrary
 * first selects it.
 */
package com.elretor.destinations.pdf;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.utils.PdfUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.PrioritizedTaskScheduler;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PdfManager {
    PrioritizedTaskScheduler<Integer, ListenableFutureTask<Boolean>> _taskScheduler;
    private static class TetraPdfLibraryHolder {
        public static final TetraPdfLibrary tetraPdfLibraryInstance = new TetraPdfLibrary(MainApplication.getAppContext());
    }
    private static class MuPdfLibraryHolder {
        public static final MuPdfLibrary muPdfLibraryInstance = new MuPdfLibrary(MainApplication.getAppContext());
    }

    @Inject
    BackgroundExecutor _backgroundExecutor;

    @Inject
    public PdfManager() {
    }

    /** Called by PdfManager$$InjectAdapter once _backgroundExecutor is injected. */
    void initTaskScheduler() {
        _taskScheduler = new PrioritizedTaskScheduler<Integer, ListenableFutureTask<Boolean>>(_backgroundExecutor
                                                                                             ,1);
    }

    public PdfLibrary getPdfLibrary() {
        // PdfUtils.enableMuPDF is read again on every call.
        return PdfUtils.enableMuPDF ? MuPdfLibraryHolder.muPdfLibraryInstance : TetraPdfLibraryHolder.tetraPdfLibraryInstance ;
    }
}
