// Stand-in for Play services' OnFailureListener (minified p4.f_2; a = onFailure), as ML Kit's tasks call it.
package p4;

public interface f_2 {
    void a(Exception e);
}
