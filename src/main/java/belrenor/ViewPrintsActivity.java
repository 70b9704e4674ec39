/*
 * Forwards activity creation, options-menu selection and a cancel-button click to native methods
 * that the Mono runtime binds to managed code, registering those bindings in a static block before
 * any instance exists.
 */
package belrenor;

public class ViewPrintsActivity
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Entries are newline-ended name:signature:handler triples; the click entry names
		// __export__ where the others name a handler getter.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onOptionsItemSelected:(Landroid/view/MenuItem;)Z:GetOnOptionsItemSelected_Landroid_view_MenuItem_Handler\n" +
			"n_btnCancel_Click:(Landroid/view/View;)V:__export__\n" +
			"";
		mono.android.Runtime.register ("TrainMobileID.ViewPrintsActivity, TrainMobileID", ViewPrintsActivity.class, __md_methods);
	}


	public ViewPrintsActivity ()
	{
		super ();
		// Subclass instances skip this, so only an instance of exactly this class activates its
		// managed peer here.
		if (getClass () == ViewPrintsActivity.class)
			mono.android.TypeManager.Activate ("TrainMobileID.ViewPrintsActivity, TrainMobileID", "", this, new java.lang.Object[] {  });
	}


	public void onCreate (android.os.Bundle p0)
	{
		n_onCreate (p0);
	}

	private native void n_onCreate (android.os.Bundle p0);


	public boolean onOptionsItemSelected (android.view.MenuItem p0)
	{
		return n_onOptionsItemSelected (p0);
	}

	private native boolean n_onOptionsItemSelected (android.view.MenuItem p0);


	public void btnCancel_Click (android.view.View p0)
	{
		n_btnCancel_Click (p0);
	}

	private native void n_btnCancel_Click (android.view.View p0);

	/**
	 * Created by the first added reference; clearing empties it but keeps it for later adds.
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
		if (refList != null)
			refList.clear ();
	}
}
