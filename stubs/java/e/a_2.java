// Stand-in for an obfuscated outside class that ANRWatcher's ticker reports each main-thread tick
// to; it keeps the last value it got.
package e;

public class a_2 {
    public static final a_2 e = new a_2();
    private volatile String last;

    public void b(String value) {
        last = value;
    }
}
