/*
 * Shows a stored photo and lets the user draw, drag, label and delete dimension lines over it,
 * then writes those lines back to the database. onCreate looks up the photo record by the id in
 * the intent, finds its file in the storage folder, decodes it and stacks an ImageView and a
 * DrawView in the layout. It then fills the static line list from the saved rows. DrawView sends
 * touch down, move and up to startStroke, moveHandle and finishStroke, which share selectedIndex,
 * pendingLine and the drawing flag with onDraw. Label edits and deletions come back through
 * Handler callbacks that change the list and request a redraw, and the save button replaces every
 * stored row for the photo with the list.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import androidx.documentfile.provider.DocumentFile;

import app.backup2.ColorRecord;
import app.backup2.ConfirmDeleteDialog;
import app.backup2.CuPhotoDao;
import app.backup2.NotepadDbHelper;
import app.backup2.PhotoDimensDao;
import app.backup2.ThemeUtils;

import dialogs.LabelDialog;

import app.storage.AudioFileStore;

public class DrawerAct extends Activity {
    
    NotepadDbHelper dbHelper;
    DrawView drawView;
    
    private Paint strokePaint,	guidePaint, activeGuidePaint, linePaint, highlightPaint, textPaint, labelBackgroundPaint;
    
    private Bitmap overlayBitmap;
    private Canvas overlayCanvas;
    
    private Path strokePath;
    private Paint bitmapPaint;
    
    /**
     * Index into lines of the line whose endpoint is being dragged, or -1. startStroke sets it and
     * finishStroke clears it.
     */
    private static int selectedIndex = -1;
    /**
     * Crosshair position used by onDraw, copied from DrawView's lastX/lastY once those have been
     * set by a touch.
     */
    private static float lastTouchX = -1, lastTouchY = -1;
    
    
    /**
     * Read from the "rcpi" extra only when it is present. Because the field is static, it keeps
     * the value from an earlier launch if a later intent lacks the extra; -1 means no id was ever
     * supplied.
     */
    private static long photoId = -1;
    private DocumentFile photoFile;
    
    Activity activity = this;
    
    
    /**
     * Static, so onCreate clears it before loading the rows of the current photo.
     */
    static ArrayList<DimensionLine> lines = new ArrayList<DimensionLine>();
    /**
     * The line being drawn by the current gesture. -1 coordinates mean "no line", and the line is
     * drawn or kept only when all four are non-negative.
     */
    static  DimensionLine pendingLine;
    Handler handler = new Handler();
    
    /**
     * True from touch down until touch up; onDraw shows the crosshair guides only while it is set.
     */
    private boolean drawing = false;

    @Override
    protected void onDestroy(){
    	// Releases the database helper that onCreate opened.
    	if(dbHelper != null) dbHelper.close();
    	super.onDestroy();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		
		dbHelper = new NotepadDbHelper(activity);
		
        if (getIntent().hasExtra("rcpi")) {
            photoId =  getIntent().getLongExtra("rcpi", -1);
        }
		
		
		// Without a photo id there is nothing to edit, so the caller gets RESULT_CANCELED.
		if(photoId == -1) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		// If the record is missing or empty, the file lookup is skipped and photoFile stays null.
		// Decoding then throws inside the try below, and the activity ends cancelled.
		ContentValues photo_cv = CuPhotoDao.loadValues(photoId, activity, dbHelper);
		if(photo_cv != null && photo_cv.size() > 0){
			
			AudioFileStore fileStore = new AudioFileStore();
		    if(!fileStore.isFolderAvailable(activity)) {
				finish();
				return;
		    }
		    
		    // The photo's folder is named by the record's cuId as text, and the file inside it by
		    // the stored file name.
		    String folderName = photo_cv.getAsLong(activity.getString(R.string.tc_cuphoto_cuId))+"";
		    String fileName = photo_cv.getAsString(activity.getString(R.string.tc_cuphoto_fname));
		    
      	    Uri uri_folder = fileStore.getFolderUri(getApplicationContext());
      	    DocumentFile document_folder = DocumentFile.fromTreeUri(getApplicationContext(), uri_folder);
      	    if(document_folder != null && document_folder.exists()){
            	//folder exists and no problem
      	    } else {
				finish();
				return;
      	    }  	    
      	    // Each failed lookup ends the activity without calling setResult, so the caller sees
      	    // Android's default RESULT_CANCELED.
      	    DocumentFile photoFolder = document_folder.findFile(folderName);
      	    if(photoFolder == null) {
				finish();
				return;
      	    }      	    
	  	    photoFile = photoFolder.findFile(fileName);
      	    if(photoFile == null) {
				finish();
				return;
      	    }  	     

		}
		setContentView(R.layout.activity_drawer);
		// Clears the static list so lines from a photo edited earlier do not carry over.
		lines.clear();
		// A sentinel with every coordinate at -1, so no pending line is drawn until a touch sets
		// its start.
		pendingLine = new DimensionLine("", "", -1, -1, -1, -1);
	    
	    // Paint for the freehand strokePath that onDraw draws over the overlay bitmap.
	    strokePaint = new Paint();
	    strokePaint.setAntiAlias(true);
	    strokePaint.setDither(true);
	    strokePaint.setColor(0xFF000000);
	    strokePaint.setStyle(Paint.Style.STROKE);
	    strokePaint.setStrokeJoin(Paint.Join.ROUND);
	    strokePaint.setStrokeCap(Paint.Cap.ROUND);
	    strokePaint.setStrokeWidth(20);
	    

	    // Thin crosshair paint while a new line is drawn; activeGuidePaint replaces it while an
	    // existing endpoint is dragged.
	    guidePaint = new Paint();
	    guidePaint.setAntiAlias(true);
	    guidePaint.setDither(true);
	    guidePaint.setColor(0xFFAA0000);
	    guidePaint.setStyle(Paint.Style.STROKE);
	    guidePaint.setStrokeJoin(Paint.Join.ROUND);
	    guidePaint.setStrokeCap(Paint.Cap.ROUND);
	    guidePaint.setStrokeWidth(2);

	    activeGuidePaint = new Paint();
	    activeGuidePaint.setAntiAlias(true);
	    activeGuidePaint.setDither(true);
	    activeGuidePaint.setColor(0xff00aa00);
	    activeGuidePaint.setStyle(Paint.Style.FILL);
	    activeGuidePaint.setStrokeJoin(Paint.Join.ROUND);
	    activeGuidePaint.setStrokeCap(Paint.Cap.ROUND);
	    activeGuidePaint.setStrokeWidth(2);

	    
	    
	    // drawDimension overwrites the colour and width for each PenStyle, so these two values are
	    // only defaults.
	    linePaint = new Paint();
	    linePaint.setAntiAlias(true);
	    linePaint.setDither(true);
	    linePaint.setColor(0xFF000000);
	    linePaint.setStyle(Paint.Style.STROKE);
	    linePaint.setStrokeJoin(Paint.Join.ROUND);
	    linePaint.setStrokeCap(Paint.Cap.ROUND);
	    linePaint.setPathEffect(new CornerPathEffect(3)); 
	    linePaint.setStrokeWidth(2);
	    

	    highlightPaint = new Paint();
	    highlightPaint.setAntiAlias(true);
	    highlightPaint.setDither(true);
	    highlightPaint.setColor(0xFF00CC00);
	    highlightPaint.setStyle(Paint.Style.STROKE);
	    highlightPaint.setStrokeJoin(Paint.Join.ROUND);
	    highlightPaint.setStrokeCap(Paint.Cap.ROUND);
	    linePaint.setPathEffect(new CornerPathEffect(3)); 
	    highlightPaint.setStrokeWidth(4);

	    textPaint = new Paint();
	    textPaint.setAntiAlias(true);
	    textPaint.setDither(true);
	    textPaint.setColor(0xFFFFCCFF);
	    textPaint.setStyle(Paint.Style.STROKE);
	    textPaint.setStrokeJoin(Paint.Join.ROUND);
	    textPaint.setStrokeCap(Paint.Cap.ROUND);
	    textPaint.setStrokeWidth(5);
	    // The second setStyle overrides the STROKE set above, so label text is filled.
	    textPaint.setStyle(Paint.Style.FILL);
	    textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.app_default_textSize));

	    // Translucent box behind each label: alpha 100 out of 255.
	    labelBackgroundPaint = new Paint();
	    labelBackgroundPaint.setAntiAlias(true);
	    labelBackgroundPaint.setDither(true);
	    labelBackgroundPaint.setColor(0xFF000000);
	    labelBackgroundPaint.setStrokeJoin(Paint.Join.ROUND);
	    labelBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
	    labelBackgroundPaint.setStrokeWidth(16);
	    labelBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	    labelBackgroundPaint.setAlpha(100);
	        
		Bitmap mutableBitmap = null;
		try{
			// A null bitmap from decodeStream makes getWidth throw, which the catch handles by
			// cancelling.
			mutableBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(photoFile.getUri()));	
		
			// Orientation follows the photo's aspect ratio. For example, 4000x3000 locks to
			// landscape, while a square or taller image locks to portrait.
			if(mutableBitmap.getWidth() > mutableBitmap.getHeight()) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			
		} catch (Exception  e) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
			
		

	    
	    // The ImageView is added before the DrawView, so the drawing layer sits above the photo in
	    // the RelativeLayout.
	    ImageView photo_view = new ImageView(activity);
	    photo_view.setImageBitmap(mutableBitmap);
		((RelativeLayout) findViewById(R.id.drawer_rl)).addView(photo_view);
		
		
	    drawView = new DrawView(this);
		((RelativeLayout) findViewById(R.id.drawer_rl)).addView(drawView);
		
		
		// Each stored row becomes a DimensionLine; its integer coordinates widen to float.
		ArrayList<ColorRecord> dimentions = PhotoDimensDao.loadRows(photoId, activity, dbHelper);
		for(ColorRecord dimention: dimentions) {
			lines.add(new DimensionLine(dimention.getValues().getAsString(getString(R.string.tc_pd_dimention_text)), 
										dimention.getValues().getAsString(getString(R.string.tc_pd_units_text)), 
										dimention.getValues().getAsInteger(getString(R.string.tc_pd_start_x)),
										dimention.getValues().getAsInteger(getString(R.string.tc_pd_start_y)),
										dimention.getValues().getAsInteger(getString(R.string.tc_pd_end_x)),
										dimention.getValues().getAsInteger(getString(R.string.tc_pd_end_y))));
		}
		    
		findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}});
		findViewById(R.id.save_btn).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v) {
				saveLines();
			}});
	    
	}
	
	
	
	
	/**
	 * Deletes every stored row for the photo before inserting one row per line in the list, so
	 * lines removed in the editor disappear from storage. An empty list leaves the photo with no
	 * rows. The single ContentValues is cleared and refilled for each line.
	 */
	private void saveLines(){	
		PhotoDimensDao.deleteById(photoId, activity, dbHelper);
		ContentValues cv = new ContentValues();
		for(DimensionLine row: lines){
			cv.clear();
			cv.put(getString(R.string.tc_pd_photo_id), photoId);
			cv.put(getString(R.string.tc_pd_dimention_text), row.dimension);
			cv.put(getString(R.string.tc_pd_units_text), row.units);
			cv.put(getString(R.string.tc_pd_start_x), row.startX);
			cv.put(getString(R.string.tc_pd_start_y), row.startY);
			cv.put(getString(R.string.tc_pd_end_x), row.endX);
			cv.put(getString(R.string.tc_pd_end_y), row.endY);
			PhotoDimensDao.insertRow(cv, activity, dbHelper);
		}
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * This class holds the dimension data.
	 *
	 */
    class DimensionLine{
    	/**
    	 * Coordinates are in DrawView pixels; -1 is used as "unset" for the pending line.
    	 */
    	public DimensionLine(String dimension, String units, float startX, float startY, float endX, float endY){
    		this.dimension = dimension;
    		this.units = units;
    		this.startX = startX;
    		this.startY = startY;
    		this.endX = endX;
    		this.endY = endY;
    	}
    	String dimension, units; 
    	float startX, startY; 
    	float endX, endY;
    	// 0 = not dragged, 1 = start point dragged, 3 = end point dragged
    	public int dragMode;
    }
    
    /**
     * Each style is drawn in order over the same geometry, wide first and narrow on top, which
     * outlines the line. selectedStyles are used while the line's dragMode is non-zero.
     */
    PenStyle[] lineStyles = {new PenStyle(0xFFFFAAFF, 6), new PenStyle(0xff000000, 2)};
    
    PenStyle[] selectedStyles = {new PenStyle(0xFFAAF0FF, 6), new PenStyle(0xff000000, 2)};
    
	/**
	 * A colour and stroke-width pair applied to linePaint for one drawing pass.
	 */
	class PenStyle{
		public PenStyle(int color, int width){
			this.color = color;
			this.width = width;
		}
		int color;
		int width;
	}
    
	
    public class DrawView extends View {
		
		/**
		 * Set on touch down. On move they change only after a jump of 20 px or more on either
		 * axis, so the crosshair follows in steps. For example, from x=100 a move to 115 keeps
		 * 100, and a move to 121 updates it.
		 */
		private float lastX = -1, lastY = -1; 

        public DrawView(Context c) {
            super(c);
                        
            Display display = getWindowManager().getDefaultDisplay();
            
            // A bitmap the size of the display, drawn under everything in onDraw. overlayCanvas is
            // read there only for its width and height, which bound the guide lines.
            overlayBitmap = Bitmap.createBitmap(display.getWidth(), display.getHeight(), Bitmap.Config.ARGB_4444);
            overlayCanvas = new Canvas(overlayBitmap);
            
            strokePath = new Path();
            bitmapPaint = new Paint(Paint.DITHER_FLAG);
        }
        
        /**
         * Draws one line with its label and end marks. alpha is the line's angle in degrees from
         * angle(). The label is centred on the midpoint and rotated to alpha. Each end gets two 10
         * px ticks, one rotated by alpha and one by alpha-90, which form an arrow-like mark.
         */
        private void drawDimension(Canvas canvas, DimensionLine dimensionLine, double alpha){
        	
        	PenStyle[] styles = (dimensionLine.dragMode == 0) ? lineStyles : selectedStyles;
        	
        	for(int i=0; i<styles.length; i++){
	        	linePaint.setColor(styles[i].color);
	        	linePaint.setStrokeWidth(styles[i].width);
	        	canvas.drawLine(dimensionLine.startX, dimensionLine.startY, dimensionLine.endX, dimensionLine.endY, linePaint);        		
        	}
        	
        	// Truncates alpha before subtracting; for example, alpha 30.7 gives beta -60.
        	double beta = (int)alpha - 90;
	        String displayLabel = dimensionLine.dimension + " " + dimensionLine.units;
        	Rect textBounds = new Rect();
        	textPaint.getTextBounds(displayLabel, 0, displayLabel.length(), textBounds);
        	
        	canvas.save();
        	canvas.rotate((int)alpha, Math.abs(dimensionLine.startX + dimensionLine.endX)/2, Math.abs(dimensionLine.startY + dimensionLine.endY)/2);
        		// With text 60x18 and the midpoint at (200,100), the box spans x 165..235 and y
        		// 82..91. The text then starts at x 170 with its baseline at y 94, which is 18/3
        		// px above the midpoint.
        		canvas.drawRect(Math.abs(dimensionLine.startX + dimensionLine.endX)/2 - (textBounds.width() / 2) - 5, 
        						Math.abs(dimensionLine.startY + dimensionLine.endY)/2 - textBounds.height(),
        						Math.abs(dimensionLine.startX + dimensionLine.endX)/2 + (textBounds.width() / 2) + 5,
        						Math.abs(dimensionLine.startY + dimensionLine.endY)/2 - textBounds.height() / 2,
        						labelBackgroundPaint);
        		canvas.drawText(displayLabel, Math.abs(dimensionLine.startX + dimensionLine.endX)/2 - (textBounds.width() / 2), Math.abs(dimensionLine.startY + dimensionLine.endY)/2 - (textBounds.height() / 3), textPaint);
        	canvas.restore(); 
        	
        	canvas.save();
	        	// Ticks at the start run toward (+10,+10) before rotation; the end ticks below run
	        	// toward (-10,-10), so both ends point inward.
	        	canvas.rotate((int)beta, dimensionLine.startX, dimensionLine.startY);
	        	for(int i=0; i<styles.length; i++){
		        	linePaint.setColor(styles[i].color);
		        	linePaint.setStrokeWidth(styles[i].width);
		        	canvas.drawLine(dimensionLine.startX, dimensionLine.startY, dimensionLine.startX + 10, dimensionLine.startY + 10, linePaint);        		
	        	}
        	canvas.restore();
        	canvas.save();
		        canvas.rotate((int)alpha, dimensionLine.startX, dimensionLine.startY);
		        for(int i=0; i<styles.length; i++){
		        	linePaint.setColor(styles[i].color);
		        	linePaint.setStrokeWidth(styles[i].width);
		        	canvas.drawLine(dimensionLine.startX, dimensionLine.startY, dimensionLine.startX + 10, dimensionLine.startY + 10, linePaint);        		
	        	}
	        canvas.restore();
	        
        	canvas.save();
	        	canvas.rotate((int)beta, dimensionLine.endX, dimensionLine.endY);
	        	for(int i=0; i<styles.length; i++){
		        	linePaint.setColor(styles[i].color);
		        	linePaint.setStrokeWidth(styles[i].width);
		        	canvas.drawLine(dimensionLine.endX, dimensionLine.endY, dimensionLine.endX - 10, dimensionLine.endY - 10, linePaint);        		
	        	}
        	canvas.restore();
        	canvas.save();
		    canvas.rotate((int)alpha, dimensionLine.endX, dimensionLine.endY);
		    for(int i=0; i<styles.length; i++){
		        linePaint.setColor(styles[i].color);
		        linePaint.setStrokeWidth(styles[i].width);
		        	canvas.drawLine(dimensionLine.endX, dimensionLine.endY, dimensionLine.endX - 10, dimensionLine.endY - 10, linePaint);        		
	        }
	        canvas.restore();
	        
        }
        
        /**
         * Always moves the pending line's end. While an endpoint is held, startStroke has left the
         * pending start at -1, so that pending line is neither drawn nor kept. Only the selected
         * line moves: dragMode 1 moves its start and 3 moves its end.
         */
        private void moveHandle(float x, float y) {
        	
        	drawing = true;
        	        	
			float dx = Math.abs(x - lastX);
			float dy = Math.abs(y - lastY);
			if (dx >= 20 || dy >= 20) {
				lastX = x;
				lastY = y;
			}
			pendingLine.endX = x;
			pendingLine.endY = y;
			if(selectedIndex != -1){
	        	if(lines.get(selectedIndex).dragMode == 1){
	        		lines.get(selectedIndex).startX = x;
	        		lines.get(selectedIndex).startY = y;
	        	}else if(lines.get(selectedIndex).dragMode == 3){
	        		lines.get(selectedIndex).endX = x;
	        		lines.get(selectedIndex).endY = y;
	        	}
        	}
		}
        
		/**
		 * Hit-tests the lines in list order and stops at the first match. A touch inside a 20 px
		 * box around a start or an end point grabs it for dragging. A touch near the body of a
		 * line opens its label dialog.
		 */
		private void startStroke(float x, float y) {
			drawing = true;
			
            strokePath.reset();
            strokePath.moveTo(x, y);
            lastX = x;
            lastY = y;
            
            selectedIndex = -1;

            for(int i=0; i<lines.size(); i++){
	            float dx = Math.abs(lines.get(i).startX - x);
	            float dy = Math.abs(lines.get(i).startY - y);
	            if (dx <= 20 && dy <= 20) {
	            	selectedIndex = i;
	            	lines.get(selectedIndex).dragMode = 1;
	            	break;
	            }
	            dx = Math.abs(lines.get(i).endX - x);
	            dy = Math.abs(lines.get(i).endY - y);
	            if (dx <= 20 && dy <= 20) {
	            	selectedIndex = i;
	            	lines.get(selectedIndex).dragMode = 3;
	            	break;
	            }
	        	// Uses the triangle inequality: len1+len2 equals fullLen on the segment and grows
	        	// as the touch moves away from it. For a line (0,0)-(200,0), a touch at (100,10)
	        	// gives about 100.5 each; 201 < 250 and both are < 175, so the dialog opens. A
	        	// touch at (190,0) gives len1 190, which fails the second test and keeps the ends
	        	// for dragging.
	        	dx = Math.abs(lines.get(i).startX - lines.get(i).endX);
	        	dy = Math.abs(lines.get(i).startY - lines.get(i).endY);
	        	double fullLen = Math.sqrt(Math.pow(dx,2) + Math.pow(dy, 2));
	
	            dx = Math.abs(lines.get(i).startX - x);
	            dy = Math.abs(lines.get(i).startY - y);
	        	double len1 = Math.sqrt(Math.pow(dx,2) + Math.pow(dy, 2));
	        	
	            dx = Math.abs(lines.get(i).endX - x);
	            dy = Math.abs(lines.get(i).endY - y);
				double len2 = Math.sqrt(Math.pow(dx,2) + Math.pow(dy, 2));
				
				// touch near the middle of an existing line opens its label dialog
				if(len1+len2 < fullLen + 50){
					if(len1 < fullLen - 25 && len2 < fullLen - 25){
						// selectedIndex stays -1 here, so this touch also becomes the start of a
						// pending line.
						LabelDialog.show(activity, i, lines.get(i).dimension, lines.get(i).units, saveCallback);
						break;
					}
				}
            }

            // Only a touch that grabbed no endpoint starts a new line.
            if(selectedIndex == -1){
	            pendingLine.startX = x;
	            pendingLine.startY = y;
            }
	    }
        
		
		/**
		 * Receives the label dialog's result: arg1 is the pressed button, arg2 the line index, and
		 * obj a ContentValues holding "v" (the value) and "u" (the units). The redraw is posted
		 * through the activity's handler. The callback returns false in every branch.
		 */
		final Handler.Callback saveCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
            	final int buttonId = msg.arg1;
            	int itemPosition = msg.arg2;
            	if(buttonId == R.id.dlg_save_btn){
            		if(msg.obj == null) return false;
            		ContentValues dialogCV = (ContentValues) msg.obj;
            		if(dialogCV.containsKey("v") && dialogCV.containsKey("u")
            				&& itemPosition >= 0 && itemPosition <= lines.size()){
            			lines.get(itemPosition).dimension = dialogCV.getAsString("v");
            			lines.get(itemPosition).units = dialogCV.getAsString("u");
            			handler.post(new Runnable() {
    		                @Override
    		                public void run() {
    		                	drawView.invalidate();
    		                }
    		            });
            		}
	             } else if(buttonId == R.id.dlg_delete_btn){
	            	 // Only remembers the index and asks for confirmation; deleteCallback does the
	            	 // removal.
	            	 pendingDeleteIndex = itemPosition;
	            	 ConfirmDeleteDialog.showConfirmDelete(activity.findViewById(R.id.save_btn), "?", deleteCallback, false);
             }
             return false;
         }
		};

		/**
		 * Line index carried from the label dialog to the confirm dialog; it is reset to -1 after
		 * a deletion.
		 */
		private int pendingDeleteIndex;
		
		/**
		 * Acts only on the OK button, and only when the remembered index lies inside the list. It
		 * then removes the line and requests a redraw.
		 */
		Handler.Callback deleteCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message msg) {
                 final int buttonId = msg.arg1;
                 if(buttonId != R.id.ok_btn) return false;
            	 if(pendingDeleteIndex != -1 && pendingDeleteIndex < lines.size()){
	        	 	lines.remove(pendingDeleteIndex);
	        	 	pendingDeleteIndex = -1;
	        	 	handler.post(new Runnable() {
				                @Override
				                public void run() {
				            	drawView.invalidate();
				                }
				            });
            	 }
                 return false;
            }
        };
        
     
		/**
		 * Keeps the pending line as a new unlabelled DimensionLine when all four coordinates are
		 * set and it is at least 50 px long. For example, (10,10)-(40,50) has length
		 * sqrt(30²+40²)=50 and is kept. After an endpoint drag the pending start is -1, so nothing
		 * is added. It then resets the pending line and returns the dragged line to normal style.
		 */
		private void finishStroke() {
			drawing = false;

        	double fullLen = Math.abs(pendingLine.startX - pendingLine.endX);
        	fullLen = Math.pow(fullLen,2);
        	double yPart = Math.abs(pendingLine.startY - pendingLine.endY);
        	yPart = Math.pow(yPart,2);
        	fullLen = Math.sqrt(fullLen + yPart);

            if(pendingLine.startX >= 0 && pendingLine.startY >= 0 && pendingLine.endX >= 0 && pendingLine.endY >= 0 && fullLen >= 50){
	            lines.add(new DimensionLine("", "", pendingLine.startX, pendingLine.startY, pendingLine.endX, pendingLine.endY));
            }
            pendingLine.endX = pendingLine.endY = pendingLine.startX = pendingLine.startY = -1;
            if(selectedIndex != -1) lines.get(selectedIndex).dragMode = 0;
            selectedIndex = -1;
            
		}
		
        @Override
        protected void onDraw(Canvas canvas) {
        	
        	this.setDrawingCacheEnabled(true);
            // Layers bottom to top: overlay bitmap, freehand path, crosshair, saved lines, then
            // the pending line.
            canvas.drawBitmap(overlayBitmap, 0, 0, bitmapPaint);
            canvas.drawPath(strokePath, strokePaint);
            
            // lastX/lastY stay -1 only until the first touch, so earlier frames keep the previous
            // crosshair position.
            if(lastX != -1 && lastY != -1){
            	lastTouchX = lastX;
            	lastTouchY = lastY;
            }
            
            
        	// The crosshair spans the full overlay through the last recorded touch point, in the
        	// active paint while an endpoint is held.
        	if(drawing){
            	if(selectedIndex != -1 ){
	                canvas.drawLine(lastTouchX, 0, lastTouchX, overlayCanvas.getHeight(), activeGuidePaint);
	                canvas.drawLine(0, lastTouchY, overlayCanvas.getWidth(), lastTouchY, activeGuidePaint);
            	} else {
	                canvas.drawLine(lastTouchX, 0, lastTouchX, overlayCanvas.getHeight(), guidePaint);
	                canvas.drawLine(0, lastTouchY, overlayCanvas.getWidth(), lastTouchY, guidePaint);
            	}
            }
            
        	
        	for(int i=0; i<lines.size(); i++){
        		double alpha = angle(lines.get(i).startX, lines.get(i).startY, lines.get(i).endX, lines.get(i).endY);
	        	drawDimension(canvas, lines.get(i), alpha);
        	}
        	if(pendingLine.startX >= 0 && pendingLine.startY >= 0 && pendingLine.endX >= 0 && pendingLine.endY >= 0){
	        	double alpha = angle(pendingLine.startX, pendingLine.startY, pendingLine.endX, pendingLine.endY);
	        	drawDimension(canvas, pendingLine, alpha); 
        	}

    	}
        
        /**
         * Returns the direction from start to end in degrees, normalised to [0,360). Screen y
         * grows downward, so angles run clockwise. For example, (0,0)->(0,10) gives 90, and
         * (0,0)->(10,-10) gives -45, which becomes 315.
         */
        private double angle(float startX, float startY, float endX, float endY){
        	double alpha = Math.atan2(endY - startY, endX - startX);
            alpha = Math.toDegrees(alpha);
            if(alpha<0){
                alpha = 360.0 + alpha;
            }
            return alpha;
        }
        
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }


        /**
         * Down, move and up drive the three gesture steps and then redraw. Other actions return
         * true without a redraw. Returning true keeps this view receiving the rest of the gesture.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();
            
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startStroke(x, y);
                    break;
                case MotionEvent.ACTION_MOVE:
                	moveHandle(x, y);
                    break;
                case MotionEvent.ACTION_UP:
                	finishStroke();
                    break;
                default:
                    return true;
            }
            this.invalidate();

            return true;
        }
    }

}
