/*
 * Implements an orientation-change listener whose two no-argument callbacks, for portrait and
 * reverse portrait, are forwarded to native methods that the Mono runtime binds to a managed
 * implementation registered in the static block.
 */
package mono.com.nortatec.android.sdkwrapibscan;

public class SensorPortraitActivity_OrientationChangeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.nortatec.android.sdkwrapibscan.SensorPortraitActivity.OrientationChangeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Both entries carry the ()V signature of their native declarations and name the same
		// managed invoker type, whose nested name uses a slash here but a plus in the registered
		// type name.
		__md_methods = 
			"n_onPortrait:()V:GetOnPortraitHandler:Com.Nortatec.Android.Sdkwrapibscan.SensorPortraitActivity/IOrientationChangeListenerInvoker, binding_sdkwrapibscan\n" +
			"n_onReversePortrait:()V:GetOnReversePortraitHandler:Com.Nortatec.Android.Sdkwrapibscan.SensorPortraitActivity/IOrientationChangeListenerInvoker, binding_sdkwrapibscan\n" +
			"";
		mono.android.Runtime.register ("Com.Nortatec.Android.Sdkwrapibscan.SensorPortraitActivity+IOrientationChangeListenerImplementor, binding_sdkwrapibscan", SensorPortraitActivity_OrientationChangeListenerImplementor.class, __md_methods);
	}


	public SensorPortraitActivity_OrientationChangeListenerImplementor ()
	{
		super ();
		if (getClass () == SensorPortraitActivity_OrientationChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Nortatec.Android.Sdkwrapibscan.SensorPortraitActivity+IOrientationChangeListenerImplementor, binding_sdkwrapibscan", "", this, new java.lang.Object[] {  });
	}


	public void onPortrait ()
	{
		n_onPortrait ();
	}

	private native void n_onPortrait ();


	public void onReversePortrait ()
	{
		n_onReversePortrait ();
	}

	private native void n_onReversePortrait ();

	private java.util.ArrayList refList;
	/**
	 * Allocates the list on the first add; clearing before that is a no-op.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
