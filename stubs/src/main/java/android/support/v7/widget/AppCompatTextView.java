// Stand-in for the old support library's android.support.v7.widget.AppCompatTextView: the AndroidX
// widget under the old name.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AppCompatTextView extends androidx.appcompat.widget.AppCompatTextView {
    public AppCompatTextView(Context context) { super(context); }
    public AppCompatTextView(Context context, AttributeSet attrs) { super(context, attrs); }
    public AppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
}
