package com.eldano.merchant;

import android.app.Activity;

/**
 * @brief This activity finishes itself as soon as it is resumed.
 */
public class TopLevelActivity extends Activity {
    @Override
    public void onResume() {
        // Calling finish here closes this activity each time it comes to the front.
        super.onResume();
        finish();
    }
 }
