// Stand-in for the .NET-for-Android runtime (not part of this source). In the real app register
// binds a peer's native n_* methods to managed code; this plain stand-in binds nothing, so that the
// peer classes can load. Their native methods stay unbound.
package mono.android;

public class Runtime {
	public static void register (String managedType, java.lang.Class<?> javaType, String methods)
	{
	}
}
