// Stand-in for ML Kit's TextRecognizer (process), which TextRecognition.getClient gives. It does the real
// work by handing the upright grey image on to Tesseract (Debian libtesseract5 and tesseract-ocr-eng)
// through Tess4J's TessAPI interface mapping (never TessAPI1, which does not load with Debian's library),
// and answers with a completed task: the words with their boxes, grouped in Tesseract's blocks and lines,
// or the failure (also when the library is missing).
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.sun.jna.Pointer;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import net.sourceforge.tess4j.ITessAPI.TessBaseAPI;
import net.sourceforge.tess4j.ITessAPI.TessPageIterator;
import net.sourceforge.tess4j.ITessAPI.TessPageIteratorLevel;
import net.sourceforge.tess4j.ITessAPI.TessResultIterator;
import net.sourceforge.tess4j.TessAPI;

public class TextRecognizer {
    private static TessBaseAPI handle;

    public Task<Text> process(InputImage image) {
        try {
            return Tasks.forResult(recognize(image));
        } catch (Exception e) {
            return Tasks.forException(e);
        } catch (LinkageError e) {
            return Tasks.forException(new Exception(e));
        }
    }

    private static synchronized Text recognize(InputImage image) {
        TessAPI api = TessAPI.INSTANCE;
        if (handle == null) {
            TessBaseAPI h = api.TessBaseAPICreate();
            // A null data path is Tesseract's own default: $TESSDATA_PREFIX, else Debian's tessdata folder.
            if (api.TessBaseAPIInit3(h, null, "eng") != 0) throw new IllegalStateException("Tesseract: no eng data");
            api.TessBaseAPISetVariable(h, "user_defined_dpi", "300");
            handle = h;
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(image.grey.length);
        pixels.put(image.grey).flip();
        api.TessBaseAPISetImage(handle, pixels, image.width, image.height, 1, image.width);
        if (api.TessBaseAPIRecognize(handle, null) != 0) throw new IllegalStateException("Tesseract: recognition failed");
        Text text = new Text();
        TessResultIterator ri = api.TessBaseAPIGetIterator(handle);
        if (ri == null) return text;
        TessPageIterator pi = api.TessResultIteratorGetPageIterator(ri);
        int word = TessPageIteratorLevel.RIL_WORD;
        do {
            Pointer utf8 = api.TessResultIteratorGetUTF8Text(ri, word);
            if (utf8 == null) continue;
            String s = utf8.getString(0, "UTF-8");
            api.TessDeleteText(utf8);
            IntBuffer l = IntBuffer.allocate(1), t = IntBuffer.allocate(1), r = IntBuffer.allocate(1), b = IntBuffer.allocate(1);
            api.TessPageIteratorBoundingBox(pi, word, l, t, r, b);
            if (text.blocks.isEmpty() || api.TessPageIteratorIsAtBeginningOf(pi, TessPageIteratorLevel.RIL_BLOCK) != 0)
                text.blocks.add(new Text.TextBlock());
            Text.TextBlock block = text.blocks.get(text.blocks.size() - 1);
            if (block.lines.isEmpty() || api.TessPageIteratorIsAtBeginningOf(pi, TessPageIteratorLevel.RIL_TEXTLINE) != 0)
                block.lines.add(new Text.Line());
            block.lines.get(block.lines.size() - 1).elements.add(new Text.Element(s, new Rect(l.get(0), t.get(0), r.get(0), b.get(0))));
        } while (api.TessResultIteratorNext(ri, word) != 0);
        api.TessResultIteratorDelete(ri);
        api.TessBaseAPIClear(handle);
        return text;
    }
}
