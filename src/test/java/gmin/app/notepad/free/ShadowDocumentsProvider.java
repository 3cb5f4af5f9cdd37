package gmin.app.notepad.free;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContentProvider;

/**
 * Host piece: ShadowContentResolver queries a provider through the final 5-argument query, which
 * DocumentsProvider refuses; a phone goes through the Bundle overload, so route there.
 */
@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider extends ShadowContentProvider {
    @RealObject DocumentsProvider real;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return real.query(uri, projection, (Bundle) null, null);
    }
}
