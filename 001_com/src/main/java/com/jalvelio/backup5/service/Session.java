package com.jalvelio.backup5.service;

import java.security.SecureRandom;

/*******************************************************************************
 * <p>Session is a Template for sessions used by LAN users. A
 * Session cannot be reused once it is invalidated.
 * </p>
 */
public abstract class Session
    extends Thread {

  /** whether the session is currently active */
  private boolean active;

  /** whether this session thread has been started already */
  private volatile boolean activated;

  /** the session id */
  private int id;

  /** the time in milliseconds of the last session activity */
  private long lastActiveMoment;

  /**
   * How long the thread should stay alive after its latest touch. This time
   * should be big enough - it is measured in milliseconds.
   */
  private long timeoutPeriod;

  /**
   * Creates a new <code>Session</code>.
   */
  protected Session(long timeout) {

    timeoutPeriod = timeout;
    activated = false;
    active = false;
    id = new SecureRandom().nextInt();
    setDaemon(true); // prevent the server from waiting
  }

  public final boolean isActive() {

    return active;
  }

  public final int getSessionId() {

    return id;
  }

  public final long getLastActiveMoment() {

    return lastActiveMoment;
  }

  public final synchronized void touch() {
    if (active) {
      lastActiveMoment = System.currentTimeMillis();
    }
  }

  public final synchronized void invalidate() {

    if (active) {
      preInvalidate();
      active = false;
      postInvalidate();
      interrupt();
    }
  }

  protected void preInvalidate() {}

  protected void postInvalidate() {}

  public final void start() {

    if (!activated) {
      if (!isAlive()) {
        super.start();
        while (!activated) {
          try {
            Thread.sleep(10);
          }
          catch (InterruptedException ex) {}
        }
      }
    }
  }

  public final void run() {

    long timeoutDelta;

    active = true;
    activated = true;
    touch();

    while (active) {
      synchronized (this) {
        timeoutDelta = timeoutPeriod - (System.currentTimeMillis() - lastActiveMoment);
      }
      if (timeoutDelta <= 0) {
        invalidate();
      }
      else {
        try {
          Thread.sleep(timeoutDelta);
        }
        catch (InterruptedException ex) {}
      }
    }
  }
}
