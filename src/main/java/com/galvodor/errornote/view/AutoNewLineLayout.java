/*
 * Tag container that takes all its wrapping and margin handling from FlowLayout and adds only the
 * two standard view constructors.
 */
package com.galvodor.errornote.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 自动换行的标签布局（错题列表的标签），排法同 FlowLayout
 */
public class AutoNewLineLayout extends FlowLayout {

    public AutoNewLineLayout(Context context) {
        super(context);
    }

    public AutoNewLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
