/*
 * Runs a looping cross-fade across four ImageViews whose drawables are TransitionDrawables. init
 * must be called once the child views exist, since it looks them up by id and casts their
 * drawables. start then schedules a Timer that posts MSG_NEXT messages from its background thread
 * to RefreshHandler, which changes the drawables on the thread that created the view. currentFrame
 * and previousFrame are shared by the handler cases and advance in a ring of MAX_FRAMES, and an
 * optional OnFrameChangeListener hears about the start, each frame change and the end.
 */
package com.eldano.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.eldano.merchant.R;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class AnimSplashProgress extends LinearLayout {

	private static final int MAX_FRAMES = 4;
	
	private static final int DELAY_FADE_IN = 300;
	private static final int DELAY_FADE_OUT = 150;
	/**
	 * The timer period defaults to the fade-in length, so each frame has just finished fading in
	 * when the next step begins.
	 */
	private static final int DELAY_NEXT = DELAY_FADE_IN;
	
	private static final int MSG_START = 0;
	private static final int MSG_NEXT = 1;
	private static final int MSG_END = 2;
	
	private ImageView frames[];
	private TransitionDrawable transitions[];
	private int currentFrame;
	private int previousFrame;
	/**
	 * Timer delay and period in milliseconds; setFrameDelay changes it and reschedules while the
	 * animation is started.
	 */
	private int nextFrameDelay;
	private Timer refreshTimer;
	private State animState;
	
	private OnFrameChangeListener frameListener;
	
	private RefreshTask refreshTask;
	private RefreshHandler refreshHandler;
	
	private enum State {
		Started,
		Stopped
	}
	
	public AnimSplashProgress(Context context) {
		super(context);
		createLayout();
	}

	public AnimSplashProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout();
	}
	
	@TargetApi(11)
	public AnimSplashProgress(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);	
		createLayout();
	}
	
	private void createLayout() {
		currentFrame = 0;
		previousFrame = 0;
		nextFrameDelay = DELAY_NEXT;
		animState = State.Stopped;
		frameListener = null;
		refreshTask = new RefreshTask();
		// The handler reaches this view only through a WeakReference, so the static handler class
		// does not keep the view alive.
		refreshHandler = new RefreshHandler(this);
	}
	
	public void init() {
		// Get all ImageView instances in this View
		frames = new ImageView[MAX_FRAMES];
		frames[0] = (ImageView)findViewById(R.id.splash_anim_frame1);
		frames[1] = (ImageView)findViewById(R.id.splash_anim_frame2);
		frames[2] = (ImageView)findViewById(R.id.splash_anim_frame3);
		frames[3] = (ImageView)findViewById(R.id.splash_anim_frame4);
		
		// Initialize the TransitionDrawable object
		transitions = new TransitionDrawable[MAX_FRAMES];
		for(int i=0; i<MAX_FRAMES; i++) {
			// Each frame's drawable must be a TransitionDrawable, or this cast throws
			// ClassCastException.
			transitions[i] = (TransitionDrawable)frames[i].getDrawable();
			transitions[i].setCrossFadeEnabled(true);
		}
	}
	
	public void start()
	{
		// Schedule the next frame update
		refreshTimer = new Timer();
		// The first timer step comes after one delay and then repeats every delay, while the
		// MSG_START sent below shows frame 0 right away.
		refreshTimer.schedule(refreshTask, nextFrameDelay, nextFrameDelay);
		// Set the first frame as visible
		Message m = new Message();
		m.what = MSG_START;
		refreshHandler.sendMessage(m);
		animState = State.Started;
	}
	
	public void stop() {
		// Cancel refresh timer
		refreshTimer.cancel();
		// Reset the frame counter
		Message m = new Message();
		m.what = MSG_END;
		refreshHandler.sendMessage(m);
		animState = State.Stopped;		
	}
	
	private void nextFrame() {
		Message m = new Message();
		m.what = MSG_NEXT;
		refreshHandler.sendMessage(m);
	}
	
	public void setFrameChangeListener(OnFrameChangeListener l) {
		frameListener = l;
	}
	
	public void setFrameDelay(int delay) {
		if(delay > 0) {
			// The running timer is cancelled only when the delay actually changes; a delay of zero
			// or less is ignored entirely.
			if(delay != nextFrameDelay && refreshTimer != null) {
				refreshTimer.cancel();
				refreshTimer.purge();
			}
			nextFrameDelay = delay;
			if(animState == State.Started) {
				refreshTimer = new Timer();
				refreshTimer.schedule(refreshTask, nextFrameDelay, nextFrameDelay);
			}
		}
	}
	
	/* Public interfaces */
	
	public interface OnFrameChangeListener {
		public void onFrameChanged(int frame);
		public void onStarted();
		public void onEnded();
	}
	
	/* Inner classes */
	
	class RefreshTask extends TimerTask {
	    @Override
	    public void run() {
	    	nextFrame();
	    }
	}
	
	private static class RefreshHandler extends Handler {
		private final WeakReference<AnimSplashProgress> refSplash;
		
		public RefreshHandler(AnimSplashProgress o) {
			refSplash = new WeakReference<AnimSplashProgress>(o);
		}
		
		@Override
		public void handleMessage(Message msg) {
			AnimSplashProgress splash = refSplash.get();
			switch(msg.what) {
			case MSG_START:
				// Cross fade to the first frame
				splash.transitions[splash.currentFrame++].startTransition(DELAY_FADE_IN);
				if(splash.frameListener != null) splash.frameListener.onStarted();
				break;
			case MSG_NEXT:
				// Reverse current transitions
				splash.transitions[splash.previousFrame++].reverseTransition(DELAY_FADE_OUT);
				if(splash.previousFrame >= MAX_FRAMES)
					splash.previousFrame = 0;
				// Start next transition			
				splash.transitions[splash.currentFrame++].reverseTransition(DELAY_FADE_IN);
				if(splash.currentFrame >= MAX_FRAMES)
					splash.currentFrame = 0;
				if(splash.frameListener != null) splash.frameListener.onFrameChanged(splash.currentFrame);
				break;
			case MSG_END:
			default:
				// Reset frame counters
				splash.transitions[splash.previousFrame].resetTransition();
				splash.transitions[splash.currentFrame].resetTransition();
				splash.previousFrame = 0;
				splash.currentFrame = 0;
				if(splash.frameListener != null) splash.frameListener.onEnded();				
				break;
			}
		}
	}

}
