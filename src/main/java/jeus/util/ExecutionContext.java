/*
 * Keeps a per-thread stack of key/value contexts that carry naming data (application, module and
 * component names plus two flags) and can swap the thread's context class loader while a context
 * sits on the stack. push appends a context and, when it holds a CONTEXT_LOADER entry, saves the
 * current loader and installs that one; pop removes the top context and restores the saved loader,
 * so calls must pair up in last-in, first-out order. The static lookups read the stack from top to
 * bottom. A new thread starts with a fresh stack holding one context that copies the parent's
 * topmost naming entries.
 */
package jeus.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExecutionContext {
	public static final String APPLICATION_NAME = "jeus.jndi.app.name";
	public static final String MODULE_NAME = "jeus.jndi.module.name";
	public static final String COMPONENT_NAME = "jeus.jndi.component.name";
	
	public static final String COMP_REFER_MODULE = "jeus.compnamespace.refer.modulenamespace";
	
	public static final String APPLICATION_INDEX = "jeus.jndi.app.index";
	public static final String EAR = "jeus.jndi.ear";
	public static final String APP_NAMING_ENVIRONMENT = "jeus.jndi.app.naming.environment";
	public static final String LOGGER = "jeus.logger";
	public static final String CONTEXT_LOADER = "jeus.contextloader";
	public static final String JNDI_PROPERTIES_KEY = "JNDI_PROPERTIES";

	/**
	 * A single static instance shared by all callers; each thread sees its own list, whose last
	 * element is the top of the stack.
	 */
	protected static ExecutionContextThreadLocal executionContextStack = new ExecutionContextThreadLocal();

	static class ExecutionContextThreadLocal extends InheritableThreadLocal<List<ExecutionContext>> {
		protected List<ExecutionContext> initialValue() {
			return new ArrayList<ExecutionContext>();
		}

		/**
		 * Runs in the parent thread when a child thread is created and builds a new list, so the
		 * two threads never share one. Only the five naming entries are copied, not the class
		 * loader or any saved loader. An empty parent stack gives an empty child stack. Because
		 * getComponentName returns "" when absent, the child then stores "" for the component
		 * name, and missing flags are stored as Boolean false.
		 */
		protected List<ExecutionContext> childValue(List<ExecutionContext> parentValue) {
			List<ExecutionContext> stack = new ArrayList<ExecutionContext>();
			
			ExecutionContext newExecutionContext = new ExecutionContext();
			
			// A child thread inherits the naming information of the parent's topmost context
			if(parentValue.size() > 0){
				ExecutionContext parentExecutionContext = parentValue.get(parentValue.size() - 1);
				newExecutionContext.put(APPLICATION_NAME, parentExecutionContext.getApplicationName());
				newExecutionContext.put(MODULE_NAME, parentExecutionContext.getModuleName());
				newExecutionContext.put(COMPONENT_NAME, parentExecutionContext.getComponentName());
				newExecutionContext.put(EAR, parentExecutionContext.isEAR());
				newExecutionContext.put(COMP_REFER_MODULE, parentExecutionContext.isCompNSReferModuleNS());
				
				stack.add(newExecutionContext);
			}
			return stack;
		}
	}

	protected Map<String, Object> context;

	protected ClassLoader previousLoader;

	private boolean loaderPushed;

	public ExecutionContext() {
		this.context = new HashMap<String, Object>();
	}

	/**
	 * Copies the given map, so later puts into the caller's map do not reach this context.
	 */
	public ExecutionContext(Map<String, Object> context) {
		this.context = new HashMap<String, Object>(context);
	}

	/**
	 * The context is added before the loader swap. loaderPushed records that this push changed the
	 * loader, so pop restores only what this push replaced. A CONTEXT_LOADER value that is not a
	 * ClassLoader throws ClassCastException after the context is already on the stack.
	 */
	public static void push(ExecutionContext context) {
		
		List<ExecutionContext> stacks = executionContextStack.get();
		stacks.add(context);

		if (context.containsKey(CONTEXT_LOADER)) {
			Thread currentThread = Thread.currentThread();
			context.previousLoader = currentThread.getContextClassLoader();
			context.loaderPushed = true;
			currentThread.setContextClassLoader((ClassLoader) context.get(CONTEXT_LOADER));
		}
	}

	public static void push(Map<String, Object> context) {
		push(new ExecutionContext(context));
	}

	/**
	 * Returns null on an empty stack rather than throwing. The restored loader is the one saved at
	 * push time, so popping out of order would leave the thread with the wrong loader.
	 */
	public static ExecutionContext pop() {
		List<ExecutionContext> list = executionContextStack.get();
		if (list.isEmpty()) {
			return null;
		}

		ExecutionContext context = list.remove(list.size() - 1);

		if (context.loaderPushed) {
			Thread currentThread = Thread.currentThread();
			currentThread.setContextClassLoader(context.previousLoader);
			context.previousLoader = null;
			context.loaderPushed = false;
		}

		return context;
	}

	/**
	 * The first non-null value from the top wins, and a stored null does not hide lower contexts:
	 * for a stack [A{k=1}, B{k=null}] the result is 1.
	 */
	public static Object getFromContextStacks(String key) {
		List<ExecutionContext> list = executionContextStack.get();

		for (int i = list.size() - 1; i >= 0; i--) {
			ExecutionContext context = list.get(i);
			Object obj = context.get(key);
			if (obj != null) {
				return obj;
			}
		}

		return null;
	}

	/**
	 * Returns one element per context, top first, including nulls, so the list size always equals
	 * the stack depth.
	 */
	public static List<Object> getValuesInContextStacks(String key) {
		List<ExecutionContext> list = executionContextStack.get();
		List<Object> values = new ArrayList<Object>();

		for (int i = list.size() - 1; i >= 0; i--) {
			ExecutionContext context = list.get(i);
			values.add(context.get(key));
		}

		return values;
	}

	/**
	 * Never returns null; on an empty stack it creates a blank context and pushes it, and that
	 * context stays on the stack until something pops it.
	 */
	public static ExecutionContext getExecutionContext() {
		List<ExecutionContext> list = executionContextStack.get();
		ExecutionContext ec = null;
		if (list.size() == 0) {
			ec = new ExecutionContext();
			push(ec);
		} else {
			ec = list.get(list.size() - 1);
		}
		return ec;
	}

	public boolean containsKey(String key) {
		return context.containsKey(key);
	}

	public Object get(String key) {
		return context.get(key);
	}

	/**
	 * Returns "" when unset, while getApplicationName and getModuleName return null.
	 */
	public String getComponentName() {
		String componentName = (String) context.get(COMPONENT_NAME);
		return componentName == null ? "" : componentName;
	}

	public String getApplicationName() {
		return (String) context.get(APPLICATION_NAME);
	}

	public String getModuleName() {
		return (String) context.get(MODULE_NAME);
	}

	public String getApplicationIndex() {
		return (String) context.get(APPLICATION_INDEX);
	}

	/**
	 * An absent entry gives false; a value that is not a Boolean throws ClassCastException.
	 */
	public boolean isEAR() {
		Object value = context.get(EAR);
		return value != null && ((Boolean) value).booleanValue();
	}

	public boolean isCompNSReferModuleNS() {
		Object value = context.get(COMP_REFER_MODULE);
		return value != null && ((Boolean) value).booleanValue();
	}

	public Object getApplicationNamingEnvironment() {
		Object value = context.get(APP_NAMING_ENVIRONMENT);
		if (value != null)
			return value;
		return null;
	}

	/**
	 * Writes the same key that getComponentName and getName read.
	 */
	public void setName(String name) {
		context.put(COMPONENT_NAME, name);
	}

	public String getName(){
		String name = (String)context.get(COMPONENT_NAME);
		return name == null ? "" : name;
	}
	
	public void put(String key, Object value) {
		context.put(key, value);
	}
}
