// Stand-in for ML Kit's TextRecognizerOptions (minified u5.a_2; c = DEFAULT_OPTIONS, Latin script).
package u5;

public class a_2 {
    public static final a_2 c = new a_2();
}
