/*
 * Shows the paid version's offer screen in the app theme with no title bar; its one button passes
 * this activity, an empty string and false to AppInfo.openStore.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import x5.AppInfo;

import app.backup2.ThemeUtils;

/**
 * Tells what the paid version adds and opens the store page. Nothing is bought here.
 */
public class PurchaseProdAct extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme and window feature are set before setContentView, since requestWindowFeature fails
        // once content has been added.
        ThemeUtils.applyTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.purchase_prod_act);

        findViewById(R.id.appStore_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AppInfo().openStore(PurchaseProdAct.this, "", false);
            }
        });
    }
}
