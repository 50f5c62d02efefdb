package com.eldano.messaging;

import android.os.Message;

// Request handler implementation
public class RequestHandler extends MessageHandler {
	// Constructor
	public  RequestHandler(MessageListener listener) {
		// The base class holds the listener weakly, so the caller must keep its own reference.
		super(listener);
	}
	
	// Methods
	@Override
	public void processMessage(Message msg) {
		// Get listener
		MessageListener listener = getListener();
		
		// Notify listener
		listener.onProcessServerMessage(msg);
	}
}
