/*
 * Broadcast receiver whose onReceive ignores every delivered intent and does no work.
 */
package com.eldano.merchant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
