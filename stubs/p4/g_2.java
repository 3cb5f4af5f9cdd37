// Stand-in for Play services' OnSuccessListener (minified p4.g_2; a = onSuccess), as ML Kit's tasks call it.
package p4;

public interface g_2<T> {
    void a(T result);
}
