package com.eldano.merchant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * @brief This fragment shows a tutorial page held on the web.
 */
public class TutorialPageWebFragment extends SherlockFragment {
    // This is the target web page.
    private String  targetURL = null;

    private View    mainLayout;
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setTargetURL(String url) {
        this.targetURL = url;
        // Before the view exists the URL is only stored; onResume loads it.
        if (this.webView != null && this.targetURL != null) {
            this.webView.loadUrl(this.targetURL);
        }
    }

    /**
     * This method inflates the layout with a layout and content suitable for 
     * the job.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainLayout = inflater.inflate(R.layout.tutorial_page_web_fragment, null);
        // The root of the inflated layout is the WebView itself.
        this.webView = (WebView) mainLayout;
        this.webView.setOnTouchListener(new View.OnTouchListener() {
            float downX;
            // Pins the horizontal position of the gesture to where it started.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) 
                {
                case MotionEvent.ACTION_DOWN:
                    this.downX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                    // Move, up and cancel events are reported at the X where the touch began, so
                    // the WebView sees only vertical movement. Returning false still lets it
                    // handle the altered event.
                    event.setLocation(this.downX, event.getY());
                    break;
                }

                return false;
            }
        });

        return mainLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.webView.loadUrl(this.targetURL);
    }
}
