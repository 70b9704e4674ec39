// Stand-in for the .NET-for-Android runtime (not part of this source): the interface that the
// generated Java peers implement so that the runtime can keep their Java references alive.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (java.lang.Object obj);
	void monodroidClearReferences ();
}
