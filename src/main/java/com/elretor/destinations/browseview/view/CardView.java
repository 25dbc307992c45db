/*
 * Base class for card views: it holds the card, parent element, collection context and distilled
 * template that callers set, and subclasses decide how the template is applied. An atomic flag
 * records whether the card's resources have finished downloading. The listener is notified only on
 * the change from not done to done, and switching to a different card resets the flag without a
 * callback. `dispatchDraw` paints the template's four borders over the children, which needs
 * `_distilledTemplate` set before the first draw.
 */
package com.elretor.destinations.browseview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Card;
import com.elretor.destinations.model.DistilledCardTemplate;
import com.elretor.destinations.model.joins.CollectionElement;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Abstract View class from which all concrete cards are derived
 *
 */
public abstract class CardView extends ViewGroup {
  protected Card _card;
  protected CollectionElement _parentCollectionElement = null;
  protected CollectionContext _collectionContext = null;
  protected DistilledCardTemplate _distilledTemplate = null;
  protected Context _context;

  /**
   * Volatile so a listener set on one thread is seen by whichever thread reports completion.
   */
  private volatile CardViewListener _cardViewListener = null;

  private final AtomicBoolean _isDownloadDone = new AtomicBoolean(false);

  public CardView(Context context) {
    super(context);
    _context = context;
  }

  public CardView(Context context, AttributeSet attrs) {
    super(context, attrs);
    _context = context;
  }

  public abstract void setDistilledTemplate(DistilledCardTemplate distilledTemplate);

  public void setParentCollectionElement(CollectionElement parentCollectionElement) {
    _parentCollectionElement = parentCollectionElement;
  }

  public void setCollectionContext(CollectionContext collectionContext) {
    _collectionContext = collectionContext;
  }

  public void setCard(Card card) {
    // Compares references; setting the same card again keeps its download state.
    if (card != _card) {
      setDownloadComplete(false);
    }
    _card = card;
  }

  public Card getCard() {
    return _card;
  }

  /**
   * interface for Card view classes to implement in order to signal when they are ready
   */
  public interface CardViewListener {

    /**
     * any resources needed by the view have finished downloading (including images, videos etc...)
     */
    void onDownloadDone();
  }

  public void setCardViewListener(CardViewListener listener) {
    _cardViewListener = listener;
  }

  protected void setDownloadComplete(boolean isDownloadDone) {
    boolean oldDownloadDone = !isDownloadDone;
    // The compare-and-set succeeds only on a real change, so calling with true twice notifies
    // once, and a reset to false never notifies.
    if (_isDownloadDone.compareAndSet(oldDownloadDone, isDownloadDone)) {
      DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] CardView.setDownloadComplete(%b)", hashCode(),
          isDownloadDone);
      if (_cardViewListener != null && isDownloadDone) {
        _cardViewListener.onDownloadDone();
      }
    }
  }

  public boolean isDownloadDone() {
    return _isDownloadDone.get();
  }

  /**
   * This method is used to draw the borders on the card.
   */
  @Override
  public void dispatchDraw(final Canvas canvas) {
    // Children draw first, so the borders are painted on top of them.
    super.dispatchDraw(canvas);

    // Until the template is initialized, no borders are drawn.
    if (_distilledTemplate.initialized) {
      int width = getMeasuredWidth();
      int height = getMeasuredHeight();
      Paint p = new Paint();

      // Draw the right, left, bottom and top borders in the template's colors
      p.setColor(_distilledTemplate.borderRight.color);
      // Each border is a filled rectangle as thick as its stroke along its edge; the top and
      // bottom are drawn last, so their colors cover the corners.
      canvas.drawRect(width - _distilledTemplate.borderRight.stroke, 0, width, height, p);

      p.setColor(_distilledTemplate.borderLeft.color);
      canvas.drawRect(0, 0, _distilledTemplate.borderLeft.stroke, height, p);

      p.setColor(_distilledTemplate.borderBottom.color);
      canvas.drawRect(0, height - _distilledTemplate.borderBottom.stroke, width, height, p);

      p.setColor(_distilledTemplate.borderTop.color);
      canvas.drawRect(0, 0, width, _distilledTemplate.borderTop.stroke, p);
    }
  }
}
