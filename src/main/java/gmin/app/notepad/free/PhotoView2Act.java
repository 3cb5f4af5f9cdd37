/*
 * Shows one image file named by the "ifp" extra, with a progress indicator and an OK button that
 * closes the screen. onCreate checks the path and sets the title to the file name. onStart shows
 * the progress view and, 100 ms later, loads the image through loadPhoto and sets a 10x maximum
 * zoom.
 */
package gmin.app.notepad.free;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import app.backup2.ThemeUtils;

public class PhotoView2Act extends Activity {
	private String filePath=null;
	Activity activity=this;
	
	/**
	 * Loads a local file into imageView through Picasso, skipping the memory cache for both
	 * reading and storing, so a changed file is not served from memory. The progress view is
	 * hidden after success and after failure alike.
	 */
	public static void loadPhoto(Context ctx, String filePath, ImageView imageView, View progress) {
	    Picasso.with(ctx)
	            .load("file:///" + filePath)
	            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
	            .into(imageView, new Callback() {
	                @Override
	                public void onSuccess() {
	                    progress.setVisibility(View.GONE);
	                } 
	                @Override
	                public void onError() {
	                    progress.setVisibility(View.GONE);
	                }
	            });
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_photo_viewer); 
		
		activity.findViewById(R.id.info_views_ll).setVisibility(View.GONE);
		
		// The "ifp" extra must be present and non-empty. Unreadable paths and directories close
		// the viewer here.
		if(getIntent().hasExtra("ifp")&&(getIntent().getStringExtra("ifp")!=null)
				&&(!getIntent().getStringExtra("ifp").isEmpty())) {
			filePath=getIntent().getStringExtra("ifp");
			File f=new File(filePath);
			if(!f.canRead()) { finish(); return; }
			if(f.isDirectory()) { finish(); return; }
			
			((TextView)findViewById(R.id.title_tv)).setText(f.getName());
		}

		findViewById(R.id.ok_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStart() {
		super.onStart();		
		// Shown before the delayed load, and hidden again by loadPhoto's callbacks.
		findViewById(R.id.running_circle_progress_rl).setVisibility(View.VISIBLE);
		Handler h=new Handler();
		// The load is posted to run 100 ms after onStart, on a Handler created on the main thread.
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadPhoto(activity, filePath, (ImageView)findViewById(R.id.imageView1), findViewById(R.id.running_circle_progress_rl));
				((ZoomImageView)activity.findViewById(R.id.imageView1)).setMaxZoom(10f);
			}
		}, 100);	
	}
}
