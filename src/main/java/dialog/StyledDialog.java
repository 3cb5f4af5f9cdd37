package dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * The app's dialogs: a plain Dialog in the given theme (R.style.custom_dialog_style, a titled
 * dialog theme).
 */
public class StyledDialog extends Dialog {

    public StyledDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
