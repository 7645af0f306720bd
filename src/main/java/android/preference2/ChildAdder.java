package android.preference2;

/**
 * Implemented by nodes that accept children. It is used by {@link XmlInflater} to build the tree.
 */
public interface ChildAdder {

	/**
	 * Adds a new child.
	 *
	 * @param object the new child
	 */
	void addChild(Object object);
}
