package android.preference2;

/**
 * This interface is used to control the instantiation of node objects by {@link XmlInflater}.
 */
public interface TagFactory {

	/**
	 * Creates a new instance of a node object.
	 *
	 * @return the newly instantiated node object, or null to let the inflater create it
	 */
	Object create();
}
