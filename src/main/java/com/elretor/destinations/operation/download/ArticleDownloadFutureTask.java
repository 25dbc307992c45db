/*
 * Wraps an article download request in a FutureTask whose work resumes the request's operation,
 * blocks until it completes, and returns that operation. The static create builds the callable,
 * and clone uses it to make a fresh task for the same request.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ArticleDownloadFutureTask extends FutureTask<Operation<OperationProgress>> implements Cloneable {
  public enum DownloadTaskType { ARTICLE }

  public final ArticleDownloadRequest request;

  private ArticleDownloadFutureTask(ArticleDownloadRequest request, Callable<Operation<OperationProgress>> callable) {
    super(callable);
    this.request = request;
  }

  @Override
  public String toString() {
    // Example output: "[article:a1, articleIndex:3.2, type:ARTICLE]", where the chunk ID and
    // viewable index are joined by a dot.
    return "[article:" + request.article.getId() + ", articleIndex:" + request.collectionElement.getChunkId() + "." + request.viewableIndex + ", type:" + request.type + "]";
  }

  public static ArticleDownloadFutureTask create(final ArticleDownloadRequest request) {
    Callable<Operation<OperationProgress>> callable = new Callable<Operation<OperationProgress>>() {
      @Override
      public Operation<OperationProgress> call() throws Exception {
        try {
          request.operation.resume();
          request.operation.waitForCompletion();
        } catch (InterruptedException e) {
          // Restores the interrupt flag before rethrowing, so code on the running thread still
          // sees the interruption.
          Thread.currentThread().interrupt();
          throw e;
        }
        return request.operation;
      }
    };
    return new ArticleDownloadFutureTask(request, callable);
  }

  @Override
  public ArticleDownloadFutureTask clone() {
    // Builds a new task rather than calling super.clone, so the copy has its own run state but
    // shares the same request and operation.
    return create(request);
  }
}
