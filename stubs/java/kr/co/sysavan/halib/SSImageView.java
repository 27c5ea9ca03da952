// Stand-in for the maker's image view widget (kr.co.sysavan.halib), written here from the
// callers: an ImageView that layouts declare and code fills with drawables.
package kr.co.sysavan.halib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SSImageView extends ImageView {
    public SSImageView(Context context) {
        super(context);
    }

    public SSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SSImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
