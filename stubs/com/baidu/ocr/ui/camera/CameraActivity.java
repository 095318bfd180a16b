/*
 * Stand-in for CameraActivity of the Baidu OCR UI library (not served by any registry here). It
 * takes no picture: it finishes at once with RESULT_OK, handing back the extras it was given
 * ("outputFilePath", the picture's path, and "contentType").
 */
package com.baidu.ocr.ui.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CameraActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = new Intent();
        data.putExtra("outputFilePath", getIntent().getStringExtra("outputFilePath"));
        data.putExtra("contentType", getIntent().getStringExtra("contentType"));
        setResult(RESULT_OK, data);
        finish();
    }
}
