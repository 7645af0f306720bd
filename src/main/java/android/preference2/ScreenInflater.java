/*
 * Inflates preference screens from XML, resolving tag names without a package against this package
 * and choosing which root receives the inflated children.
 */
package android.preference2;

import android.content.Context;

/**
 * Inflates a preference screen. Tags without a package are classes of this package.
 */
final class ScreenInflater extends XmlInflater {

	ScreenInflater(Context context, PreferenceManager manager) {
		super(context);
		setPackage("android.preference2.");
	}

	/**
	 * A screen given to inflate receives the children; otherwise the XML's root is used.
	 */
	@Override
	protected ChildAdder onMergeRoots(ChildAdder givenRoot, ChildAdder xmlRoot) {
		// Example: inflating into an existing screen adds the children to that screen; passing
		// null keeps the root read from the XML.
		return givenRoot != null ? givenRoot : xmlRoot;
	}
}
