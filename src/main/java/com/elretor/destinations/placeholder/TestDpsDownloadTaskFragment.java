/*
 * Manual tester for the download manager: Start parses the typed URL and creates one task through
 * the injected DpsDownloadManager, with this fragment as its response. The task writes into a
 * test_download folder of the cache directory. Pause, Resume and Cancel act on that single held
 * task. The task's callbacks are posted to the UI thread through ThreadUtils before they touch
 * views. A task is released when a new Start replaces it and when the fragment is destroyed.
 */
package com.elretor.destinations.placeholder;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.downloadmanager.DpsDownloadManager;
import com.elretor.destinations.downloadmanager.DpsDownloadTask;
import com.elretor.destinations.downloadmanager.DpsDownloadTaskStatus;
import com.elretor.destinations.downloadmanager.IDpsDownloadTaskResponse;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;

/**
 * Manual test of the download manager: one URL is downloaded into the cache directory, with
 * start, pause, resume and cancel buttons and a progress bar. The views are built in code.
 */
public class TestDpsDownloadTaskFragment extends Fragment implements IDpsDownloadTaskResponse {

    @Inject
    ThreadUtils _threadUtils;
    @Inject
    DpsDownloadManager _downloadManager;

    private DpsDownloadTask _task = null;
    private EditText _urlInput = null;
    private ProgressBar _progressBar = null;
    private TextView _statusText = null;

    public TestDpsDownloadTaskFragment() {
        // Injection happens in the constructor, so both injected fields are set before any view or
        // click needs them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        _urlInput = new EditText(getActivity());
        _urlInput.setHint("http://");
        _urlInput.setSingleLine(true);
        root.addView(_urlInput);

        LinearLayout buttons = new LinearLayout(getActivity());
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(createButton("Start", ACTION_START));
        buttons.addView(createButton("Pause", ACTION_PAUSE));
        buttons.addView(createButton("Resume", ACTION_RESUME));
        buttons.addView(createButton("Cancel", ACTION_CANCEL));
        root.addView(buttons);

        // The horizontal style gives a determinate bar; with a maximum of 100 the progress is a
        // percentage.
        _progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        _progressBar.setMax(100);
        root.addView(_progressBar);

        _statusText = new TextView(getActivity());
        root.addView(_statusText);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releasing here and clearing the field keeps the held task from outliving the fragment.
        if (_task != null) {
            _task.release();
            _task = null;
        }
    }

    /**
     * Each constant picks one case in ActionClickListener.onClick, one per button.
     */
    private static final int ACTION_START = 0;
    private static final int ACTION_PAUSE = 1;
    private static final int ACTION_RESUME = 2;
    private static final int ACTION_CANCEL = 3;

    private Button createButton(String label, int action) {
        Button button = new Button(getActivity());
        button.setText(label);
        button.setOnClickListener(new ActionClickListener(action));
        return button;
    }

    private class ActionClickListener implements View.OnClickListener {
        private final int _action;

        ActionClickListener(int action) {
            _action = action;
        }

        @Override
        public void onClick(View v) {
            // Pause, Resume and Cancel do nothing until a Start has left a task in _task.
            switch (_action) {
                case ACTION_START:
                    startDownload();
                    break;
                case ACTION_PAUSE:
                    if (_task != null) _task.pause();
                    break;
                case ACTION_RESUME:
                    if (_task != null) _task.resume();
                    break;
                case ACTION_CANCEL:
                    if (_task != null) _task.cancel();
                    break;
            }
        }
    }

    private void startDownload() {
        URL url;
        try {
            // Text without a protocol throws MalformedURLException, which is shown in the status,
            // and no task is created or released.
            url = new URL(_urlInput.getText().toString().trim());
        } catch (MalformedURLException e) {
            setStatus("Invalid URL: " + e.getMessage());
            return;
        }

        if (_task != null) {
            // The old task is released before the field is replaced; if the new creation fails,
            // _task ends up null.
            _task.release();
        }

        File dir = new File(getActivity().getCacheDir(), "test_download");
        dir.mkdirs();
        String name = new File(url.getPath()).getName();
        if (name.isEmpty()) {
            name = "download";
        }
        File temp = new File(dir, name + ".tmp");
        File dest = new File(dir, name);

        // The task is given both the temporary file and the destination file; a null result leaves
        // no task, and later clicks other than Start do nothing.
        _task = _downloadManager.createDownload(url, temp, dest, null, null, null, null, false, this);
        if (_task == null) {
            setStatus("Could not create the download");
            return;
        }
        // The bar is reset before start so a previous download's percentage does not show.
        _progressBar.setProgress(0);
        setStatus("Queued " + url);
        _task.start();
    }

    private void setStatus(final String status) {
        DpsLog.d(DpsLogCategory.TEST, "TestDpsDownloadTaskFragment: %s", status);
        // The status is logged at once but set on the UI thread; the null check covers a callback
        // that arrives before onCreateView.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_statusText != null) {
                    _statusText.setText(status);
                }
            }
        });
    }

    @Override
    public void onTaskStarted(DpsDownloadTask downloadTask) {
        setStatus("Started");
    }

    @Override
    public void onTaskProgress(DpsDownloadTask downloadTask, final long transferredBytes, final long totalBytes) {
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An unknown or zero total skips the bar to avoid dividing by zero; 512 of 2048
                // bytes gives 512 * 100 / 2048 = 25.
                if (_progressBar != null && totalBytes > 0) {
                    _progressBar.setProgress((int) (transferredBytes * 100 / totalBytes));
                }
                if (_statusText != null) {
                    _statusText.setText(transferredBytes + " / " + totalBytes + " bytes");
                }
            }
        });
    }

    @Override
    public void onTaskDone(DpsDownloadTask downloadTask, DpsDownloadTaskStatus status, Throwable throwable) {
        // The status names the final status, any throwable, and the task's getDownloadToFile
        // result.
        setStatus("Done: " + status + (throwable != null ? " (" + throwable + ")" : "")
                + " -> " + downloadTask.getDownloadToFile());
    }
}
