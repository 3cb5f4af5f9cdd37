// Stand-in for ML Kit's TextRecognizerOptions (DEFAULT_OPTIONS, Latin script); the recognizer
// (TextRecognizer, which hands the image on to Tesseract) takes it and needs nothing from it.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();
}
