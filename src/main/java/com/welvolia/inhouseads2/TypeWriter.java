/*
 * Reveals its text one character per step: animateText stores the text, clears the view and posts
 * characterAdder, which shows one more character each time and reposts itself until all are shown;
 * with the default 150 ms delay, "abc" reads "a", "ab", "abc" at 150, 300 and 450 ms.
 */
package com.welvolia.inhouseads2;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that types its text out, one character every character delay.
 */
public class TypeWriter extends TextView {
    private CharSequence text = "";
    private int index;
    private long characterDelay = 150;
    private final Handler handler = new Handler();

    private final Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            setText(text.subSequence(0, ++index));
            if (index < text.length()) {
                handler.postDelayed(characterAdder, characterDelay);
            }
        }
    };

    public TypeWriter(Context context) {
        super(context);
    }

    public TypeWriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void animateText(CharSequence txt) {
        text = txt;
        index = 0;
        setText("");
        // Cancels a step still pending from an earlier call, so two animations never run at once.
        handler.removeCallbacks(characterAdder);
        if (txt.length() > 0) {
            handler.postDelayed(characterAdder, characterDelay);
        }
    }

    public void setCharacterDelay(long millis) {
        characterDelay = millis;
    }
}
