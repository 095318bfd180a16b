/*
 * Stand-in for SDKWebViewActivity of the CCB payment SDK (not served by any registry here), the
 * screen where the user pays. No payment is made: it finishes at once with RESULT_CANCELED, as when
 * the user leaves without paying.
 */
package ccbgovpay.ccb.llbt.ccbpaylibrary;

import android.app.Activity;
import android.os.Bundle;

public class SDKWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
