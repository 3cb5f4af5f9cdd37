/*
 * An ImageView carrying a numeric id that the caller supplies at construction.
 */
package app.backup2;

import android.content.Context;
import android.widget.ImageView;

public class TaggedImageView extends ImageView 
{
	public long id;
	
	public TaggedImageView(Context context, long id)
	{
		super(context);
        this.id = id;
	}
	
}
