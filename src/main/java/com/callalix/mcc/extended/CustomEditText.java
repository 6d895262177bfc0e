package com.callalix.mcc.extended;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

/**
 * An EditText that can drop the app's TextWatchers, so a value can be rewritten without the
 * watchers taking it for a user edit. Watchers of the framework and libraries (for example a
 * TextInputLayout's) are kept.
 */
public class CustomEditText extends AppCompatEditText {

    private ArrayList<TextWatcher> textWatchers;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addTextChangedListener(TextWatcher watcher) {
        String name = watcher.getClass().getName();
        if (!name.startsWith("android.") && !name.startsWith("androidx.") && !name.startsWith("com.google.android.")) {
            // The super constructor may add watchers before this class's fields are set.
            if (textWatchers == null)
                textWatchers = new ArrayList<TextWatcher>();
            textWatchers.add(watcher);
        }
        super.addTextChangedListener(watcher);
    }

    @Override
    public void removeTextChangedListener(TextWatcher watcher) {
        if (textWatchers != null)
            textWatchers.remove(watcher);
        super.removeTextChangedListener(watcher);
    }

    public void clearTextChangedListeners() {
        if (textWatchers == null)
            return;
        for (TextWatcher watcher : textWatchers)
            super.removeTextChangedListener(watcher);
        textWatchers.clear();
    }
}
