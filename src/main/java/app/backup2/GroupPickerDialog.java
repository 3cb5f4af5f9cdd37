/*
 * Shows a dialog that lists every group from MeasRepository.getAllGroups as a button and hands the
 * tapped group's id to the caller. Buttons are built at runtime into the layout's btns_ll
 * container, with thin separator views between them. A tap posts a Message whose obj is the group
 * id as a Long to the caller's Handler.Callback, then dismisses the dialog. The cancel button only
 * dismisses, so the callback gets nothing then.
 */
package app.backup2;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import gmin.app.notepad.free.R;

import java.util.ArrayList;

public class GroupPickerDialog {

	/**
	 * Listeners read this field when clicked, so they always act on the dialog from the latest
	 * showGroupDialog call.
	 */
	static dialog.StyledDialog groupDialog = null;


	public static boolean dismissWithGroupId(View v, long groupId, Dialog dialog, Handler.Callback callback)
	{
		Handler h = new Handler(callback);

		Message msg = new Message();
		// The receiver takes the id from msg.obj; arg1 and what keep their default values.
		msg.obj = new Long(groupId);
		// The message is posted to the calling thread's Looper, so the callback runs after the
		// dismiss below has returned.
		h.sendMessage(msg);

		dialog.dismiss();
		return true;
	}


	public static void showGroupDialog(Activity act, NotepadDbHelper ndb, Handler.Callback callback)
	{
		groupDialog = new dialog.StyledDialog(act, R.style.custom_dialog_style);
		groupDialog.setContentView(R.layout.todo_limit_dlg_ntpad);

		groupDialog.setTitle(act.getString(R.string.text_Group));
		SimpleNameDialog.applyDialogTitleStyle(groupDialog);

		groupDialog.setCancelable(true);

		Window window = groupDialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		window.setAttributes(wlp);


		// One LayoutParams instance is shared by every group button, giving each the same margin
		// on all four sides.
		final LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.setMargins(act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin),
				act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_margin));
		buttonParams.gravity = Gravity.CENTER_VERTICAL;

		// Separators span the full width, are one thin border tall, and are inset on the left and
		// right by the button side padding.
		final LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				act.getResources().getDimensionPixelSize(R.dimen.thinFrame_border_width_1));
		separatorParams.setMargins(act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				0,
				act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
				0);


		final LinearLayout btns_ll = (LinearLayout) groupDialog.findViewById(R.id.btns_ll);
		// Clears the layout's own children so only the generated buttons are shown.
		btns_ll.removeAllViews();

		Button btn = new Button(act);

		ArrayList<ColorRecord> grpsList = MeasRepository.getAllGroups(act, ndb);

		// Counts down the groups still to place, so a separator follows every button except the
		// last. With 3 groups, i goes 2, 1, 0 and two separators are added.
		int i = grpsList.size();
		for (ColorRecord groupRec : grpsList) {

			// Copied to a final local so each listener captures its own group's id.
			final long groupId = groupRec.getId();

			btn = new Button(act);
			btn.setBackgroundResource(R.drawable.td_row_selector);
			// ColorRecord values here hold group columns, and the button label is the group's name
			// column.
			btn.setText(groupRec.getValues().getAsString(act.getString(R.string.tc_notegrp_name)));
			ThemeUtils.applyTextStyle(act, btn, R.style.dialog_menu_item_style);
			// Set after applyTextStyle, so this theme color is the one left on the button.
			btn.setTextColor(ThemeUtils.getAttrColor(act, R.attr.textWhiteColor));

			btn.setPadding(act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding),
					act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_paddingLeftRight),
					act.getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissWithGroupId(v, groupId, groupDialog, callback);
				}
			});

			btn.setMinWidth(act.getResources().getDimensionPixelSize(R.dimen.dialog_itemBtn_minWidth));

			btns_ll.addView(btn, buttonParams);

			// separator line between group buttons
			if (--i > 0) {
				// Each separator is a flat-colored Button whose height is the thin border width
				// set in separatorParams.
				btn = new Button(act);
				btn.setBackgroundColor(0xbbaaaaaa);
				btns_ll.addView(btn, separatorParams);
			}

		}


		groupDialog.findViewById(R.id.dlg_cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				groupDialog.dismiss();
			}
		});

		groupDialog.show();
	}

}
