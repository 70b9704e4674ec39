/*
 * Implements the scanner-device listener interface by handing each of its eleven callbacks,
 * unchanged, to a matching private native method that the Mono runtime binds to a managed listener
 * implementation. The static initializer builds the method table and registers it when the class
 * is first initialized, so the bindings are in place before any constructor or callback runs.
 * Instances keep no state of their own besides a list of references held on behalf of the managed
 * side.
 */
package mono.com.jalvonix.ibscanultimate;

public class IBScanDeviceListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.jalvonix.ibscanultimate.IBScanDeviceListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry has four colon-separated fields: the native method name,
		// its JNI signature, the managed handler getter, and the managed invoker type with its
		// assembly. The trailing empty string only ends the concatenation. Keep each entry's name
		// and signature in step with its native declaration below; for example, the finger-quality
		// entry writes its second parameter as [L...FingerQualityState; to match the
		// FingerQualityState[] array.
		__md_methods = 
			"n_deviceAcquisitionBegun:(Lcom/jalvonix/ibscanultimate/IBScanDevice;Lcom/jalvonix/ibscanultimate/IBScanDevice$ImageType;)V:GetDeviceAcquisitionBegun_Lcom_jalvonix_ibscanultimate_IBScanDevice_Lcom_jalvonix_ibscanultimate_IBScanDevice_ImageType_Handler:Com.Jalvonix.Ibscanultimate.IBScanDeviceListenerInvoker, binding_sdkwrapibscan\n" +
			"n_deviceAcquisitionCompleted:(Lcom/jalvonix/ibscanultimate/IBScanDevice;Lcom/jalvonix/ibscanultimate/IBScanDevice$ImageType;)V:GetDeviceAcquisitionCompleted_Lcom_jalvonix_ibscanultimate_IBScanDevice_Lcom_jalvonix_ibscanultimate_IBScanDevice_ImageType_Handler:Com.Jalvonix.Ibscanultimate.IBScanDeviceListenerInvoker, binding_sdkwrapibscan\n" +
			"n_deviceCommunicationBroken:(Lcom/jalvonix/ibscanultimate/IBScanDevice;)V:GetDeviceCommunicationBroken_Lcom_jalvonix_ibscanultimate_IBScanDevice_Handler:Com.Jalvonix.Ibscanultimate.IBScanDeviceListenerInvoker, binding_sdkwrapibscan\n" +
			"n_deviceFingerCountChanged:(Lcom/jalvonix/ibscanultimate/IBScanDevice;Lcom/jalvonix/ibscanultimate/IBScanDevice$FingerCountState;)V:GetDeviceFingerCountChanged_Lcom_jalvonix_ibscanultimate_IBScanDevice_Lcom_jalvonix_ibscanultimate_IBScanDevice_FingerCountState_Handler:Com.Jalvonix.Ibscanultimate.IBScanDeviceListenerInvoker, binding_sdkwrapibscan\n" +
			"n_deviceFingerQualityChanged:(Lcom/jalvonix/ibscanultimate/IBScanDevice;[Lcom/jalvonix/ibscanultimate/IBScanDevice$FingerQualityState;)V:GetDeviceFingerQualityChanged_Lcom_jalvonix_ibscanultimate_IBScanDevice_arrayLcom_jalvonix_ibscanultimate_IBScanDevice_FingerQualityState_Handler:Com.Jalvonix.Ibscanultimate.IBScanDeviceListenerInvoker, binding_sdkwrapibscan\n" +
			"n_deviceImagePreviewAvailable:(Lcom/jalvonix/ibscanultimate/IBScanDevice;Lcom/jalvonix/ibscanultimate/IBScanDevice$ImageData;)V:GetDeviceImagePreviewAvailable_Lcom_jalvonix_ibscanultimate_IBScanDevice_Lcom_jalvonix_ibscanultimate_IBScanDevice_ImageData_Handler:Com.Jalvonix.Ibscanultimate.IBScanDeviceListenerInvoker, binding_sdkwrapibscan\n" +
			"n_deviceImageResultAvailable:(Lcom/jalvonix/ibscanultimate/IBScanDevice;Lcom/jalvonix/ibscanultimate/IBScanDevice$ImageData;Lcom/jalvonix/ibscanultimate/IBScanDevice$ImageType;[Lcom/jalvonix/ibscanultimate/IBScanDevice$ImageData;)V:GetDeviceImageResultAvailable_Lcom_jalvonix_ibscanultimate_IBScanDevice_Lcom_jalvonix_ibscanultimate_IBScanDevice_ImageData_Lcom_jalvonix_ibscanultimate_IBScanDevice_ImageType_arrayLcom_jalvonix_ibscanultimate_IBScanDevice_ImageData_Handler:Com.Jalvonix.Ibscanultimate.IBScanDeviceListenerInvoker, binding_sdkwrapibscan\n" +
			"n_deviceImageResultExtendedAvailable:(Lcom/jalvonix/ibscanultimate/IBScanDevice;Lcom/jalvonix/ibscanultimate/IBScanException;Lcom/jalvonix/ibscanultimate/IBScanDevice$ImageData;Lcom/jalvonix/ibscanultimate/IBScanDevice$ImageType;I[Lcom/jalvonix/ibscanultimate/IBScanDevice$ImageData;[Lcom/jalvonix/ibscanultimate/IBScanDevice$SegmentPosition;)V:GetDeviceImageResultExtendedAvailable_Lcom_jalvonix_ibscanultimate_IBScanDevice_Lcom_jalvonix_ibscanultimate_IBScanException_Lcom_jalvonix_ibscanultimate_IBScanDevice_ImageData_Lcom_jalvonix_ibscanultimate_IBScanDevice_ImageType_IarrayLcom_jalvonix_ibscanultimate_IBScanDevice_ImageData_arrayLcom_jalvonix_ibscanultimate_IBScanDevice_SegmentPosition_Handler:Com.Jalvonix.Ibscanultimate.IBScanDeviceListenerInvoker, binding_sdkwrapibscan\n" +
			"n_devicePlatenStateChanged:(Lcom/jalvonix/ibscanultimate/IBScanDevice;Lcom/jalvonix/ibscanultimate/IBScanDevice$PlatenState;)V:GetDevicePlatenStateChanged_Lcom_jalvonix_ibscanultimate_IBScanDevice_Lcom_jalvonix_ibscanultimate_IBScanDevice_PlatenState_Handler:Com.Jalvonix.Ibscanultimate.IBScanDeviceListenerInvoker, binding_sdkwrapibscan\n" +
			"n_devicePressedKeyButtons:(Lcom/jalvonix/ibscanultimate/IBScanDevice;I)V:GetDevicePressedKeyButtons_Lcom_jalvonix_ibscanultimate_IBScanDevice_IHandler:Com.Jalvonix.Ibscanultimate.IBScanDeviceListenerInvoker, binding_sdkwrapibscan\n" +
			"n_deviceWarningReceived:(Lcom/jalvonix/ibscanultimate/IBScanDevice;Lcom/jalvonix/ibscanultimate/IBScanException;)V:GetDeviceWarningReceived_Lcom_jalvonix_ibscanultimate_IBScanDevice_Lcom_jalvonix_ibscanultimate_IBScanException_Handler:Com.Jalvonix.Ibscanultimate.IBScanDeviceListenerInvoker, binding_sdkwrapibscan\n" +
			"";
		// Associates the managed type name with this Java class and the method table; a static
		// block runs once per class initialization.
		mono.android.Runtime.register ("Com.Jalvonix.Ibscanultimate.IBScanDeviceListenerImplementor, binding_sdkwrapibscan", IBScanDeviceListenerImplementor.class, __md_methods);
	}


	public IBScanDeviceListenerImplementor ()
	{
		super ();
		// The exact-class test means a subclass instance does not activate this managed type here;
		// an instance of this class gets a managed peer created with no constructor arguments,
		// matching the empty signature string and empty argument array.
		if (getClass () == IBScanDeviceListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Jalvonix.Ibscanultimate.IBScanDeviceListenerImplementor, binding_sdkwrapibscan", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Like every callback below, this passes its arguments straight to the native method in the
	 * same order and adds no checks, so null arguments reach the managed side as they are.
	 */
	public void deviceAcquisitionBegun (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanDevice.ImageType p1)
	{
		n_deviceAcquisitionBegun (p0, p1);
	}

	private native void n_deviceAcquisitionBegun (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanDevice.ImageType p1);


	public void deviceAcquisitionCompleted (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanDevice.ImageType p1)
	{
		n_deviceAcquisitionCompleted (p0, p1);
	}

	private native void n_deviceAcquisitionCompleted (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanDevice.ImageType p1);


	public void deviceCommunicationBroken (com.jalvonix.ibscanultimate.IBScanDevice p0)
	{
		n_deviceCommunicationBroken (p0);
	}

	private native void n_deviceCommunicationBroken (com.jalvonix.ibscanultimate.IBScanDevice p0);


	public void deviceFingerCountChanged (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanDevice.FingerCountState p1)
	{
		n_deviceFingerCountChanged (p0, p1);
	}

	private native void n_deviceFingerCountChanged (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanDevice.FingerCountState p1);


	/**
	 * The quality states arrive as an array, which is handed on as the same array reference rather
	 * than element by element.
	 */
	public void deviceFingerQualityChanged (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanDevice.FingerQualityState[] p1)
	{
		n_deviceFingerQualityChanged (p0, p1);
	}

	private native void n_deviceFingerQualityChanged (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanDevice.FingerQualityState[] p1);


	public void deviceImagePreviewAvailable (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanDevice.ImageData p1)
	{
		n_deviceImagePreviewAvailable (p0, p1);
	}

	private native void n_deviceImagePreviewAvailable (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanDevice.ImageData p1);


	public void deviceImageResultAvailable (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanDevice.ImageData p1, com.jalvonix.ibscanultimate.IBScanDevice.ImageType p2, com.jalvonix.ibscanultimate.IBScanDevice.ImageData[] p3)
	{
		n_deviceImageResultAvailable (p0, p1, p2, p3);
	}

	private native void n_deviceImageResultAvailable (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanDevice.ImageData p1, com.jalvonix.ibscanultimate.IBScanDevice.ImageType p2, com.jalvonix.ibscanultimate.IBScanDevice.ImageData[] p3);


	public void deviceImageResultExtendedAvailable (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanException p1, com.jalvonix.ibscanultimate.IBScanDevice.ImageData p2, com.jalvonix.ibscanultimate.IBScanDevice.ImageType p3, int p4, com.jalvonix.ibscanultimate.IBScanDevice.ImageData[] p5, com.jalvonix.ibscanultimate.IBScanDevice.SegmentPosition[] p6)
	{
		n_deviceImageResultExtendedAvailable (p0, p1, p2, p3, p4, p5, p6);
	}

	private native void n_deviceImageResultExtendedAvailable (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanException p1, com.jalvonix.ibscanultimate.IBScanDevice.ImageData p2, com.jalvonix.ibscanultimate.IBScanDevice.ImageType p3, int p4, com.jalvonix.ibscanultimate.IBScanDevice.ImageData[] p5, com.jalvonix.ibscanultimate.IBScanDevice.SegmentPosition[] p6);


	public void devicePlatenStateChanged (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanDevice.PlatenState p1)
	{
		n_devicePlatenStateChanged (p0, p1);
	}

	private native void n_devicePlatenStateChanged (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanDevice.PlatenState p1);


	public void devicePressedKeyButtons (com.jalvonix.ibscanultimate.IBScanDevice p0, int p1)
	{
		n_devicePressedKeyButtons (p0, p1);
	}

	private native void n_devicePressedKeyButtons (com.jalvonix.ibscanultimate.IBScanDevice p0, int p1);


	/**
	 * The exception arrives as an ordinary argument, not thrown, and is passed to the native side
	 * the same way.
	 */
	public void deviceWarningReceived (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanException p1)
	{
		n_deviceWarningReceived (p0, p1);
	}

	private native void n_deviceWarningReceived (com.jalvonix.ibscanultimate.IBScanDevice p0, com.jalvonix.ibscanultimate.IBScanException p1);

	/**
	 * Holds objects added through monodroidAddReference so they stay reachable from this listener;
	 * created on first use and not replaced afterwards.
	 */
	private java.util.ArrayList refList;
	/**
	 * A null refList is allocated on the first call; duplicates are kept, since an ArrayList does
	 * not filter them.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing before any add does nothing, because the list is still null; afterwards it empties
	 * the list but keeps it for later adds.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
