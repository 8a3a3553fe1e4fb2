// Stand-in for Android-SpinKit's SpinKitView, which no registry here serves: a plain ProgressBar
// spinner that layout inflation can build. Not the library's code.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar {

    /**
     * Ignores SpinKit style and color attributes, unlike the library.
     */
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
