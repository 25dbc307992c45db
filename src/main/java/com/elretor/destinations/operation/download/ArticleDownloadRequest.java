/*
 * Holds what one article download needs: the task type, the collection element and article, the
 * operation that does the work, and a viewable index that stays writable after construction.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.signal.Signal;

class ArticleDownloadRequest {

  /**
   * Can be set only once; a second call throws.
   */
  private Signal.Handler<Operation<OperationProgress>> stateChangedHandler;

  public final ArticleDownloadFutureTask.DownloadTaskType type;
  public final CollectionElement collectionElement;
  public final Article article;
  /**
   * Volatile so that a new index written on one thread is seen by threads that read it, such as in
   * ArticleDownloadFutureTask.toString.
   */
  public volatile int viewableIndex;
  public final Operation<OperationProgress> operation;

  public ArticleDownloadRequest(ArticleDownloadFutureTask.DownloadTaskType type,
                                CollectionElement collectionElement,
                                Article article,
                                int viewableIndex,
                                Operation<OperationProgress> operation) {
    this.type = type;
    this.collectionElement = collectionElement;
    this.article = article;
    this.viewableIndex = viewableIndex;
    this.operation = operation;
  }

  public void setStateChangedHandler(Signal.Handler<Operation<OperationProgress>> stateChangedHandler) {
    if (this.stateChangedHandler != null) {
      throw new IllegalStateException("Only set the state changed handler once");
    }
    this.stateChangedHandler = stateChangedHandler;
  }
}
