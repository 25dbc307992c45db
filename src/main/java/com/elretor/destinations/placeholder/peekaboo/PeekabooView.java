/*
 * Draws one tile showing the state of one entity, either as a scaled snapshot of its view or as a
 * coloured panel with text lines. The panel colour comes from getColor, which reads the downloaded
 * flag and the operation state. Download progress arrives through setOperation, which subscribes a
 * handler to the operation's progress signal. The handler stores a percent and asks for a redraw.
 * onMeasure records the size that the snapshot is scaled into.
 */
package com.elretor.destinations.placeholder.peekaboo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.collectionview.controller.ArticleViewController;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.signal.Signal;

public class PeekabooView extends View implements HasOnGestureListener {

    /**
     * All colours are half transparent (alpha 128); onDraw compares the chosen colour with GREEN
     * to decide the progress and duration lines.
     */
    public static final int DEFAULT = Color.argb(128,0,0,0);
    public static final int GREEN = Color.argb(128,0,255,0);
    public static final int BLUE = Color.argb(128,0,0,255);
    public static final int RED = Color.argb(128,255,0,0);
    public static final int YELLOW = Color.argb(128,255,255,0);
    private String _header = "";
    private Paint _whiteTextPaint = new Paint();
    private PeekabooInfo _info;
    /**
     * Size of the snapshot bitmap; it must be set through setMaxSize before a draw with
     * bShowContent true.
     */
    private Dimension _maxDimension;
    private Rect _previewBitmapRect = new Rect();
    private int _width;
    private int _height;
    /**
     * postInvalidate lets a dispatch arrive off the UI thread; a progress fraction of 0.426
     * becomes 42.6, then rounds to 43.
     */
    private final Signal.Handler<Operation<OperationProgress>> _progressChangeHandler = new Signal.Handler<Operation<OperationProgress>>() {
        @Override
        public void onDispatch(Operation<OperationProgress> operation) {
            // A null operation or progress counts as 0; the percent is a fraction scaled to 0-100.
            OperationProgress progress = operation == null ? null : operation.getProgress();
            _downloadProgress = progress == null ? 0 : (int) Math.round(progress.getProgressPercent() * 100.0d);
            postInvalidate();
        }
    };
    private int _downloadProgress;
    private Operation<OperationProgress> _operation;
    /**
     * Selects the snapshot instead of the text panel; false by default.
     */
    private boolean bShowContent;

    protected PeekabooView() {
        super(null);
        _whiteTextPaint.setColor(Color.WHITE);
    }

    public void setMaxSize(Dimension maxDimension) {
        _maxDimension = maxDimension;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without info or a view controller, only the grey panel and the header are drawn.
        if (_info != null && _info.viewController != null) {
            if (bShowContent) {
                // A new bitmap is created on every draw in this mode.
                Bitmap bitmap = this.loadBitmapFromView(_info.viewController.getView(), _width, _height);
                canvas.drawBitmap(bitmap, null, _previewBitmapRect, null);
            } else {
                int color = getColor(_info);
                boolean isLegacy = false;

                String storageID = "";
                int index = 0;
                int numTiles = 0;

                int yOffset = 0;

                if (_info.viewController instanceof ArticleViewController) {
                    ArticleViewController avController = (ArticleViewController) _info.viewController;
                    // The cast requires the element's content to be an Article.
                    Article article = (Article) avController.getCollectionElement().getContentElement();
                    index = avController.getCollectionElement().getIndex();
                    isLegacy = article.isLegacyFolioFormat();
                    storageID = article.getLocalStorageId();
                    numTiles = article.getTiles() != null ? article.getTiles().size() : 0;

                    canvas.drawColor(color);

                    // Each line is 30 pixels below the previous one, starting at a baseline of 30;
                    // a green article panel draws 10 lines, the last at 300.
                    canvas.drawText(_header, 10, yOffset += 30, _whiteTextPaint);

                    canvas.drawText("isLegacy: " + (isLegacy ? "1" : "0"), 10, yOffset += 30, _whiteTextPaint);

                    // Shows the first 8 characters, so any non-null id must have at least 8
                    // characters or substring throws.
                    canvas.drawText("storageID: " + (storageID != null ? storageID.substring(0, 8) : "N/A"), 10, yOffset += 30, _whiteTextPaint);

                    canvas.drawText("index: " + Integer.toString(index) + " / " + Integer.toString(_info.currentCollectionSize), 10, yOffset += 30, _whiteTextPaint);

                    canvas.drawText("numTiles: " + Integer.toString(numTiles), 10, yOffset += 30, _whiteTextPaint);

                    canvas.drawText("lifecycleState: " + (_info.state != null ? _info.state.toString() : "N/A"), 10, yOffset += 30, _whiteTextPaint);

                    canvas.drawText("accessState: " + article.getAccessState(), 10, yOffset += 30, _whiteTextPaint);

                    // A green tile always reports 100, whatever progress was last received.
                    canvas.drawText("DL_Progress: " + Integer.toString((color == GREEN ? 100 : _downloadProgress)), 10, yOffset += 30, _whiteTextPaint);

                    if (_info.operation == null) {
                        canvas.drawText("DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN"), 10, yOffset += 30, _whiteTextPaint);
                    } else {
                        canvas.drawText("DL_State: " + _info.operation.getState().toString(), 10, yOffset += 30, _whiteTextPaint);
                    }
                    if (color == GREEN) {
                        if (_info.downloadDuration == 0) {
                            canvas.drawText("DL_Dur: N/A", 10, yOffset += 30, _whiteTextPaint);
                        } else {
                            canvas.drawText("DL_Dur: " + Long.toString(_info.downloadDuration), 10, yOffset += 30, _whiteTextPaint);
                        }
                    }
                } else {
                    // Other controller types get only the header, the download state and, when
                    // green, the duration.
                    canvas.drawColor(color);

                    canvas.drawText(_header, 10, yOffset += 30, _whiteTextPaint);

                    if (_info.operation == null) {
                        canvas.drawText("DL_State: " + (_info.downloaded ? "DOWNLOADED" : "UNKNOWN"), 10, yOffset += 30, _whiteTextPaint);
                    } else {
                        canvas.drawText("DL_State: " + _info.operation.getState().toString(), 10, yOffset += 30, _whiteTextPaint);
                    }
                    if (color == GREEN) {
                        if (_info.downloadDuration == 0) {
                            canvas.drawText("DL_Dur: N/A", 10, yOffset += 30, _whiteTextPaint);
                        } else {
                            canvas.drawText("DL_Dur: " + Long.toString(_info.downloadDuration), 10, yOffset += 30, _whiteTextPaint);
                        }
                    }

                }
            }
        } else {
            canvas.drawColor(DEFAULT);

            canvas.drawText(_header, 10, 30, _whiteTextPaint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Inside PeekabooController the specs are EXACTLY, so the cached size is the child's fifth
        // of the strip.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        _width = View.MeasureSpec.getSize(widthMeasureSpec);
        _height = View.MeasureSpec.getSize(heightMeasureSpec);

        // Destination rectangle: the whole snapshot is scaled to fill the view's measured bounds.
        _previewBitmapRect.set(0, 0, _width, _height);
    }

    private Bitmap loadBitmapFromView(View v, int width, int height) {
        // RGB_565 has no alpha; the source view is drawn at its current layout into a bitmap of
        // _maxDimension size.
        Bitmap b = Bitmap.createBitmap(_maxDimension.width, _maxDimension.height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        v.draw(c);
        return b;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return null;
    }

    /**
     * Setting the same operation again does nothing; otherwise the handler moves from the old
     * signal to the new one, so it stays subscribed to at most one operation.
     */
    public void setOperation(Operation<OperationProgress> operation) {
        if (this._operation != operation) {
            if (this._operation != null) {
                this._operation.getProgressSignal().remove(_progressChangeHandler);
            }

            this._operation = operation;

            if (this._operation != null) {
                this._operation.getProgressSignal().add(_progressChangeHandler);
            }

            // Trigger manually
            _progressChangeHandler.onDispatch(_operation);
        }
    }

    /**
     * A downloaded entity is always green; otherwise INITIALIZED and ACTIVE give blue, CANCELLED
     * and FAILED give red, PAUSED gives yellow and COMPLETED gives green, and no operation or any
     * other state gives grey.
     */
    private int getColor(PeekabooInfo info) {
        int color = info.downloaded ? GREEN : DEFAULT;
        if (!info.downloaded) {
            if (info.operation != null) {
                switch (info.operation.getState()) {
                    case INITIALIZED:
                        color = BLUE;
                        break;
                    case ACTIVE:
                        color = BLUE;
                        break;
                    case CANCELLED:
                        color = RED;
                        break;
                    case FAILED:
                        color = RED;
                        break;
                    case PAUSED:
                        color = YELLOW;
                        break;
                    case COMPLETED:
                        color = GREEN;
                        break;

                }

            }

        }
        return color;

    }
}
