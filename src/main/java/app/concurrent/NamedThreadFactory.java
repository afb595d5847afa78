/*
 * Creates threads for each submitted runnable, all sharing the one name and daemon flag fixed at
 * construction.
 */
package app.concurrent;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
  public final String threadName;
  public final boolean daemon;

  public NamedThreadFactory(String name, boolean setDaemon) {
    threadName = name;
    daemon = setDaemon;
  }

  @Override
  public final Thread newThread(final Runnable runnable) {
    Thread thread = new Thread(runnable, this.threadName);
    // Set here because the thread is not yet started; daemon threads do not keep the JVM running.
    thread.setDaemon(this.daemon);
    return thread;
  }
}
