/*
 * Shows a full-screen MultitouchView, created in code with no attributes, as a touch test screen.
 */
package de.im.RemoDroid.client.gui.testing;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class TestActivity extends Activity {
    int counter = 0;
    Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new MultitouchView(this, null));
        mContext = this;
    }
}
