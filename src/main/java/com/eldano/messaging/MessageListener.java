/*
 * Callback through which a handler passes on each message it processes.
 */
package com.eldano.messaging;

import android.os.Message;

public interface MessageListener {
	void onProcessServerMessage(Message msg);
}
