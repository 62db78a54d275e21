// Stand-in for com.android.support:mediarouter-v7's MediaRouteButton, which the registry does not
// serve: a plain view in the place of the cast route button.
package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
