// Stand-in for the .NET-for-Android runtime (not part of this source). In the real app Activate
// creates the managed object behind a Java peer; this plain stand-in creates none, so that the
// peers can be constructed.
package mono.android;

public class TypeManager {
	public static void Activate (String typeName, String signature, java.lang.Object instance, java.lang.Object[] parameters)
	{
	}
}
