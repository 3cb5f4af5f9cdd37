/*
 * Button that carries its row, column and slot numbers as public fields, set by the constructor.
 */
package app.backup2;

import android.content.Context;
import android.widget.Button;

public class IndexedButton extends Button {

    public int row,column,slot;

    public IndexedButton(Context context, int row, int column,int slot) {
        super(context);

        this.row=row ;
        this.column=column ;
        this.slot=slot;
    }
}
