/*
 * Forces the caret to the end of the amount. Any caret or selection other than end-to-end or 0 to
 * length calls setSelection(length). That call comes back here with an allowed selection and
 * passes to super.
 */
package app.currencies;

import android.content.Context;
import android.widget.EditText;

/** The amount field: the caret stays at the end of the text; a selection of all of it is kept. */
final class FixedCursorEditText extends EditText {

    FixedCursorEditText(Context c) { super(c); }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        int n = length();
        // Select-all on focus still selects all; any other caret or selection moves to the end.
        if ((selStart != n || selEnd != n) && !(selStart == 0 && selEnd == n)) {
            setSelection(n);
            return;
        }
        super.onSelectionChanged(selStart, selEnd);
    }
}
