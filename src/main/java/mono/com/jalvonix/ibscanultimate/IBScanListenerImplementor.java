/*
 * Forwards fingerprint-scanner device events from Java to a managed Mono runtime peer. A static
 * initializer registers the native callback table once, when the class loads. The constructor ties
 * each new instance to its managed counterpart. Each public callback then passes its arguments
 * unchanged to a matching native method, and a reference list keeps objects handed in by the
 * runtime alive on the Java side.
 */
package mono.com.jalvonix.ibscanultimate;

public class IBScanListenerImplementor
	extends java.lang.Object
	implements
		com.jalvonix.ibscanultimate.IBScanListener,
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-separated entry gives a native method name, its JNI signature, a handler
		// getter and the managed type, separated by colons; the trailing empty string only closes
		// the concatenation.
		__md_methods = 
			"n_scanDeviceAttached:(I)V:GetScanDeviceAttached_IHandler:Com.Jalvonix.Ibscanultimate.IBScanListenerInvoker, binding_sdkwrapibscan\n" +
			"n_scanDeviceCountChanged:(I)V:GetScanDeviceCountChanged_IHandler:Com.Jalvonix.Ibscanultimate.IBScanListenerInvoker, binding_sdkwrapibscan\n" +
			"n_scanDeviceDetached:(I)V:GetScanDeviceDetached_IHandler:Com.Jalvonix.Ibscanultimate.IBScanListenerInvoker, binding_sdkwrapibscan\n" +
			"n_scanDeviceInitProgress:(II)V:GetScanDeviceInitProgress_IIHandler:Com.Jalvonix.Ibscanultimate.IBScanListenerInvoker, binding_sdkwrapibscan\n" +
			"n_scanDeviceOpenComplete:(ILcom/jalvonix/ibscanultimate/IBScanDevice;Lcom/jalvonix/ibscanultimate/IBScanException;)V:GetScanDeviceOpenComplete_ILcom_jalvonix_ibscanultimate_IBScanDevice_Lcom_jalvonix_ibscanultimate_IBScanException_Handler:Com.Jalvonix.Ibscanultimate.IBScanListenerInvoker, binding_sdkwrapibscan\n" +
			"n_scanDevicePermissionGranted:(IZ)V:GetScanDevicePermissionGranted_IZHandler:Com.Jalvonix.Ibscanultimate.IBScanListenerInvoker, binding_sdkwrapibscan\n" +
			"";
		// Registration must happen before any native method runs, which the static initializer
		// guarantees by running at class load.
		mono.android.Runtime.register ("Com.Jalvonix.Ibscanultimate.IBScanListenerImplementor, binding_sdkwrapibscan", IBScanListenerImplementor.class, __md_methods);
	}
	
	
	public IBScanListenerImplementor ()
	{
		super ();
		// Only an instance of exactly this class activates the managed peer here, so a subclass is
		// left to handle its own activation.
		if (getClass () == IBScanListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Jalvonix.Ibscanultimate.IBScanListenerImplementor, binding_sdkwrapibscan", "", this, new java.lang.Object[] {  });
	}
	
	public void scanDeviceAttached (int deviceId)
	{
		// Every callback follows this pattern, so a new callback needs both a native method and a
		// matching table entry.
		n_scanDeviceAttached (deviceId);
	}
	
	private native void n_scanDeviceAttached (int deviceId);
	
	
	public void scanDeviceCountChanged (int deviceCount)
	{
		n_scanDeviceCountChanged (deviceCount);
	}
	
	private native void n_scanDeviceCountChanged (int deviceCount);
	
	
	public void scanDeviceDetached (int deviceId)
	{
		n_scanDeviceDetached (deviceId);
	}
	
	private native void n_scanDeviceDetached (int deviceId);
	
	
	public void scanDeviceInitProgress (int deviceIndex, int progressValue)
	{
		n_scanDeviceInitProgress (deviceIndex, progressValue);
	}
	
	private native void n_scanDeviceInitProgress (int deviceIndex, int progressValue);
	
	
	public void scanDeviceOpenComplete (int deviceIndex, com.jalvonix.ibscanultimate.IBScanDevice device, com.jalvonix.ibscanultimate.IBScanException exception)
	{
		n_scanDeviceOpenComplete (deviceIndex, device, exception);
	}
	
	private native void n_scanDeviceOpenComplete (int deviceIndex, com.jalvonix.ibscanultimate.IBScanDevice device, com.jalvonix.ibscanultimate.IBScanException exception);
	
	
	public void scanDevicePermissionGranted (int deviceId, boolean granted)
	{
		n_scanDevicePermissionGranted (deviceId, granted);
	}
	
	private native void n_scanDevicePermissionGranted (int deviceId, boolean granted);
	
	/**
	 * Created lazily on the first add, so it stays null until then.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		// Does nothing if no reference was ever added, and keeps the emptied list for reuse.
		if (refList != null)
			refList.clear ();
	}
}
