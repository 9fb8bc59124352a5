// Stand-in for MuPDF's document viewer activity: shows the opened document's file name (the last
// path segment of the intent's data Uri) where the pages would be.
package com.artifex.mupdfdemo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MuPDFActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView document = new TextView(this);
        document.setText(getIntent().getData().getLastPathSegment());
        setContentView(document);
    }
}
