// Stand-in for go.Seq, the gomobile runtime class that the zenvitix bindings import. The real one
// ships with the Go core's AAR and loads libgojni, which can't be had here. This one keeps the
// table of Go objects that Java wrappers refer to, by refnum, and loads no native library.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
	// A Java wrapper of a Go object.
	public interface Proxy {
		int incRefnum();
	}

	private static final Map<Integer, Proxy> tracked = new HashMap<>();

	private Seq() {}

	// Forces this class to load before a bound package registers itself.
	public static void touch() {}

	// Hands the object behind refnum to Go once more. No Go side runs here to count the
	// reference, so the wrapper is only kept in the table.
	public static synchronized void incGoRef(int refnum, Proxy obj) {
		tracked.put(refnum, obj);
	}

	// Ties the wrapper obj to the Go object behind refnum.
	public static synchronized void trackGoRef(int refnum, Proxy obj) {
		tracked.put(refnum, obj);
	}
}
