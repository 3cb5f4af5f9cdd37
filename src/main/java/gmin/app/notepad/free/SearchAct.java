/*
 * Searches notes, and the photos, audio clips, locations, colors, timer entries and text scans
 * attached to them, for a typed pattern, and lists each hit as a tappable row. runSearch reads the
 * search options from shared preferences and walks every note returned by NoteDao. It matches the
 * pattern case-insensitively against title and description fields and calls addResultRow for each
 * hit, while highlightMatches trims and colors the shown text. addResultRow adds one icon view and
 * one text view to two separate column containers, so the two columns stay aligned only while each
 * call adds to both. Tapping a row opens the matching editor or viewer, and onResume reruns the
 * search so the list is rebuilt whenever the screen returns to the front.
 */
package gmin.app.notepad.free;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.notepad.free.cam.ActViewScanTextResult;
import gmin.app.notepad.free.map.MapOsmViewEditLocAct;

import java.util.ArrayList;

import app.backup2.AudioPreviewActivity;
import app.backup2.DatabaseSetup;
import app.backup2.ColorDao;
import app.backup2.ThemeUtils;
import app.backup2.NoteDao;
import app.backup2.LocationDb;
import app.backup2.AudioNoteDao;
import app.backup2.CuPhotoDao;
import app.backup2.PhotoDimensDao;
import app.backup2.PhotoBackup;
import app.backup2.LocationBackup;
import app.backup2.NotepadDbHelper;
import app.backup2.PhotoCategoryDialog;
import app.backup2.ColorRecord;
import app.backup2.MeasRepository;

public class SearchAct extends android.app.Activity {

    /**
     * Decides whether a note header row opens the editor in note or task mode, and which of two
     * icons it shows; runSearch picks TASK when the note's due value is not -1.
     */
    private enum RowKind {NOTE,TASK}
    /**
     * C_NULL marks a note's own header row. Every other value is an item attached to a note, and
     * it picks both the row icon in addResultRow and the activity the row's click opens.
     */
    private enum ResultKind {C_NULL,PHOTO,AUDIO,LOCATION,COLOR,TIMER,TEXT_SCAN,QR_SCAN,RAW_TEXT}

    /**
     * Set from the "scs" intent extra; when true, each runSearch ends by making the options footer
     * visible.
     */
    private boolean startWithOptions = false;
    /**
     * Kept as a field so the anonymous listeners and the dialog callback can pass the activity as
     * a Context without qualifying this.
     */
    private android.app.Activity _act                     = this;
    /**
     * Opened in onCreate and closed in onDestroy; the DAO calls in runSearch and in the photo
     * click path share this one helper.
     */
    NotepadDbHelper dbHelper                              = null;
    /**
     * These LayoutParams objects are shared by every row view built in addResultRow, and onCreate
     * sets margins on several of them before the first search runs.
     */
    android.widget.LinearLayout.LayoutParams  textParams  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    android.widget.LinearLayout.LayoutParams fillParams   = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    android.widget.LinearLayout.LayoutParams wrapFillParams= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    android.widget.LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    android.widget.LinearLayout.LayoutParams zeroParams   = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    android.widget.LinearLayout.LayoutParams rowParams    = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    /**
     * Static, so shared by all instances; addResultRow reassigns all three from the current theme
     * before using them for each row.
     */
    static int groupTextColor,titleTextColor,descTextColor;
    /**
     * Appends one row for a search hit: an icon into ico_rows_ll and a line of text views into
     * text_rows_ll. itemId -1 with C_NULL builds a note header, and an item id with an item kind
     * builds an indented child row. The click action is chosen from noteId, itemId and the kinds
     * captured as finals, so the listener needs no lookup later. For an unmatched combination,
     * such as an item id with C_NULL, it returns before adding anything, which leaves both columns
     * the same length.
     */
    private void addResultRow(final long groupId, final long noteId,final long itemId, final RowKind kind, final ResultKind resultKind
                            ,final SpannableString groupName, final SpannableString name, final SpannableString desc
    )
    {
        LinearLayout ico_rows_ll=(LinearLayout)     findViewById(R.id.ico_rows_ll);
        LinearLayout text_rows_ll=(LinearLayout)    findViewById(R.id.text_rows_ll);

        ImageView iv     = new ImageView(_act);
        int pad_left = 0;
        int pad_v    = 0;
        // Note header rows get no indent, and their icon follows the row kind rather than the
        // result kind.
        if(itemId==-1 && resultKind == ResultKind.C_NULL)
        {
            groupTextColor=ThemeUtils.getAttrColor(_act,R.attr.textColor_r2);
            titleTextColor=ThemeUtils.getAttrColor(_act,R.attr.textColor_r1);
            descTextColor=ThemeUtils.getAttrColor(_act,R.attr.textWhiteColor);

            switch (kind)
            {
                case NOTE: iv.setImageResource(R.drawable.notes_ico); break;
                case TASK: iv.setImageResource(R.drawable.ic_tdl_tasksonly); break;
            }
        }
        else
        {
            // Child rows are indented by five button paddings so they sit under their note's
            // header; with a padding of 8 px the indent would be 40 px.
            pad_left=getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding)*5;
            pad_v=getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding);

            groupTextColor=ThemeUtils.getAttrColor(_act,R.attr.textColor_r2);
            titleTextColor=ThemeUtils.getAttrColor(_act,R.attr.textColor_r1);
            descTextColor=ThemeUtils.getAttrColor(_act,R.attr.textWhiteColor);

            switch (resultKind)
            {
                case PHOTO:         iv.setImageResource(R.drawable.ic_camera); break;
                case AUDIO:         iv.setImageResource(ThemeUtils.getAttrResourceId(_act,R.attr.ic_microphone)); break;
                case LOCATION:      iv.setImageResource(ThemeUtils.getAttrResourceId(_act,R.attr.ic_location_green)); break;
                case COLOR:         iv.setImageResource(ThemeUtils.getAttrResourceId(_act,R.attr.ic_prt_html)); break;
                case TIMER:      iv.setImageResource(ThemeUtils.getAttrResourceId(_act,R.attr.ic_clock2_15m_drawable)); break;

                case TEXT_SCAN:     iv.setImageResource(ThemeUtils.getAttrResourceId(_act,R.attr.ic_ocr_drawable)); break;
                case QR_SCAN:     iv.setImageResource(ThemeUtils.getAttrResourceId(_act,R.attr.ic_qr_code_drawable)); break;
                case RAW_TEXT:     iv.setImageResource(ThemeUtils.getAttrResourceId(_act,R.attr.ic_raw_text_drawable)); break;

                // Returning here, before either column gets a view, keeps icon rows and text rows
                // paired one to one.
                default: return;
            }
        }


        // A right padding of two layout paddings separates the icon from the text column.
        iv.setPadding(pad_left, pad_v, getResources().getDimensionPixelSize(R.dimen.dialog_layout_padding)*2, pad_v);
        // Themes with an index below 4 draw the icon slightly translucent; highlightMatches splits
        // themes at the same index when it picks its highlight color.
        if(ThemeUtils.getThemeIndex(_act)<4) iv.setAlpha(0.9f);

        // The empty, single-line text view styled like the result text sits beside the icon, so
        // the icon row carries the same text style and vertical margins as its text row.
        TextView emptyTV = new TextView(_act);
        ThemeUtils.applyTextStyle(_act, emptyTV, R.style.dialog_menu_item_style);
        emptyTV.setMaxLines(1);
        emptyTV.setText("");

        LinearLayout new_ll = new LinearLayout(_act);
        new_ll.setLayoutParams(rowParams);
        new_ll.addView(emptyTV, spacerParams);
        new_ll.addView(iv, fillParams);
        // Exactly one icon row is added per call, matching the single text row added at the end.
        ico_rows_ll.addView(new_ll);

        // Group name view, which only header rows attach, so a child row starts with its own
        // title.
        TextView tv_n      =new TextView(_act);
        tv_n.setContentDescription("grp_tv");
        ThemeUtils.applyTextStyle(_act, tv_n, R.style.dialog_menu_item_style);
        tv_n.setTextColor(groupTextColor);
        tv_n.setMaxLines(1);
        tv_n.setEllipsize(TextUtils.TruncateAt.END);
        tv_n.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tv_n.setText(groupName);


        TextView tv_nm=new TextView(_act);
        ThemeUtils.applyTextStyle(_act, tv_nm, R.style.dialog_menu_item_style);
        tv_nm.setTextColor(titleTextColor);
        tv_nm.setMaxLines(1);
        tv_nm.setEllipsize(TextUtils.TruncateAt.END);
        tv_nm.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tv_nm.setText(name);


        TextView tv_desc=new TextView(_act);
        ThemeUtils.applyTextStyle(_act, tv_desc, R.style.dialog_menu_item_style);
        tv_desc.setTextColor(descTextColor);
        tv_desc.setMaxLines(1);
        tv_desc.setEllipsize(TextUtils.TruncateAt.END);
        tv_desc.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        tv_desc.setText(desc);


        LinearLayout r_ll=new LinearLayout(_act);
        r_ll.setLayoutParams(rowParams);
        r_ll.setBackgroundResource(R.drawable.td_row_selector);

        // Child rows are given an empty group name, and this view is skipped for them entirely.
        if(itemId==-1)                    r_ll.addView(tv_n   ,textParams);
        r_ll.addView(tv_nm  ,textParams);

        r_ll.addView(tv_desc  ,textParams);

        // The listener picks its action from values captured at build time. Header rows with a
        // note id of zero or more open the note editor, and rows with an item id open that item's
        // viewer.
        r_ll.setClickable(true);
        r_ll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                // A header row with noteId -1 matches neither branch, so tapping it does nothing.
                if(noteId>-1 && itemId==-1)
                {
                    Intent intent = new Intent(_act, EditMeasActivity.class);
                    Integer md=null;
                    switch (kind)
                    {
                        // The header's kind maps to the editor mode; the default branch leaves the
                        // click without effect.
                        case NOTE:      md=EditMeasActivity.NOTE_MODE;
                            break;
                        case TASK:      md=EditMeasActivity.TASK_MODE;
                            break;

                        default:    return;

                    }
                    // The editor receives the mode, note id and group id under these keys.
                    intent.putExtra("md", md);
                    intent.putExtra("id", noteId);
                    intent.putExtra("gid", groupId);
                    _act.startActivity(intent);
                }
                else
                if(itemId>-1)
                {
                    Intent intent;
                    switch (resultKind)
                    {
                        // Photos do not open a viewer directly; a category dialog lets the user
                        // choose between the photo view and the dimensions drawing.
                        case PHOTO:
                            ContentValues cv = new ContentValues();
                            cv.put("pni", noteId);
                            cv.put("rcpi", itemId);
                            // Looked up before the dialog opens and passed to it as its last
                            // argument.
                            final boolean bHas_dimens=PhotoDimensDao.exists(itemId, _act, dbHelper);

                            PhotoCategoryDialog.showPhotoCategoryDialog(_act, new Handler.Callback() {

                                    @Override
                                    public boolean handleMessage(Message arg0)
                                    {
                                    ContentValues cv;
                                    long rcpi=-1;
                                    // The dialog reports the pressed button in arg1 and the photo
                                    // id in a ContentValues in obj; if obj is missing, rcpi stays
                                    // -1.
                                    if(arg0.obj!=null && arg0.obj instanceof ContentValues)
                                    {
                                        cv=(ContentValues)arg0.obj;
                                        rcpi=cv.getAsLong("rcpi");
                                    }

                                    Intent intent;
                                    // Buttons other than photo_btn and dimens_btn start nothing.
                                    switch(arg0.arg1)
                                    {
                                        case R.id.photo_btn:
                                            intent = new Intent(_act, PhotoViewAct.class);
                                            intent.putExtra("id", rcpi);
                                            // With rcpi -1 the viewer still starts, but without
                                            // the folder and title extras.
                                            if (rcpi != -1) {
                                                cv = CuPhotoDao.loadValues(rcpi, _act, dbHelper);
                                                String sPfd = DatabaseSetup.getConfigValue(_act, _act.getString(R.string.app_cfg_param_bcp_path));
                                                // Without a configured base path there is no photo
                                                // folder to give the viewer, so nothing starts and
                                                // the message is reported unhandled.
                                                if(sPfd==null || sPfd.equals("")) return false;
                                                // The folder is the configured base path joined with
                                                // the photo directory name by a single slash.
                                                intent.putExtra("pfd", sPfd + "/" + _act.getString(R.string.photo_dir));
                                                intent.putExtra("cn", cv.getAsString(_act.getString(R.string.tc_cuphoto_title)));
                                            }

                                            _act.startActivityForResult(intent, 21091);
                                            break;

                                        // The dimensions editor gets both the note id captured
                                        // from the row and the photo id returned by the dialog.
                                        case R.id.dimens_btn:
                                            intent = new Intent(_act, DrawerAct.class);
                                            intent.putExtra("pni", noteId);
                                            intent.putExtra("rcpi", rcpi);

                                            _act.startActivityForResult(intent, 21093);

                                            break;

                                        default: break;

                                    }

                                    return false;
                                }
                            }, cv, bHas_dimens);

                            // Returns rather than breaks, because the dialog callback starts the
                            // activity later and nothing remains to do after the switch.
                            return;


                        // Each remaining kind passes the note id as pi and the item id under a
                        // kind-specific key, then starts its activity for a result.
                        case AUDIO:
                            intent = new Intent(_act, AudioPreviewActivity.class);
                            intent.putExtra("pi", noteId);
                            intent.putExtra("ai", itemId);
                            _act.startActivityForResult(intent, getResources().getInteger(R.integer.AUDIO_REQUEST_ACTIVITY_ID));
                            break;

                        case LOCATION:
                            intent = new Intent(_act, MapOsmViewEditLocAct.class);
                            intent.putExtra("pi", noteId);
                            intent.putExtra("li", itemId);
                            intent.putExtra("md", 2);
                            _act.startActivityForResult(intent, getResources().getInteger(R.integer.EDIT_LOCATION_ACT_ID));
                            break;

                        case COLOR:
                            intent = new Intent(_act, ColorViewerAct.class);
                            intent.putExtra("pi", noteId);
                            intent.putExtra("ci", itemId);
                            _act.startActivityForResult(intent, getResources().getInteger(R.integer.EDIT_COLOR_ACT_ID));
                            break;

                        case TIMER:
                            intent = new Intent(_act, RTCdurationActivity.class);
                            intent.putExtra("pi", noteId);
                            intent.putExtra("ti", itemId);
                            _act.startActivityForResult(intent, 11028);
                            break;

                        // Text, QR and raw-text hits open the same viewer with identical extras
                        // and request code; only the icon differs between the three kinds.
                        case TEXT_SCAN:
                            intent = new Intent(_act, ActViewScanTextResult.class);
                            intent.putExtra("pi", noteId);
                            intent.putExtra("tii", itemId);
                            _act.startActivityForResult(intent, 11027);
                            break;

                        case QR_SCAN:
                            intent = new Intent(_act, ActViewScanTextResult.class);
                            intent.putExtra("pi", noteId);
                            intent.putExtra("tii", itemId);
                            _act.startActivityForResult(intent, 11027);
                            break;

                        case RAW_TEXT:
                            intent = new Intent(_act, ActViewScanTextResult.class);
                            intent.putExtra("pi", noteId);
                            intent.putExtra("tii", itemId);
                            _act.startActivityForResult(intent, 11027);
                            break;

                        default: return;

                    }
                }
            }
        });

        // The text row is added last; its index in text_rows_ll equals its icon row's index in
        // ico_rows_ll.
        text_rows_ll.addView(r_ll, rowParams);

    }



    /**
     * Rebuilds the whole result list for the pattern in pattern_etv. The options are read from
     * shared preferences each time, so the checkbox listeners only have to save their value and
     * call this again. For each note it first tests the note's own title and description, then
     * each kind of attached item in a fixed order: photos, audio, locations, colors, timers,
     * texts. A note header row is added at most once per note, either for its own match or just
     * before its first matching item, so every item row appears under its note.
     */
    private void runSearch()
    {
        // Each option defaults to true when it has never been saved.
        SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE );

        boolean bSearch_in_title =settings.getBoolean(getString(R.string.appShPref_searchInTitle), true);
        boolean bSearch_in_descr =settings.getBoolean(getString(R.string.appShPref_searchInDescr), true);
        boolean bHighlightText =settings.getBoolean(getString(R.string.appShPref_highlightText), true);


        // The pattern is trimmed, so spaces at either end never take part in a match.
        String sPattern=((EditText)findViewById(R.id.pattern_etv)).getText().toString().trim();

        // An empty or whitespace-only pattern returns before the columns are cleared, so earlier
        // results stay on screen. A single character is accepted here, unlike under the search
        // icon's two-character check, because onResume and the checkboxes call this directly.
        if(sPattern.length()==0) return;
        // The pattern is lowercased once here and each field is lowercased before indexOf, which
        // makes matching case-insensitive.
        sPattern=sPattern.toLowerCase();


        LinearLayout ico_rows_ll=(LinearLayout)findViewById(R.id.ico_rows_ll);
        LinearLayout text_rows_ll=(LinearLayout)findViewById(R.id.text_rows_ll);

        // Both columns are cleared together, so the rows rebuilt below start paired from index
        // zero.
        ico_rows_ll.removeAllViews();
        text_rows_ll.removeAllViews();

        // Groups are loaded once and used only to look up each note's group name; a null list ends
        // the search with the list already cleared.
        ArrayList<ColorRecord> list_groups_rows=MeasRepository.loadGroups(_act, dbHelper);
        if(list_groups_rows==null) return;


        ArrayList<ColorRecord> list_note_rows;

        // Notes are requested with group id -9999L, and every record returned is searched.
        list_note_rows=NoteDao.getNotesByGroup(-9999L, _act, dbHelper);
        if(list_note_rows==null) return;


        for(ColorRecord rec: list_note_rows)
        {
            long nt_id=rec.getId();
            // The group id feeds both the group name lookup and the gid extra sent when the header
            // row is tapped.
            long grpId=rec.getValues().getAsLong(_act.getString(R.string.tc_note_grpId));

            String sTitle=rec.getValues().getAsString(_act.getString(R.string.tc_note_title));
            String sDescr=rec.getValues().getAsString(_act.getString(R.string.tc_note_desc));

            // A linear scan of the groups; a note whose group id is not among them shows an empty
            // group name.
            String gName="";
            for(ColorRecord rec_gr: list_groups_rows)
            {
                if(rec_gr.getId()==grpId)
                {
                    gName=rec_gr.getValues().getAsString(_act.getString(R.string.tc_notegrp_name));
                    break;
                }
            }

            RowKind kind=RowKind.NOTE;
            // A due value other than -1 (-9999 or a due date) marks the note as a task. That
            // changes its icon and the editor mode opened on click.
            if(rec.getValues().getAsLong(_act.getString(R.string.tc_note_due_ts))!=-1L) kind=RowKind.TASK;

            //determine if we will highlight results
            boolean bHlTi, bHlDe, bFound=false;
            // Highlighting applies only to fields that are actually searched: with title search
            // off, a title is shown uncolored even if it contains the pattern.
            bHlTi = bHlDe = false;
            if(bSearch_in_title)
            {
                bHlTi = bHighlightText;
            }
            if(bSearch_in_descr)
            {
                bHlDe = bHighlightText;
            }

            //search note record
            if( (bSearch_in_title && sTitle.toLowerCase().indexOf(sPattern)>=0) )
            {
                bFound=true;
            }
            if(bSearch_in_descr && sDescr.toLowerCase().indexOf(sPattern)>=0)
            {
                bFound=true;
            }
            // A note's own match adds its header with highlighting. The group name is colored
            // whenever highlighting is on, because it is never searched but can still contain the
            // pattern.
            if(bFound)
            {
                addResultRow(grpId, nt_id, -1, kind, ResultKind.C_NULL, highlightMatches(gName, sPattern, 25, bHighlightText)
                                , highlightMatches(sTitle, sPattern, 30, bHlTi)
                                , highlightMatches(sDescr, sPattern, 40, bHlDe)
                );
            }
            // Each item block below repeats one pattern. It tests the title-like field, then the
            // description-like field. On the first hit for a note that has no header yet, it adds
            // an uncolored header. Then it adds the item row if either field matched.
            ArrayList<ColorRecord> list_cuPhotoDb_rows = CuPhotoDao.loadRows(nt_id, _act, dbHelper);

            // set once the note's own row has been added, so it is added only once
            boolean bRowExist=bFound;
            if (list_cuPhotoDb_rows != null)
            {
                for (ColorRecord rec_photo_db : list_cuPhotoDb_rows)
                {


                    //determine if we will highlight results
                    bHlTi=bHlDe=false;
                    // Reset for each item so a previous item's match does not carry over.
                    bFound=false;
                    if(bSearch_in_title && rec_photo_db.getValues().getAsString(_act.getString(R.string.tc_cuphoto_title)).toLowerCase().indexOf(sPattern)>=0) {
                        bFound=true;
                        // A header added because of an item is built with highlighting off, since
                        // the note's own searched fields did not match.
                        if(!bRowExist) {
                            bRowExist=true;
                            addResultRow(grpId, nt_id, -1, kind, ResultKind.C_NULL, highlightMatches(gName, sPattern, 25, false)
                                                , highlightMatches(sTitle, sPattern, 30, false)
                                                , highlightMatches(sDescr, sPattern, 40, false)
                            );
                        }
                    }

                    if(bSearch_in_title) bHlTi = bHighlightText;
                    // The shown title is built for every item, matching or not, but it is only
                    // used when bFound is true below.
                    SpannableString ss_title=highlightMatches(rec_photo_db.getValues().getAsString(_act.getString(R.string.tc_cuphoto_title)),sPattern,30,bHlTi);

                    if(bSearch_in_descr)  {
                        bHlDe=bHighlightText;
                    }
                    if(bSearch_in_descr && rec_photo_db.getValues().getAsString(_act.getString(R.string.tc_cuphoto_descr)).toLowerCase().indexOf(sPattern)>=0) {
                        bFound=true;
                        if(!bRowExist) {
                            bRowExist=true;
                            addResultRow(grpId, nt_id, -1, kind, ResultKind.C_NULL, highlightMatches(gName, sPattern, 25, false)
                                                 , highlightMatches(sTitle, sPattern, 30, false)
                                                 , highlightMatches(sDescr, sPattern, 40, false)
                            );
                        }
                    }
                    SpannableString ss_descr=highlightMatches(rec_photo_db.getValues().getAsString(_act.getString(R.string.tc_cuphoto_descr)),sPattern,40,bHlDe);


                    // Item rows pass an empty group name, which addResultRow never displays for
                    // child rows.
                    if(bFound) {
                        addResultRow(grpId, nt_id, rec_photo_db.getId(), kind, ResultKind.PHOTO, new SpannableString("")
                                                , ss_title
                                                , ss_descr
                        );
                    }
                }
            }

            // Audio clips of the note, searched by title and description in the same way as
            // photos.
            ArrayList<ColorRecord> list_note2audio = AudioNoteDao.loadRows(nt_id, _act, dbHelper);

            if(list_note2audio!= null)
            {
                for(ColorRecord rec_audio: list_note2audio)
                {
                    //determine if we will highlight results
                    bHlTi=bHlDe=false;
                    bFound=false;
                    if(bSearch_in_title &&
                            rec_audio.getValues().getAsString(_act.getString(R.string.tc_note2audio_title)).toLowerCase().
                                    indexOf(sPattern)>=0) {
                        bFound=true;
                        if(!bRowExist) {
                            bRowExist=true;
                            addResultRow(grpId, nt_id, -1, kind, ResultKind.C_NULL, highlightMatches(gName, sPattern, 25, false)
                                                 , highlightMatches(sTitle, sPattern, 30, false)
                                                 , highlightMatches(sDescr, sPattern, 40, false));
                        }
                    }

                    if(bSearch_in_title)  {
                        bHlTi = bHighlightText;
                    }

                    SpannableString ss_title=highlightMatches(rec_audio.getValues().getAsString(_act.getString(R.string.tc_note2audio_title)), sPattern, 30, bHlTi);

                    if(bSearch_in_descr)  bHlDe=bHighlightText;

                    if(bSearch_in_descr &&
                            rec_audio.getValues().getAsString(_act.getString(R.string.tc_note2audio_descr)).toLowerCase()
                                    .indexOf(sPattern)>=0)
                    {
                        bFound=true;
                        if(!bRowExist) {
                            bRowExist=true;
                            addResultRow(grpId, nt_id, -1, kind, ResultKind.C_NULL, highlightMatches(gName, sPattern, 25, false)
                                                , highlightMatches(sTitle, sPattern, 30, false)
                                                , highlightMatches(sDescr, sPattern, 40, false)
                            );
                        }
                    }
                    SpannableString ss_descr=highlightMatches(rec_audio.getValues().getAsString(_act.getString(R.string.tc_note2audio_descr)), sPattern, 40, bHlDe);

                    if(bFound) {
                        addResultRow(grpId, nt_id, rec_audio.getId(), kind, ResultKind.AUDIO, new SpannableString("")
                                                , ss_title
                                                , ss_descr
                        );
                    }
                }
            }

            // Locations match on their name and description fields.
            ArrayList<ColorRecord> list_note2location = LocationDb.loadRows(nt_id, _act, dbHelper);


            if(list_note2location!= null)
            {
                for(ColorRecord rec_location: list_note2location)
                {
                    //determine if we will highlight results
                    bHlTi=bHlDe=false;
                    bFound=false;
                    if(bSearch_in_title && rec_location.getValues().getAsString(_act.getString(R.string.tc_poi_name)).toLowerCase().indexOf(sPattern)>=0) {
                        bFound=true;
                        if(!bRowExist) {
                            bRowExist=true;
                            addResultRow(grpId, nt_id, -1, kind, ResultKind.C_NULL, highlightMatches(gName, sPattern, 25, false)
                                                 , highlightMatches(sTitle, sPattern, 30, false)
                                                 , highlightMatches(sDescr, sPattern, 40, false)
                            );
                        }
                    }

                    if(bSearch_in_title)  {
                        bHlTi = bHighlightText;
                    }
                    SpannableString ss_title=highlightMatches(rec_location.getValues().getAsString(_act.getString(R.string.tc_poi_name)), sPattern, 30, bHlTi);

                    if(bSearch_in_descr)  bHlDe = bHighlightText;
                    if(bSearch_in_descr && rec_location.getValues().getAsString(_act.getString(R.string.tc_poi_desc)).toLowerCase().indexOf(sPattern)>=0)
                    {
                        bFound=true;
                        if(!bRowExist) {
                            bRowExist=true;
                            addResultRow(grpId, nt_id, -1, kind, ResultKind.C_NULL, highlightMatches(gName, sPattern, 25, false)
                                                , highlightMatches(sTitle, sPattern, 30, false)
                                                , highlightMatches(sDescr, sPattern, 40, false)
                            );
                        }
                    }
                    SpannableString ss_descr=highlightMatches(rec_location.getValues().getAsString(_act.getString(R.string.tc_poi_desc)), sPattern, 40, bHlDe);

                    if(bFound) {
                        addResultRow(grpId, nt_id, rec_location.getId(), kind, ResultKind.LOCATION, new SpannableString("")
                                                , ss_title
                                                , ss_descr
                        );
                    }
                }
            }

            // Colors match on their name and description fields.
            ArrayList<ColorRecord> list_note2colors = ColorDao.getColorsForNote(nt_id, _act, dbHelper);


            if(list_note2colors!= null)
            {
                for(ColorRecord rec_colors: list_note2colors)
                {
                    //determine if we will highlight results
                    bHlTi=bHlDe=false;
                    bFound=false;
                    if(bSearch_in_title && rec_colors.getValues().getAsString(_act.getString(R.string.tc_color_name)).toLowerCase().indexOf(sPattern)>=0) {
                        bFound=true;
                        if(!bRowExist) {
                            bRowExist=true;
                            addResultRow(grpId, nt_id, -1, kind, ResultKind.C_NULL, highlightMatches(gName, sPattern, 25, false)
                                                 , highlightMatches(sTitle, sPattern, 30, false)
                                                 , highlightMatches(sDescr, sPattern, 40, false)
                            );
                        }
                    }

                    if(bSearch_in_title) {
                        bHlTi = bHighlightText;
                    }
                    SpannableString ss_title=highlightMatches(rec_colors.getValues().getAsString(_act.getString(R.string.tc_color_name)), sPattern, 30, bHlTi);

                    if(bSearch_in_descr) {
                        bHlDe = bHighlightText;
                    }
                    if(bSearch_in_descr && rec_colors.getValues().getAsString(_act.getString(R.string.tc_color_desc)).toLowerCase().indexOf(sPattern)>=0)
                    {
                        bFound=true;
                        if(!bRowExist) {
                            bRowExist=true;
                            addResultRow(grpId, nt_id, -1, kind, ResultKind.C_NULL, highlightMatches(gName, sPattern, 25, false)
                                                , highlightMatches(sTitle, sPattern, 30, false)
                                                , highlightMatches(sDescr, sPattern, 40, false)
                            );
                        }
                    }
                    SpannableString ss_descr=highlightMatches(rec_colors.getValues().getAsString(_act.getString(R.string.tc_color_desc)), sPattern, 40, bHlDe);

                    if(bFound) {
                        addResultRow(grpId, nt_id, rec_colors.getId(), kind, ResultKind.COLOR,
                                new SpannableString("")
                                ,ss_title
                                , ss_descr

                        );
                    }
                }
            }

            // Timer entries come from LocationBackup.loadRows, match on their name and description
            // fields, and show the clock icon.
            ArrayList<ColorRecord> list_note2rtc = LocationBackup.loadRows(nt_id,_act, dbHelper);


            if(list_note2rtc!= null)
            {
                for(ColorRecord rec_rtc: list_note2rtc)
                {
                    //determine if we will highlight results
                    bHlTi=bHlDe=false;
                    bFound=false;
                    if(bSearch_in_title && rec_rtc.getValues().getAsString(_act.getString(R.string.tc_rtc_name)).toLowerCase().indexOf(sPattern)>=0) {
                        bFound=true;
                        if(!bRowExist) {
                            bRowExist=true;
                            addResultRow(grpId, nt_id, -1, kind, ResultKind.C_NULL, highlightMatches(gName, sPattern, 25, false)
                                                 , highlightMatches(sTitle, sPattern, 30, false)
                                                 , highlightMatches(sDescr, sPattern, 40, false)
                            );
                        }
                    }

                    if(bSearch_in_title) {
                        bHlTi = bHighlightText;
                    }
                    SpannableString ss_title=highlightMatches(rec_rtc.getValues().getAsString(_act.getString(R.string.tc_rtc_name)), sPattern, 30, bHlTi);

                    if(bSearch_in_descr) bHlDe = bHighlightText;
                    if(bSearch_in_descr && rec_rtc.getValues().getAsString(_act.getString(R.string.tc_rtc_desc)).toLowerCase().indexOf(sPattern)>=0)
                    {
                        bFound=true;
                        if(!bRowExist) {
                            bRowExist=true;
                            addResultRow(grpId, nt_id, -1, kind, ResultKind.C_NULL, highlightMatches(gName, sPattern, 25, false)
                                                 , highlightMatches(sTitle, sPattern, 30, false)
                                                 , highlightMatches(sDescr, sPattern, 40, false)
                            );
                        }
                    }
                    SpannableString ss_descr=highlightMatches(rec_rtc.getValues().getAsString(_act.getString(R.string.tc_rtc_desc)), sPattern, 40, bHlDe);

                    if(bFound) {
                        addResultRow(grpId, nt_id, rec_rtc.getId(), kind, ResultKind.TIMER, new SpannableString("")
                                                , ss_title
                                                , ss_descr
                        );
                    }
                }
            }
            // Text results come from PhotoBackup.loadRows and match on name and content.
            ArrayList<ColorRecord> list_note2text = PhotoBackup.loadRows(nt_id, _act, dbHelper);

            if(list_note2text!= null)
            {
                for(ColorRecord rec_text: list_note2text)
                {
                    // Records lacking a name or content are skipped entirely, because both strings
                    // are lowercased and searched below.
                    if(rec_text.getValues().getAsString(_act.getString(R.string.tc_text_name))==null ||
                            rec_text.getValues().getAsString(_act.getString(R.string.tc_text_content))==null)
                            continue;

                    //determine if we will highlight results
                    bHlTi=bHlDe=false;
                    bFound=false;
                    if(bSearch_in_title && rec_text.getValues().getAsString(_act.getString(R.string.tc_text_name)).toLowerCase().indexOf(sPattern)>=0)
                    {
                        bFound=true;
                        if(!bRowExist) {
                            bRowExist=true;
                            addResultRow(grpId, nt_id, -1, kind, ResultKind.C_NULL, highlightMatches(gName, sPattern, 25, false)
                                                 , highlightMatches(sTitle, sPattern, 30, false)
                                                 , highlightMatches(sDescr, sPattern, 40, false)
                            );
                        }
                    }

                    if(bSearch_in_title) {
                        bHlTi = bHighlightText;
                    }
                    SpannableString ss_title=highlightMatches(rec_text.getValues().getAsString(_act.getString(R.string.tc_text_name)), sPattern, 30, bHlTi);

                    if(bSearch_in_descr) bHlDe = bHighlightText;
                    if(bSearch_in_descr && rec_text.getValues().getAsString(_act.getString(R.string.tc_text_content)).toLowerCase().indexOf(sPattern)>=0)
                    {
                        bFound=true;
                        if(!bRowExist) {
                            bRowExist=true;
                            addResultRow(grpId, nt_id, -1, kind, ResultKind.C_NULL, highlightMatches(gName, sPattern, 25, false)
                                                 , highlightMatches(sTitle, sPattern, 30, false)
                                                 , highlightMatches(sDescr, sPattern, 40, false)
                            );
                        }
                    }
                    SpannableString ss_descr=highlightMatches(rec_text.getValues().getAsString(_act.getString(R.string.tc_text_content)), sPattern, 40, bHlDe);

                    // text source type: 0 = OCR scan, 1 and 2 = QR scan, 3 = raw text
                    ResultKind rk=ResultKind.TEXT_SCAN;
                    // A source type outside 0 to 3 keeps the default TEXT_SCAN kind.
                    if(rec_text.getValues().getAsInteger(getString(R.string.tc_text_src_type))==0)
                        rk=ResultKind.TEXT_SCAN;
                    else if(1==rec_text.getValues().getAsInteger(getString(R.string.tc_text_src_type))
                            ||2==rec_text.getValues().getAsInteger(getString(R.string.tc_text_src_type)))
                        rk=ResultKind.QR_SCAN;
                    else if(3==rec_text.getValues().getAsInteger(getString(R.string.tc_text_src_type)))
                        rk=ResultKind.RAW_TEXT;

                    // rk only chooses the icon, since all three text kinds open the same viewer.
                    if(bFound) {
                        addResultRow(grpId, nt_id, rec_text.getId(), kind, rk,
                                 new SpannableString("")
                                ,ss_title
                                , ss_descr

                        );
                    }
                }
            }

        }


        // Runs after every completed search, so a hidden footer reappears each time while
        // startWithOptions is set.
        if(startWithOptions)
        {
            findViewById(R.id.footer_opts_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns a field into a one-line snippet around its first match and can color every match. The
     * window is placed so the first match starts about len_limit/2 characters in, and the text is
     * capped at len_limit plus the pattern length. Example with len_limit 30, a three-letter
     * pattern and a 100-character source matching at 50: 50 exceeds 15, so the text becomes "..."
     * plus the source from index 35, 68 characters in all. That exceeds 33, so it is cut to 33
     * characters plus "...", with the match at index 18.
     */
    private SpannableString highlightMatches(String source, String pattern_lc, int len_limit, boolean bHighlight)
    {
        // Newlines become spaces so the single-line text views show the snippet as one line.
        source=source.replace("\n"," ");
        // -1 when the pattern is absent, which skips the leading cut so the text is shown from its
        // start.
        int start=source.toLowerCase().indexOf(pattern_lc);
        if(start>len_limit/2) source="..."+source.substring(start-len_limit/2);
        // A source that fits within len_limit plus the pattern length is left whole; for example,
        // 20 characters with a limit of 30 is never cut.
        if(source.length()>len_limit+pattern_lc.length())
        {
            source=source.substring(0, len_limit+pattern_lc.length())+"...";
        }


        SpannableString ss=new SpannableString(source);
        // Snippets are still trimmed when highlighting is off, so the row text is the same either
        // way apart from color.
        if(!bHighlight) return ss;
        // Single-character patterns are never colored, even though runSearch can match them.
        if(pattern_lc.trim().length()<2) return ss;

        // Themes with index 4 or above color matches with the red text color, and the others with
        // the green one.
        int highlightColor=ThemeUtils.getAttrColor(_act,R.attr.textGreenColor);
        if(ThemeUtils.getThemeIndex(_act)>=4)
            highlightColor=ThemeUtils.getAttrColor(_act,R.attr.textRedColor);
        start=0;
        while(start<source.length())
        {
            // Searches the trimmed snippet, including any added "...", so only matches that
            // survived the cut are colored.
            int pos=source.toLowerCase().indexOf(pattern_lc.toLowerCase(), start);
            if(pos>=0)
            {
                // Advancing by one rather than by the pattern length colors overlapping matches
                // too; for example, "aa" in "aaa" is found at 0 and at 1.
                start=pos+1;
                // Each match gets a fixed background span and a foreground span in the theme
                // color; the exclusive flags keep text inserted at either edge outside the span.
                ss.setSpan(new BackgroundColorSpan(0x33BBBBBB), pos, pos+pattern_lc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new ForegroundColorSpan(highlightColor), pos, pos+pattern_lc.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            }
            else
                start=ss.length();
        }

        return ss;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Called before any attribute color is read or the layout is inflated.
        ThemeUtils.applyTheme(_act);
        // These startup colors are assigned in a different order from those in addResultRow, which
        // assigns all three again before drawing each row.
        groupTextColor=ThemeUtils.getAttrColor(_act,R.attr.textColor_r2);
        titleTextColor=ThemeUtils.getAttrColor(_act,R.attr.textWhiteColor);
        descTextColor=ThemeUtils.getAttrColor(_act,R.attr.textColor_r1);

        // Android requires window features to be requested before setContentView; requesting one
        // afterwards throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_act);


        // The "scs" extra equal to 1 makes onCreate run a search and keeps the options footer shown
        // after each search.
        if(getIntent()!=null && getIntent().getIntExtra("scs", 0)==1 ) startWithOptions=true;



        // Built from the application context rather than from the activity.
        dbHelper = new NotepadDbHelper(getApplicationContext());



        // Margins are set once here, on the shared LayoutParams, and the rows built later in
        // runSearch pick them up.
        fillParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

        wrapFillParams.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_btn_padding));

        // Text views get a right margin three times the horizontal margin, which spaces the group,
        // title and description apart.
        textParams.setMargins(_act.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH)
                ,_act.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV)
                ,_act.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginH)*3
                ,_act.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV)
        );

        textParams.gravity = Gravity.CENTER_VERTICAL;

        spacerParams.setMargins(0, _act.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV),
                0, _act.getResources().getDimensionPixelSize(R.dimen.formInputEntries_marginV));
        zeroParams.setMargins(0, 0, 0, 0);


        ImageView ico_search=(ImageView)findViewById(R.id.ico_search);

        // The search icon is the manual entry point: it enforces a two-character minimum and hides
        // the keyboard before searching.
        ico_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Patterns shorter than two characters after trimming are ignored here; for
                // example, " a " does nothing.
                if(((EditText)findViewById(R.id.pattern_etv)).getText().toString().trim().length()<2) return;

                ThemeUtils.hideKeyboard(_act, (EditText)findViewById(R.id.pattern_etv));

                runSearch();

            }
        });

        // The options footer starts hidden; the menu button toggles it, and Back hides it before
        // closing the screen.
        findViewById(R.id.footer_opts_layout).setVisibility(View.GONE);
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0)
            {
                if(findViewById(R.id.footer_opts_layout).getVisibility()==View.VISIBLE)
                    findViewById(R.id.footer_opts_layout).setVisibility(View.GONE);
                else
                    findViewById(R.id.footer_opts_layout).setVisibility(View.VISIBLE);

            }
        });


        // Checkbox states are set from preferences before their listeners are attached, so setting
        // them here neither rewrites the preferences nor starts a search.
        SharedPreferences settings = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE );

        ((CheckBox)findViewById(R.id.opt_title_cb)).setChecked(
                settings.getBoolean(getString(R.string.appShPref_searchInTitle), true)
        );

        ((CheckBox)findViewById(R.id.opt_descr_cb)).setChecked(
                settings.getBoolean(getString(R.string.appShPref_searchInDescr), true)
        );


        ((CheckBox)findViewById(R.id.opt_highlight_cb)).setChecked(
                settings.getBoolean(getString(R.string.appShPref_highlightText), true)
        );


        ((CheckBox)findViewById(R.id.opt_title_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean bChecked)
            {
                // Each option listener saves its value and then reruns the search, which reads the
                // options back from the same preferences file.
                SharedPreferences.Editor settingsEditor = getSharedPreferences(getApplicationContext().getPackageName()
                                                                              , MODE_PRIVATE).edit();

                settingsEditor.putBoolean(getString( R.string.appShPref_searchInTitle), bChecked);

                // commit writes synchronously, so the value is stored before runSearch reads it.
                settingsEditor.commit();

                runSearch();

            }
        });

        ((CheckBox)findViewById(R.id.opt_descr_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean bChecked)
            {
                SharedPreferences.Editor settingsEditor = getSharedPreferences(getApplicationContext().getPackageName()
                                                                              , MODE_PRIVATE).edit();

                settingsEditor.putBoolean(getString( R.string.appShPref_searchInDescr), bChecked);

                settingsEditor.commit();

                runSearch();
            }
        });

        ((CheckBox)findViewById(R.id.opt_highlight_cb)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean bChecked)
            {
                SharedPreferences.Editor settingsEditor = getSharedPreferences(getApplicationContext().getPackageName()
                                                                              , MODE_PRIVATE).edit();

                settingsEditor.putBoolean(getString( R.string.appShPref_highlightText), bChecked);

                settingsEditor.commit();

                runSearch();
            }
        });

        // This search runs once, before the first onResume, which then searches again with the
        // same pattern; later starts keep the user's pattern.
        if(startWithOptions)
        {
            ((EditText)findViewById(R.id.pattern_etv)).setText("est");
            // performClick goes through the icon listener, so the two-character check and keyboard
            // hiding apply just as they do for a user tap.
            findViewById(R.id.ico_search).performClick();
        }
   }


    /**
     * Releases the helper opened in onCreate before the superclass tears down the activity.
     */
    @Override
    protected void onDestroy()
    {
        if(dbHelper!=null)
        {
            dbHelper.close();
        }

        super.onDestroy();
    }


    /**
     * Back first closes a visible options footer and finishes the activity only when the footer is
     * already hidden. Other keys are not acted on, and every key, Back included, returns false.
     */
    @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
      boolean finishOnBack=true;

      if (keyCode == KeyEvent.KEYCODE_BACK)
      {
          //Click Back button
          if(findViewById(R.id.footer_opts_layout).getVisibility() != View.VISIBLE)
          {
              finishOnBack = true;

          }
          else
          {
              finishOnBack = false;
              findViewById(R.id.footer_opts_layout).setVisibility(View.GONE);
          }

          if(finishOnBack)
          {
              finish();
          }


      }

      return false;
  }

    /**
     * Searches again on every resume, so returning from a viewer or editor started from a row
     * rebuilds the list from the database. With an empty pattern it returns without touching the
     * list.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        runSearch();

    }


    /**
     * Only calls the superclass.
     */
    @Override
    protected void onStart()
    {

        super.onStart();
    }

}
