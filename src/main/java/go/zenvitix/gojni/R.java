package go.zenvitix.gojni;

// Stub class so that Java code which imports this package can compile.
// Contents will not be used.
public final class R {
	private R() {} // uninstantiable
}
