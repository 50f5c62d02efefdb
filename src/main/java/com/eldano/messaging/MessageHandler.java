/*
 * Runs the abstract processMessage hook for each Android handler message while the weakly held
 * listener still exists, and buffers messages while paused. resume() clears the pause flag,
 * replays the buffered messages in arrival order, then empties the buffer.
 */
package com.eldano.messaging;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Vector;

// Message handler definition
public abstract class MessageHandler extends Handler {
	// Members
	protected final WeakReference<MessageListener> refListener;
	protected final Vector<Message> vecMsg;
	private boolean bIsPaused = false;
	
	// Constructor
	public MessageHandler(MessageListener listener) {
		super();
		refListener = new WeakReference<MessageListener>(listener);
		vecMsg = new Vector<Message>();
	}
	
	// Methods
	@Override
	public final void handleMessage(Message msg) {
		// A copy is queued because the looper recycles the delivered message once handleMessage
		// returns.
		if (bIsPaused == true) vecMsg.add(Message.obtain(msg));
		else {
			MessageListener listener = refListener.get();
			if (listener != null) processMessage(msg);
		}
	}
	
	public final void pause() {
		bIsPaused = true;
	}
	
	public final void resume() {
		bIsPaused = false;
		for (int i = 0; i < vecMsg.size(); i++) handleMessage(vecMsg.get(i));
		vecMsg.clear();
	}
	
	public boolean isPaused() {
		return bIsPaused;
	}
	
	public MessageListener getListener() {
		return refListener.get();
	}
	
	// Abstract methods
	public abstract void processMessage(Message msg);
}
