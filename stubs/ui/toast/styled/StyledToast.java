// Stand-in for the StyledToast library's error toast: a plain Toast with the message; the styling
// and icon are not rebuilt here.
package ui.toast.styled;

import android.content.Context;
import android.widget.Toast;

public class StyledToast {

    private StyledToast() {
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return Toast.makeText(context, message, duration);
    }
}
