package com.elretor.destinations.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * An Executor which runs tasks on a background service. Tasks submitted before the service is
 * connected are queued, and the service is bound when the first task needs to run.
 */
public final class AndroidServiceExecutor implements Executor {

  private boolean _connecting;
  private BlockingQueue<Runnable> _queue;
  private Context _context;
  private ServiceConnection _serviceConnection;
  private AndroidService _service;
  private Set<Runnable> _runningTasks;

  @Override
  public synchronized void execute(Runnable runnable) {
    // Once the service is bound, each task is recorded in _runningTasks and handed straight to the
    // service.
    if (_service != null) {
      _runningTasks.add(runnable);

      _service.execute(runnable);
    } else {
      // Until then tasks wait in _queue. Only a caller that finds _connecting false starts a bind,
      // so later tasks just queue behind the first.
      _queue.add(runnable);

      if (!_connecting) {
        connectToAndroidService();
      }
    }
  }

  /**
   * Create a connection to the {@link com.elretor.destinations.service.AndroidServiceExecutor.AndroidService}
   * if it's not already started.
   */
  private synchronized void connectToAndroidService() {
    if (_service == null) {
      // BIND_AUTO_CREATE creates the service if it is not running. If this throws, the task stays
      // in _queue and _connecting stays false, so the next execute tries to bind again.
      boolean success = _context.bindService(new Intent(_context, AndroidService.class),
          _serviceConnection, Context.BIND_AUTO_CREATE);

      if (!success) {
        throw new IllegalStateException("Unable to bind to background service!");
      }

      // We set connecting to true so there's only one atempt at binding the service being initiated
      // at any one time.
      _connecting = true;
    }
  }

  /**
   * This is the service which this executor uses to run runnables.
   */
  public static final class AndroidService extends Service {

    private Binder _binder = new Binder();
    private Executor _executor = Executors.newCachedThreadPool();

    @Override
    public IBinder onBind(Intent i) {
      return _binder;
    }

    /**
     * The task runs on this service's executor, so threading depends on that executor.
     */
    public void execute(Runnable runnable) {
      _executor.execute(runnable);
    }

    /**
     * A binder which the {@link java.util.concurrent.Executor} uses to connect to the service.
     */
    public class Binder extends android.os.Binder {

    }
  }
}
