// Stand-in for ML Kit's TextRecognition (getClient): the recognizer it gives (TextRecognizer) hands the image
// on to Tesseract. The real getClient takes any TextRecognizerOptionsInterface; only the Latin options are
// passed here.
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptions options) { return new TextRecognizer(); }
}
