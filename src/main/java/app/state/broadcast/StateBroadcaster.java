package app.state.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.play.core.internal.f;
import com.google.android.play.core.splitcompat.p;

import java.util.HashSet;
import java.util.Set;

/**
 * Receives broadcasts about a certain state and notifies the registered listeners.
 */
public abstract class StateBroadcaster<StateT> {

  /**
   * A HashSet, so a listener added twice is held once and notified once.
   */
  protected final Set<StateListener<StateT>> listeners;
  public final f listenerManager;
  private final IntentFilter intentFilter;
  private final Context appContext;

  private StateReceiver receiver = null;

  private volatile boolean listening = false;

  protected StateBroadcaster(
      f listenerManager, IntentFilter intentFilter, Context appContext) {
    this.listeners = new HashSet<>();
    this.listenerManager = listenerManager;
    this.intentFilter = intentFilter;
    this.appContext = p.a(appContext);
  }

  /**
   * (un)register the receiver to the appContext. Only call when hold the lock on the broadcaster.
   */
  private void updateReceiver() {
    // The receiver stays registered while the listening flag is set or any listener remains; the
    // null check keeps it from being registered twice.
    if ((listening || !listeners.isEmpty()) && receiver == null) {
      receiver = new StateReceiver(this);
      appContext.registerReceiver(receiver, intentFilter);
    }
    // Unregister only when the flag is clear and no listener is left, then drop the reference so a
    // later call can register a fresh receiver.
    if (!listening && listeners.isEmpty() && receiver != null) {
      appContext.unregisterReceiver(receiver);
      receiver = null;
    }
  }

  /** Parse the intent and notify listeners if needed */
  protected abstract void handleIntent(Context context, Intent intent);

  /**
   * Notify all registered listeners of the given state.
   */
  public final synchronized void notifyListeners(final StateT state) {
    // Iterate a copy so a listener that changes the set from inside its callback does not break
    // the loop.
    for (final StateListener<StateT> listener : new HashSet<>(listeners)) {
      listener.onStateUpdate(state);
    }
  }

  // Handle the registration of receiver.
  /**
   * (un)register receiver based on whether the broadcaster is being listened or not.
   */
  public final synchronized void setListening(boolean listening) {
    this.listening = listening;
    updateReceiver();
  }

  public final synchronized boolean isReceiverRegistered() {
    return receiver != null;
  }
}
