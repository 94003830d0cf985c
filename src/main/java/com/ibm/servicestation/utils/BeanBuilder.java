/*
 * Builds a tree of Java objects from an XML document by acting as a SAX content handler.
 * startElement picks or creates an object for each element, applies its attributes as properties
 * and pushes a Context on a stack, while characters appends text to the Context on top. endElement
 * pops that Context, hands its text to an addText(String) method and then attaches the object to
 * its parent through an addX or setX method found by reflection. Elements named help, setProperty
 * and callMethod push no Context. Objects given an id in the builder namespace are kept in a
 * registry that later refid attributes read, so call buildBean before getBean or getBeanRegistry.
 */
package com.ibm.servicestation.utils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.Bundle;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class BeanBuilder extends DefaultHandler {

	/**
	 * Parse state for one open element. The parent links form a chain up to the root, which the
	 * path, the parent bean and prefix lookups walk.
	 */
	public class Context {
		private Attributes atts;
		private Object bean;
		private String localname;
		private String nsuri;
		private Context parent;
		private String qname;
		/**
		 * Created lazily by getText; when the bean is itself a StringBuffer, this field and the
		 * bean are the same buffer.
		 */
		private StringBuffer sb;

		public Attributes getAttributes() {
			return atts;
		}

		public Object getBean() {
			return bean;
		}

		public String getLocalName() {
			return localname;
		}

		public String getNameSpaceUri() {
			return nsuri;
		}

		/**
		 * Checks the builder's single prefix map first, then asks each ancestor in turn. Since
		 * every ancestor reads that same map, a prefix that is not mapped there yields null once
		 * the walk reaches the root.
		 */
		public String getNameSpaceUri(String prefix) {
			String nsuri = null;
			if (nsuris != null) {
				nsuri = nsuris.get(prefix);
			}
			if (nsuri == null && parent != null) {
				nsuri = parent.getNameSpaceUri(prefix);
			}
			return nsuri;
		}

		public Object getParentBean() {
			if (parent == null)
				return null;
			return parent.bean;
		}

		public Context getParentContext() {
			return parent;
		}

		/**
		 * Builds the path from the root down, e.g. a root element beans with a child item gives
		 * /beans/item.
		 */
		public String getPath() {
			StringBuffer sb = new StringBuffer();
			if (parent != null)
				sb.append(parent.getPath());
			sb.append("/");
			sb.append(qname);
			return sb.toString();
		}

		public String getQname() {
			return qname;
		}

		/**
		 * When createBean finds nothing, startElement stores a fresh StringBuffer as the bean, so
		 * the text gathered here becomes the bean itself.
		 */
		public StringBuffer getText() {
			if (sb == null) {
				if (bean instanceof StringBuffer)
					sb = (StringBuffer) bean;
				else
					sb = new StringBuffer();
			}
			return sb;
		}

		public boolean isRootElement() {
			return parent == null;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Context [atts=");
			builder.append(atts);
			builder.append(", bean=");
			builder.append(bean);
			builder.append(", localname=");
			builder.append(localname);
			builder.append(", nsuri=");
			builder.append(nsuri);
			builder.append(", parent=");
			builder.append(parent);
			builder.append(", qname=");
			builder.append(qname);
			builder.append(", getPath()=");
			builder.append(getPath());
			builder.append(", getText()=");
			builder.append(getText());
			builder.append(", isRootElement()=");
			builder.append(isRootElement());
			builder.append("]");
			return builder.toString();
		}
	}

	/**
	 * Splits an attribute qname at its first colon, e.g. bb:id gives prefix bb and name id;
	 * without a colon, name equals qname and prefix stays null.
	 */
	class QualifiedName {

		String name;
		String prefix;
		String qname;

		QualifiedName(String qname) {
			this.qname = qname;
			this.name = qname;

			int p = qname.indexOf(":");
			if (p > -1) {
				try {
					prefix = qname.substring(0, p);
					name = qname.substring(p + 1);
				} catch (Exception e) {
				}
			}
		}

		/**
		 * With no prefix, or a prefix that is not mapped, falls back to the element's own
		 * namespace URI. As a result, unprefixed attributes on an element in the builder namespace
		 * count as builder attributes.
		 */
		String getNameSpaceUri(Context ctx) {
			if (prefix != null) {
				String nsuri = ctx.getNameSpaceUri(prefix);
				if (nsuri != null)
					return nsuri;
			}
			return ctx.getNameSpaceUri();
		}

	}

	/**
	 * Parameter list used by setBeanText when it looks up a public addText(String).
	 */
	private static final Class<?>[] ADDTEXT_METHOD_PARAMETERS = { String.class };

	public static final String ATTR_CLASS = "class";

	public static final String BEANBUILDER_NSURI = "http://www.ibm.com/beanbuilder/syntax";

	public static final String ELEM_HELP = "help";

	public static final String METHOD_ADDTEXT = "addText";
	public static final String METHOD_CALLMETHOD = "callMethod";
	public static final String METHOD_SETPROPERTY = "setProperty";

	public static final String NAME_ATTR = "name";

	/**
	 * Sentinel bean; endElement returns early for a Context holding it and skips both text and
	 * attachment.
	 */
	private static final Object NULL_BEAN = new Object();

	public static final String PREFIX_ADD = "add";

	public static final String PREFIX_CREATE = "create";

	public static final String PREFIX_SET = "set";

	public static final String VALUE_ATTR = "value";

	/**
	 * Returns from unchanged when it is null or already a toType. Otherwise it constructs a toType
	 * through a constructor that takes from's exact class, e.g. the String 3 aimed at int becomes
	 * new Integer("3"). Primitive targets are boxed first, because a primitive class has no
	 * constructor.
	 */
	public static Object coerceObject(Object from, Class<?> toType) throws InvocationTargetException,
			NoSuchMethodException, InstantiationException, IllegalAccessException {
		if (from != null && !toType.isInstance(from)) {
			if (toType.isPrimitive()) {
				toType = convertPrimitive(toType);
			}
			try {
				Constructor<?> c = toType.getDeclaredConstructor(from.getClass());
				from = c.newInstance(from);
			} catch (NoSuchMethodException e) {
				throw new NoSuchMethodException("Cannot convert " + from + " to " + toType);
			}
		}
		return from;
	}

	/**
	 * Maps each of the eight primitive types to its wrapper; any other class, void included, comes
	 * back unchanged.
	 */
	static Class<?> convertPrimitive(Class<?> clazz) {
		if (clazz == int.class)
			return Integer.class;
		else if (clazz == boolean.class)
			return Boolean.class;
		else if (clazz == long.class)
			return Long.class;
		else if (clazz == char.class)
			return Character.class;
		else if (clazz == byte.class)
			return Byte.class;
		else if (clazz == short.class)
			return Short.class;
		else if (clazz == float.class)
			return Float.class;
		else if (clazz == double.class)
			return Double.class;
		return clazz;
	}

	/**
	 * Searches declared methods of each class from clazz upward. A same-named method with no
	 * parameters wins at once. Otherwise every argument but the last must be an instance of its
	 * declared type. If the last argument's class equals the declared type, that method returns at
	 * once; if it is merely assignable, the method is kept as prime, and any other match is kept
	 * as second, so coerceObject can still convert the argument later. Within one class prime
	 * beats second before the search moves to the superclass.
	 */
	private static Method findMethod(Class<?> clazz, String name, Object... params) {
		Method prime = null;
		Method second = null;

		// The methods declared on Object itself are never searched.
		while (clazz != Object.class) {
			Method[] methods = clazz.getDeclaredMethods();
			for (Method method : methods) {
				if (name.equals(method.getName())) {
					Class<?>[] types = method.getParameterTypes();
					if (types.length == params.length) {
						if (types.length == 0)
							return makeAccessible(method);
						int n = params.length - 1;
						boolean ok = true;
						for (int i = 0; i < n; i++) {
							if (!types[i].isInstance(params[i])) {
								ok = false;
								break;
							}
						}
						if (ok) {
							if (types[n] == params[n].getClass())
								return makeAccessible(method);
							else if (types[n].isInstance(params[n]))
								prime = method;
							else
								second = method;
						}
					}
				}
			}
			if (prime != null)
				return makeAccessible(prime);
			if (second != null)
				return makeAccessible(second);
			clazz = clazz.getSuperclass();
		}
		return null;
	}

	/**
	 * Finds only public methods, inherited ones included; a missing method or a security refusal
	 * gives null, so setBeanText skips beans without addText.
	 */
	private static Method getMethod(Class<?> clazz, String methodName, Class<?>[] parameterTypes) {
		try {
			return makeAccessible(clazz.getMethod(methodName, parameterTypes));
		} catch (SecurityException | NoSuchMethodException e) {
			return null;
		}
	}

	/**
	 * Methods found through getDeclaredMethods may be private or protected and need setAccessible
	 * before invoke.
	 */
	private static Method makeAccessible(Method m) {
		int modifiers = m.getModifiers();
		if (!Modifier.isPublic(modifiers))
			m.setAccessible(true);
		return m;
	}

	static final String COPYRIGHT =
			"Example Vendor Confidential\n"
			+ "Technical Support Appliance Version 2 Release 11 Modification 0\n"
			+ "(C) Copyright Example Vendor 2011, 2022";

	private Bundle bundle;

	private EntityResolver entityResolver;

	/**
	 * Stack of open element Contexts. Its top receives characters and becomes the parent of the
	 * next element that starts.
	 */
	private final Stack<Context> frames = new Stack<Context>();

	/**
	 * When true, methodName turns each character after the first that is not a letter or digit
	 * into an underscore; when false, such characters are dropped.
	 */
	private boolean isReplace = true;

	private Locator locator;

	/**
	 * Attributes of the element currently being started, read by handleHelp and handleSetProperty.
	 */
	private Attributes elementAtts;

	/**
	 * Caches the capitalized form of each name without its prefix, so one entry serves the add,
	 * set and create lookups alike.
	 */
	private Map<String, String> methodNameLookup = new HashMap<String, String>();

	/**
	 * Prefix-to-URI map shared by the whole parse; filled by startPrefixMapping and emptied entry
	 * by entry in endPrefixMapping.
	 */
	private Map<String, String> nsuris;

	/**
	 * Stays null until setBeanProperties meets the first id in the builder namespace.
	 */
	private Map<String, Object> registry;

	/**
	 * Either the object passed to buildBean or, failing that, the first non-null bean createBean
	 * returns.
	 */
	private Object root;

	private InputSource source;

	private boolean strict;

	public BeanBuilder(Bundle bundle, InputSource source) {
		this.bundle = bundle;
		this.source = source;

	}

	/**
	 * If the bundle has no such resource, source stays null.
	 */
	public BeanBuilder(Bundle bundle, String resource) {
		this.bundle = bundle;
		URL url = bundle.getResource(resource);
		if (url != null)
			this.source = new InputSource(url.toString());
	}

	public BeanBuilder(Bundle bundle, URL resource) {
		this(bundle, new InputSource(resource.toString()));
	}

	/**
	 * Without a bundle, instantiate loads classes through this class's own class loader.
	 */
	public BeanBuilder(URL resource) {
		this((Bundle) null, resource);
	}

	/**
	 * Strings are passed to the parent in place of text-only StringBuffer beans. A missing parent
	 * bean is skipped silently unless strict is set.
	 */
	protected void addBean(Context ctx) throws Exception {
		Object pbean = ctx.getParentBean();
		String qname = ctx.getQname();
		if (pbean == null) {
			if (!strict)
				return;
			throw new NullPointerException("Missing parent for \"" + qname + "\"");
		}
		Object bean = ctx.getBean();
		if (bean instanceof StringBuffer) {
			bean = bean.toString();
		}
		addObject(pbean, qname, bean);
	}

	/**
	 * Tries addName and then setName with the child as the only argument, converting it to the
	 * found parameter type. Exceptions thrown inside the method are unwrapped and rethrown as they
	 * are.
	 */
	private void addObject(Object bean, String name, Object obj) throws Exception {
		Method m = findAddMethod(bean.getClass(), name, obj);
		if (m == null) {
			if (!strict)
				return;
			throw new NoSuchMethodException("Could not find method to add \"" + name + "\" in class \""
					+ bean.getClass() + "\"");
		}
		try {
			Class<?>[] types = m.getParameterTypes();
			m.invoke(bean, coerceObject(obj, types[0]));
		} catch (InvocationTargetException e) {
			throw (Exception) e.getTargetException();
		}
	}

	public void buildBean() throws SAXException, IOException {
		buildBean(null);
	}

	/**
	 * Clears the registry and the stack so one builder can run more than once. A non-null argument
	 * is used as the root element's bean instead of one created from its attributes.
	 */
	public void buildBean(Object OSRoot) throws SAXException, IOException {
		this.registry = null;
		this.frames.clear();
		this.root = OSRoot;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			// Namespace awareness makes the parser report prefix mappings, which builder-namespace
			// attributes are matched against.
			factory.setNamespaceAware(true);

			SAXParser parser = factory.newSAXParser();
			XMLReader reader = parser.getXMLReader();
			if (entityResolver != null)
				reader.setEntityResolver(entityResolver);
			reader.setContentHandler(this);
			reader.parse(source);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text always goes to the nearest open Context, so text inside help or setProperty
		// elements joins the enclosing element's text; text with no open element is dropped.
		if (!frames.isEmpty()) {
			Context ctx = frames.peek();
			ctx.getText().append(ch, start, length);
		}
	}

	/**
	 * Picks the element's bean in this order: a builder-namespace refid naming a registered bean,
	 * then a class attribute loaded and built with its no-arg constructor, then createName() on
	 * the parent bean. Returns null when none applies.
	 */
	protected Object createBean(Context ctx) throws Exception {
		String clazz = null;
		Attributes atts = ctx.getAttributes();
		int len = atts.getLength();
		for (int i = 0; i < len; i++) {
			String qname = atts.getQName(i);
			String value = atts.getValue(i);
			QualifiedName qn = new QualifiedName(qname);
			if (BEANBUILDER_NSURI.equals(qn.getNameSpaceUri(ctx))) {
				if ("refid".equals(qn.name)) {
					if (registry != null) {
						Object b = registry.get(value);
						if (b != null)
							return b;
					}
				} else if ("class".equals(qn.name)) {
					clazz = value.toString();
					continue;
				}
			}
			// A plain class attribute works as well, and a later class attribute overrides an
			// earlier one.
			if (ATTR_CLASS.equals(qname)) {
				clazz = value.toString();
			}
		}
		if (clazz != null)
			try {
				return instantiate(clazz);
			} catch (ClassNotFoundException e) {
				throw new ClassNotFoundException("Error class \"" + clazz + "\" not found for tag \"" + ctx.getQname()
						+ "\"");
			} catch (Exception e) {
				throw new SAXParseException("Error creating class \"" + clazz + "\" for tag \"" + ctx.getQname() + "\"",
						getLocator(), e);
			}
		// The element qname names the factory, e.g. an element item calls createItem() with no
		// arguments on the parent bean.
		Object parentBean = ctx.getParentBean();
		if (parentBean != null) {
			Method m = findCreateMethod(parentBean.getClass(), ctx.getQname());
			if (m != null) {
				try {
					return m.invoke(parentBean);
				} catch (InvocationTargetException e) {
					throw (Exception) e.getTargetException();
				}
			}
		}
		return null;
	}

	@Override
	public void endElement(String nsuri, String localname, String qname) throws SAXException {
		// These elements pushed no Context in startElement, so popping here would take the
		// parent's frame off the stack.
		if (ELEM_HELP.equalsIgnoreCase(qname) || METHOD_SETPROPERTY.equalsIgnoreCase(qname)) {
			// do nothing
		} else if (METHOD_CALLMETHOD.equalsIgnoreCase(qname)) {
			// do nothing
		} else {
			if (!frames.isEmpty()) {
				Context ctx = frames.pop();

				if (ctx.bean == NULL_BEAN) {
					return;
				}
				try {
					// The text is set before attachment, so the parent receives a child whose
					// content is already in place.
					setBeanText(ctx);
				} catch (Exception e) {
					throw new SAXParseException("Error setting bean text for \"" + qname + "\"!", locator, e);
				}

				Context parent = ctx.getParentContext();

				// The root element has no parent; its bean is kept only in root.
				if (parent != null) {
					try {
						addBean(ctx);
					} catch (Exception e) {
						System.out.println("Error adding bean for \"" + qname + "\" to class \"" + ctx.bean.getClass()
								+ "\"");
						throw new SAXParseException("Error adding bean for \"" + qname + "\" to class \""
								+ ctx.bean.getClass() + "\"", locator, e);
					}
				}
			}

		}
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		if (nsuris != null) {
			nsuris.remove(prefix);
		}
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		super.error(e);
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		// Sends fatal errors through error, so a subclass that overrides error sees both kinds.
		error(e);
	}

	/**
	 * e.g. a child element item holding a String looks for addItem and then setItem.
	 */
	private Method findAddMethod(Class<?> clazz, String name, Object param) {
		Method m = findMethod(clazz, methodName(PREFIX_ADD, name), param);
		if (m == null) {
			m = findMethod(clazz, methodName(PREFIX_SET, name), param);
		}
		return m;
	}

	private Method findCreateMethod(Class<?> clazz, String type) {
		return findMethod(clazz, methodName(PREFIX_CREATE, type));
	}

	/**
	 * Tries setName(value) first, then a generic two-argument setProperty(name, value).
	 */
	private Method findSetPropertyMethod(Class<?> clazz, String name, Object param) {
		Method m = findMethod(clazz, methodName(PREFIX_SET, name), param);
		if (m == null) {
			m = findMethod(clazz, METHOD_SETPROPERTY, name, param);
		}
		return m;
	}

	public Object getBean() {
		return root;
	}

	/**
	 * Never returns null; until some id is registered, a new empty map comes back each time and
	 * changes to it are not kept.
	 */
	public Map<String, Object> getBeanRegistry() {
		if (registry == null)
			return new HashMap<String, Object>();
		return registry;
	}

	public Locator getLocator() {
		return locator;
	}

	/**
	 * Prints to standard error the element names the enclosing bean accepts, shown as <X/>: every
	 * public addX method with one parameter and every createX method with none. Setting detailed
	 * to true adds the bean's class and each method's signature.
	 */
	protected void handleHelp(Context ctx) {
		Attributes atts = elementAtts;
		Object bean = ctx == null ? null : ctx.getBean();
		Locator locator = getLocator();

		int addlen = PREFIX_ADD.length();
		int createlen = PREFIX_CREATE.length();

		// A missing detailed attribute gives null, which Boolean reads as false.
		boolean showdetails = new Boolean(atts.getValue("detailed"));

		System.err.println("");
		System.err.println("***************************************************");
		System.err.println("Context-Sensitive help: ");
		if (locator != null) {
			System.err.println("  System id     : " + locator.getSystemId());
			System.err.println("  Location      : Line(" + locator.getLineNumber() + "), Column("
					+ locator.getColumnNumber() + ")");
		}
		if (showdetails && bean != null)
			System.err.println("  Context Class : " + bean.getClass().getName());
		System.err.println("");
		System.err.println("Legal elements include the following:");
		System.err.println("");
		Method[] methods = bean == null ? new Method[0] : bean.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			String name = methods[i].getName();
			Class<?>[] types = methods[i].getParameterTypes();
			if (name.startsWith(PREFIX_ADD) && types.length == 1) {
				System.err.println("<" + name.substring(addlen) + "/>");
				if (showdetails)
					System.err.println("  implemented by " + methods[i]);
				System.err.println("");
			} else if (name.startsWith(PREFIX_CREATE) && types.length == 0) {
				System.err.println("<" + name.substring(createlen) + "/>");
				if (showdetails)
					System.err.println("  implemented by " + methods[i]);
				System.err.println("");
			}
		}
		System.err.println("***************************************************");
		System.err.println("");
	}

	protected void handleProcessingInstruction(Context ctx, String target, String data) throws Exception {
		// do nothing
	}

	/**
	 * Applies the name and value attributes of a setProperty element to the enclosing bean,
	 * skipping a name of class. It needs an enclosing element, because ctx is dereferenced.
	 */
	protected void handleSetProperty(Context ctx) throws Exception {
		Attributes atts = elementAtts;
		Object bean = ctx.getBean();

		String name = atts.getValue(NAME_ATTR);
		String value = atts.getValue(VALUE_ATTR);

		if (isIgnoredAtt(bean, name, value))
			return;

		setProperty(bean, name, value);

	}

	/**
	 * Loads through the bundle when there is one, otherwise through this class's loader; the class
	 * needs an accessible no-arg constructor.
	 */
	private Object instantiate(String clazz) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		Class<?> c = null;
		if (bundle == null) {
			c = getClass().getClassLoader().loadClass(clazz);
		} else {
			c = bundle.loadClass(clazz);
		}
		return c.newInstance();
	}

	/**
	 * Hook for subclasses; by default only the plain class attribute, which createBean has already
	 * used, is skipped.
	 */
	protected boolean isIgnoredAtt(Object bean, String name, Object value) {
		return ATTR_CLASS.equals(name);
	}

	public boolean isStrict() {
		return strict;
	}

	/**
	 * Capitalizes the first character and joins the given prefix, e.g. prefix add and name my-item
	 * give addMy_item, or addMyitem when isReplace is false.
	 */
	private String methodName(String prefix, String name) {
		String methodName = methodNameLookup.get(name);
		if (methodName == null) {
			StringBuffer s = new StringBuffer();
			s.append(Character.toUpperCase(name.charAt(0)));
			int sz = name.length();
			for (int i = 1; i < sz; i++) {
				char c = name.charAt(i);
				if (!Character.isLetterOrDigit(c)) {
					if (!isReplace)
						continue;
					c = '_';
				}

				s.append(c);
			}
			methodName = s.toString();
			methodNameLookup.put(name, methodName);
		}
		return prefix + methodName;
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
		try {
			// Processing instructions get no Context, so an overriding hook receives null.
			handleProcessingInstruction(null, target, data);
		} catch (Exception e) {
			throw new SAXParseException("Error handing processing instruction \"<?" + target + " " + data + "?>\"",
					getLocator(), e);
		}
	}

	/**
	 * A builder-namespace id registers the bean under its value for later refid lookups, and other
	 * builder-namespace attributes are skipped. The rest go to setProperty unless isIgnoredAtt
	 * rejects them.
	 */
	protected void setBeanProperties(Context ctx) throws Exception {
		Attributes atts = ctx.getAttributes();
		Object bean = ctx.getBean();

		String qname, value;
		int len = atts.getLength();
		for (int i = 0; i < len; i++) {
			qname = atts.getQName(i);
			value = atts.getValue(i);
			QualifiedName qn = new QualifiedName(qname);
			if (BEANBUILDER_NSURI.equals(qn.getNameSpaceUri(ctx))) {
				if ("id".equals(qn.name)) {
					if (registry == null) {
						registry = new HashMap<String, Object>();
					}
					// When an id repeats, the bean registered last replaces the earlier one.
					registry.put(value, bean);
				}
			} else if (!isIgnoredAtt(bean, qname, value)) {
				setProperty(bean, qname, value);
			}
		}
	}

	/**
	 * Passes the collected text, which may be empty, to the bean's public addText(String) if it
	 * has one.
	 */
	protected void setBeanText(Context ctx) throws Exception {
		Object bean = ctx.getBean();
		Method m = getMethod(bean.getClass(), METHOD_ADDTEXT, ADDTEXT_METHOD_PARAMETERS);
		if (m != null) {
			try {
				m.invoke(bean, ctx.getText().toString());
			} catch (InvocationTargetException e) {
				throw (Exception) e.getTargetException();
			}
		}
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	public void setEntityResolver(EntityResolver resolver) {
		this.entityResolver = resolver;
	}

	/**
	 * Does nothing when no method matches. A one-parameter method gets the converted value, a
	 * two-parameter one gets the name and the converted value, e.g. count="3" with setCount(int)
	 * ends in setCount(3) through new Integer("3").
	 */
	private void setProperty(Object bean, String name, Object value) throws Exception {
		Method m = findSetPropertyMethod(bean.getClass(), name, value);
		if (m != null) {
			try {
				Class<?>[] types = m.getParameterTypes();
				if (types.length == 1)
					m.invoke(bean, coerceObject(value, types[0]));
				else if (types.length == 2)
					m.invoke(bean, name, coerceObject(value, types[1]));
			} catch (InvocationTargetException e) {
				throw (Exception) e.getTargetException();
			}
		}
	}

	public void setStrict(boolean strict) {
		this.strict = strict;
	}

	@Override
	public void startElement(String nsuri, String localname, String qname, Attributes atts) throws SAXParseException {

		Context parent = null;
		// Stored before the branch, because handleHelp and handleSetProperty read the current
		// attributes from this field rather than from a Context.
		elementAtts = atts;
		if (!frames.isEmpty())
			parent = frames.peek();
		if (ELEM_HELP.equalsIgnoreCase(qname)) {
			handleHelp(parent);
		} else if (METHOD_SETPROPERTY.equalsIgnoreCase(qname)) {
			try {
				handleSetProperty(parent);
			} catch (Exception e) {
				throw new SAXParseException("Error setting bean properties for \"" + qname + "\"!", getLocator(), e);
			}
		} else if (METHOD_CALLMETHOD.equalsIgnoreCase(qname)) {
			// do nothing
		} else {
			Context ctx = new Context();
			ctx.nsuri = nsuri;
			ctx.localname = localname;
			ctx.qname = qname;
			ctx.atts = atts;
			ctx.parent = parent;

			// A root passed to buildBean replaces creation for the root element, but its
			// attributes are still applied below.
			if (parent == null && root != null) {
				ctx.bean = root;
			} else {
				try {
					ctx.bean = createBean(ctx);
				} catch (Exception e) {
					e.printStackTrace();
					throw new SAXParseException("Error creating bean for \"" + qname + "\"!", locator, e);
				}
				// May store null; the next element then tries again, so root ends up as the first
				// non-null bean created.
				if (root == null)
					root = ctx.bean;
			}

			// A bean-less element gets a buffer that gathers its text, and its attributes are not
			// applied.
			if (ctx.bean == null) {
				ctx.bean = new StringBuffer();
			} else {
				try {
					setBeanProperties(ctx);
				} catch (Exception e) {
					throw new SAXParseException("Error setting bean attributes for \"" + qname + "\"!", locator, e);
				}
			}

			// Pushed last, so during createBean and setBeanProperties the top of the stack is
			// still the parent.
			frames.push(ctx);
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		if (nsuris == null) {
			nsuris = new HashMap<String, String>();
		}
		// Redeclaring a prefix overwrites the URI it had before.
		nsuris.put(prefix, uri);
	}

}
