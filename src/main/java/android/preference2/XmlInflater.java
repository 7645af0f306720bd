package android.preference2;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Builds an object tree from XML. Each tag's class is created through its (Context, AttributeSet)
 * constructor, and subclasses can take over custom tags and merge roots.
 */
abstract class XmlInflater {

	/**
	 * Constructors looked up so far, keyed by tag name.
	 */
	private static final HashMap constructorCache  = new HashMap();
	/**
	 * These are the arguments passed to each view's constructor.
	 */
	private final Object[] constructorArgs = new Object[2];
	/**
	 * These are the constructor arguments' types.
	 */
	private static final Class[] constructorParams = new Class[] {
			Context.class, AttributeSet.class
	};

	private final boolean isLocked;

	private Context context;
	private TagFactory factory;
	private String defaultPackage;

	protected XmlInflater(Context context) {
		isLocked = false;
		this.context = context;
	}

	/**
	 * Creates an object from a tag name using the supplied attribute set.
	 * <p>
	 * The factory, if set, is asked first. If <var>name</var> contains a '.' (dot character)
	 * the name of the class is taken as fully qualified, otherwise it is prefixed with the
	 * default package.
	 *
	 * @param name the tag name
	 * @param attrs the attribute set passed to the constructor
	 * @return the newly created object
	 */
	@SuppressWarnings({"unchecked"})
	private final Object createViewFromTag(String name, AttributeSet attrs) {

		try {
			Object view = null;
			// A non-null factory result wins. Null falls through to reflective creation.
			if (factory != null)
				view = factory.create();
			if (view == null) {
				// A tag without a dot gets the default package prepended as is, so the package
				// must end with a dot. For example, "Foo" with "a.b." loads "a.b.Foo".
				if (-1 == name.indexOf('.'))
					view = createViewByName(name, defaultPackage, attrs);
				else
					view = createViewByName(name, null, attrs);
			}
			return view;

		} catch (InflateException e) {
			// Rethrown untouched so it is not wrapped twice. Every other failure is wrapped with
			// the parser position and tag name.
			throw e;

		} catch (ClassNotFoundException e) {
			final InflateException ie = new InflateException(attrs.getPositionDescription() + ": Error inflating class " + name);
			ie.initCause(e);
			throw ie;

		} catch (Exception e) {
			final InflateException ie = new InflateException(attrs.getPositionDescription() + ": Error inflating class " + name);
			ie.initCause(e);
			throw ie;
		}
	}

	/**
	 * Creates an object through the (Context, AttributeSet) constructor of the named class.
	 *
	 * @param name the class name
	 * @param prefix optional package prefix for the class name
	 * @param attrs the attribute set passed to the constructor
	 * @return the newly created object
	 * @throws ClassNotFoundException if the class cannot be loaded
	 */
	private Object createViewByName(String name, String prefix, AttributeSet attrs) throws ClassNotFoundException {

		// The cache is static and keyed by the bare tag name. A name therefore keeps the first
		// class resolved for it, whatever prefix later calls pass.
		Constructor constructor = (Constructor) constructorCache.get(name);

		try {
			if (constructor == null) {
				// Class not found in the cache, see if it's real,
				// and try to add it
				final ClassLoader classLoader = context.getClassLoader();
				final Class clazz = classLoader.loadClass(prefix != null ? prefix + name : name);
				constructor = clazz.getConstructor(constructorParams);
				constructorCache.put(name, constructor);
			}

			// Slot 0 holds the context, set once in inflate under the lock on this array. Only the
			// attribute slot changes per element.
			constructorArgs[1] = attrs; //the argument array was filled up in the beginning

			return constructor.newInstance(constructorArgs);

		} catch (NoSuchMethodException e) {
			final InflateException ie = new InflateException(attrs.getPositionDescription() + ": Error inflating class " + (prefix !=
					null ? prefix + name : name));
			ie.initCause(e);
			throw ie;

		} catch (ClassNotFoundException e) {
			// Passed up so createViewFromTag wraps it with the tag name.
			throw e;

		} catch (Exception e) {
			final InflateException ie = new InflateException(attrs.getPositionDescription() + ": Error inflating class " + constructor
					.getClass().getName());
			ie.initCause(e);
			throw ie;
		}
	}

	/**
	 * Processes the child elements of a node. Elements not handled by
	 * {@link #onCreateCustomFromTag(XmlPullParser, Object, AttributeSet)} are created via
	 * {@link #createViewFromTag(String, AttributeSet)} and added to the parent.
	 *
	 * @param parser an XML pull parser
	 * @param parentNode the parent node
	 * @param attributes an XML attribute set
	 */
	private void parseChildren(XmlPullParser parser, Object parentNode, AttributeSet attributes) {

		final int depth = parser.getDepth();
		int type;

		try {
			// Stops at the end tag that closes the starting depth, or at the end of the document.
			// Deeper levels are handled by the recursive call.
			while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) && type != XmlPullParser.END_DOCUMENT) {

				if (type != XmlPullParser.START_TAG)
					continue;

				// The subclass gets first pick of each start tag. Otherwise the new node is added
				// to the parent, which must implement ChildAdder or the cast fails.
				if (!onCreateCustomFromTag(parser, parentNode, attributes)) {
					final Object viewNode = createViewFromTag(parser.getName(), attributes);
					((ChildAdder) parentNode).addChild(viewNode);
					// A node is attached to its parent before its own children are parsed.
					parseChildren(parser, viewNode, attributes);
				}
			}

		} catch (XmlPullParserException e) {
			final InflateException ie = new InflateException(e.getMessage());
			ie.initCause(e);
			throw ie;

		} catch (IOException e) {
			final InflateException ie = new InflateException(parser.getPositionDescription() + ": " + e.getMessage());
			ie.initCause(e);
			throw ie;
		}
	}

	public Context getContext() {
		return context;
	}

	protected boolean onCreateCustomFromTag(XmlPullParser parser, Object parent, AttributeSet attributes) throws XmlPullParserException {
		return false;
	}

	/**
	 * Allows a subclass to combine a given root with the root created from the XML.
	 * The returned node receives the parsed children.
	 *
	 * @param givenRoot node that was given to inflate
	 * @param xmlRoot node that was created from the XML document's root tag
	 * @return the node to use as root
	 */
	protected ChildAdder onMergeRoots(ChildAdder givenRoot, ChildAdder xmlRoot) {
		return xmlRoot;
	}

	/**
	 * Inflates a hierarchy from the specified XML resource. Throws
	 * InflateException if there is an error.
	 *
	 * @param resource ID for an XML resource to load
	 * @param root optional root passed to {@link #onMergeRoots(ChildAdder, ChildAdder)}
	 * @return the root node
	 */
	public Object inflate(int resource, ChildAdder root, boolean attachToRoot) {
		final Context context = getContext();
		final XmlResourceParser parser = context.getResources().getXml(resource);
		try {
			return inflate(parser, root, attachToRoot);
		} finally {
			// Closed even when inflation throws.
			parser.close();
		}
	}

	/**
	 * Inflates a hierarchy from the specified XML parser. Throws
	 * InflateException if there is an error.
	 *
	 * @param parser XML parser positioned before the description of the hierarchy
	 * @param root optional root passed to {@link #onMergeRoots(ChildAdder, ChildAdder)}
	 * @return the root node
	 */
	public Object inflate(XmlPullParser parser, ChildAdder root, boolean attachToRoot) {

		// Locking the argument array keeps two inflations on this inflater from overwriting each
		// other's constructor arguments.
		synchronized (constructorArgs) {
			// One attribute set over the parser serves every element. It reflects whichever tag
			// the parser is on when a constructor runs.
			final AttributeSet attributes = Xml.asAttributeSet(parser);
			constructorArgs[0] = context;

			try {
				int type;

				// Look for the root node.
				while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
					// Empty
				}

				// A document with no start tag fails here rather than returning null.
				if (type != XmlPullParser.START_TAG)
					throw new InflateException(parser.getPositionDescription() + ": No start tag found!");

				final String tagName = parser.getName();

				Object view = createViewFromTag(tagName, attributes);
				// The object for the root tag must implement ChildAdder.
				ChildAdder parentNode = onMergeRoots(root, (ChildAdder) view);

				parseChildren(parser, parentNode, attributes);

				return parentNode;

			} catch (InflateException e) {
				throw e;

			} catch (XmlPullParserException e) {
				final InflateException ie = new InflateException(e.getMessage());
				ie.initCause(e);
				throw ie;

			} catch (IOException e) {
				final InflateException ie = new InflateException(parser.getPositionDescription() + ": " + e.getMessage());
				ie.initCause(e);
				throw ie;
			}
		}
	}

	public void setPackage(String packageName) {
		defaultPackage = packageName;
	}
}
