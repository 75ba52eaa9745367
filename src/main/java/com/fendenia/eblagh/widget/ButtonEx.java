/*
 * A Button subclass that adds nothing: both the code constructor and the layout constructor go
 * straight to Button.
 */
package com.fendenia.eblagh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonEx extends Button {

    public ButtonEx(Context context) {
        super(context);
    }

    public ButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
