package com.eldano.merchant.account;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.eldano.merchant.R;

/**
 * Shows the license agreement text.
 */
public class ViewAgreement extends AccountView {
    private static final String TAG = "ViewAgreement";

    private WebView webviewContent;
    private Button btnClose;

    /**
     * Created in every constructor, so it already exists when init attaches it to the close
     * button.
     */
    private CloseEventHandler handlerClose;

    private AccountEvents.FlowListener handlerFlow;


    /* Constructors... */

    public ViewAgreement(Context context) {
        super(context);
        createLayout(context);
    }

    public ViewAgreement(Context context, AttributeSet attrs) {
        super(context, attrs);
        createLayout(context);
    }

    public ViewAgreement(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        createLayout(context);
    }


    /* Helper methods... */

    private void createLayout(Context context) {
        handlerClose = new CloseEventHandler();
    }


    public boolean init(FragmentActivity activity) {
        webviewContent = (WebView) findViewById(R.id.agreement_webview_content);
        webviewContent.loadUrl("file:///android_asset/eula.html");

        btnClose = (Button) findViewById(R.id.agreement_button_close);
        btnClose.setOnClickListener(handlerClose);

        return true;
    }

    public void destroy(){
        webviewContent = null;
        btnClose = null;
        handlerClose = null;
        handlerFlow = null;
    }



    @Override
    public void onAttachedToFlipper() {
        super.onAttachedToFlipper();

        // Uses btnClose, which init assigns, so this fails if init has not run first.
        btnClose.setText(R.string.common_close);
    }



    /* Event Listener */

    public void setOnFlowEventListener(AccountEvents.FlowListener h) {
        handlerFlow = h;
    }

    class CloseEventHandler implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // A click before a flow listener is set, or after destroy has cleared it, does
            // nothing.
            if (null != handlerFlow) {
                handlerFlow.onPrevious();
            }
        }
    }
}
