package ezc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class EzcContainer {
	/**
	 * Each constant ends in a comma so features can be joined by concatenation, e.g. SINGLETON +
	 * LAZY gives "SINGLETON,LAZY,".
	 */
	public static final String FEATURE_SINGLETON = "SINGLETON,";
	public static final String FEATURE_LAZY = "LAZY,";
	public static final String FEATURE_PRIVATE = "PRIVATE,";
	
	private ContainerContext _containerContext;
	private Registry _containerData = new Registry();

	public EzcContainer(ContainerContext ec){
		_containerContext = ec;
	}
	
	public EzcContainer(){
		this(new DefaultContainerContext());
	}
	
	/**
	 * This method setup the context. This context provides methods for retrieving dependencies for the 
	 * component that is associated with a particular context.
	 * 
	 * @param componentDescriptor descriptor of the component the context is created for.
	 * @return the context holding the resolved dependancies.
	 */
	private ComponentContext createComponentContext(final ComponentDescriptor componentDescriptor){
		//Setup context for this component
		final HashMap dependancies = new HashMap();
		
		//Get dependancies
		for (Iterator iter = componentDescriptor.getDepMap().keySet().iterator(); iter.hasNext();) {
			Object depKey = iter.next();
			Object dependancy = componentDescriptor.getDepMap().get(depKey);
			
			if(dependancy instanceof String){
				// A String value is a component key, resolved each time an instance is built. This
				// path skips the public check, so private components can still be injected.
				dependancy = new Reference((String) dependancy).getComponent();	
			}
				
			dependancies.put(depKey, dependancy);
		}
		
		return new ComponentContext(){
			public Iterator getDependanyKeys() {
				return dependancies.keySet().iterator();
			}
			public Object getDependency(String name) {
				return dependancies.get(name);
			}
		};
	}

	private boolean isKeyVacant(String key){
		//Talk to reference
		Reference ref = new Reference(key);
		return ref.isVacant();
	}
	
	/**
	 * Adds a subcontainer under a given prefix.
	 * 
	 * Note: Cyclical inclusions cannot be established, ie. Container A to B then Container B to A is not allowed.
	 * 
	 * @param prefix the prefix associated with this subcontainer.
	 * @param container container to be added. 
	 */
	public void addContainer(String prefix,  EzcContainer container) {
		// Rejects this container itself, or any container that already reaches this one through
		// its subcontainers.
		if(container.hasContainer(this)){
			throw new EzcException("Cannot add subcontainer so that cycles are formed. Container has parent as subcontainer already.");
		}
			
		_containerData.addContainer(prefix, container);
	}
	
	/**
	 * @param key key of the component.
	 * 
	 * @return true if component bound to key is public, false otherwise. 
	 */
	private boolean isPublic(String key){
		//Talk to reference
		Reference ref = new Reference(key);
		return ref.isPublic();	
	}
		
	/**
	 * @param key key of the component, optionally in the format <PREFIX>-<KEY>.
	 * 
	 * @return the component bound to the key, if it is public.
	 */
	public final Object getComponent(String key){
		//Talk to reference
		Reference ref = new Reference(key);
		//Make sure its public before allowing access to it
		if(ref.isPublic())
			return ref.getComponent();
		else{
			// Also thrown when the key names no component; getComponentDescriptor throws before
			// the public check.
			throw new EzcException("Component by key: " + key + " is not public");
		}
			
	}
	
	private Object createNewInstance(ComponentDescriptor cD){
		String name = cD.getName();
		
		try{
			_containerContext.logDebug("Creating new instance for component: " + name + ". Class: " + cD.getImplClazz().getName() + " . . .");
			
			//Create and return
			Object retVal = _containerContext.createComponent(name,  createComponentContext(cD), cD.getImplClazz());
			
			_containerContext.logDebug("Creating new instance for component: " + name + ". Class: " + cD.getImplClazz().getName() + " . . . done!");
			
			return retVal;
		} catch (Exception e) {
			throw new EzcException("Failed creating new instance for component: " + name, e);
		}
	}
	
	/**
	 * Adds the interfaces of the given class, its superclasses and their superinterfaces to the list.
	 * @param clazz class to add the interfaces of, may be null.
	 * @param interfaces list to add to.
	 * @return the list.
	 */
	static List addInterfaces(Class clazz, List interfaces){
		// Order: the class's declared interfaces, each followed depth-first by its
		// superinterfaces, then the same for each superclass. An interface reached by two paths is
		// listed twice.
		if(null == clazz) return interfaces;
		Class[] declared = clazz.getInterfaces();
		interfaces.addAll(Arrays.asList(declared));
		for (int i = 0; i < declared.length; i++) {
			addInterfaces(declared[i], interfaces);
		}
		return addInterfaces(clazz.getSuperclass(), interfaces);
	}
	
	/**
	 * Verify that the refed components have been previously added and that the exposed
	 * interfaces are implemented.
	 * @param componentDescriptor descriptor of the component to verify.
	 * @return true if the component is valid, false otherwise.
	 */
	private boolean verifyComponent(ComponentDescriptor componentDescriptor){
		String componentName = componentDescriptor.getName();
		
		//If any of the depancies are component strings, then there is a component refed. Such a component should exist!
		for (Iterator iter = componentDescriptor.getDepMap().values().iterator(); iter.hasNext();) {
			Object elem = iter.next();
			// For "A-b" this asks subcontainer A, and throws if no subcontainer has prefix A.
			if( (elem instanceof String) && isKeyVacant((String) elem) ){
				_containerContext.logError("The component: " + componentName + " states a dependancy to component: " + elem
						 + " but no such component exists. Make sure all dependancies of a component is added to the container first.");
				return false;
			}
		}
		
		//Verify implementation of interface
		Class implClazz = componentDescriptor.getImplClazz();
		Class[] implInterfaces = (Class[]) addInterfaces(implClazz, new ArrayList()).toArray(new Class[0]);
		Class[] exposedInterfaces = componentDescriptor.getInterfaces();
		
		//Loop over interfaces
		for (int i = 0; i < exposedInterfaces.length; i++) {
			Class exposed = exposedInterfaces[i];
			boolean exist = false;
			
			//Loop over implemented interfaces and check for match
			for (int j = 0; j < implInterfaces.length; j++) {
				Class impl = implInterfaces[j];
				
				if(!exist){
					// Identity match. A superinterface of an implemented interface also matches,
					// since addInterfaces lists those too.
					exist = exposed == impl;
				} 
			}
			
			if(!exist){
				_containerContext.logError("The component: " + componentName
						+ " exposes interface: " + exposed.getName() + " but that interface is not implemented by class: " + implClazz.getName());
				return false;
			}
		}
		
		
		
		return true;
	}

	/**
	 * In the features string one accomblises properties for the component beeing added. 
	 * Such properties can be whether a component is singleton or if the component 
	 * should be lazily initialized etc.
	 * 
	 * Valid features are specified as constants in this class ie. FEATURE_SINGLETON, FEATURE_LAZY etc.
	 * 
	 * 
	 * @param key key to bind retrieval and dependancy refs on
	 * @param clazz the implementing class for the component
	 * @param interfaces a <code>java.util.List</code> containing all interfaces exposed by this component.
	 * @param features a comma separated string of features
	 * @param dependancies must be a map containing keys(aka. name) mapped onto instances(Object/Componetns)/Refs(component ref strings). The rule is that the component must already exist 
	 * before it can be referenced by other components. Subcontainer dependancies must have ref strings in the format:
	 * <PREFIX>-<KEY>
	 * 
	 * @see ComponentContext
	 * 
	 */
	public final void addComponent(String key, Class clazz, List interfaces, String features, HashMap dependancies){
		// Null features and null dependencies are treated as none.
		if(features == null) 
			features = "";
		if(dependancies == null) 
			dependancies = new HashMap();

		//Talk to reference, never allow an existing ref to be overwritten
		Reference ref = new Reference(null, key);
		if(!ref.isVacant()){
			throw new EzcException("Attempt to add component with key: " + key + " failed, component already exist by that key.");
		}
				
		//Create component
		ComponentDescriptor componentDescriptor = new ComponentDescriptor(key, clazz, features, dependancies, interfaces);
		
		//Verify that everything is ok
		boolean ok = verifyComponent(componentDescriptor);
		if(ok){
			_containerContext.logInfo("Component: " + componentDescriptor.getName() + " verified ok!");
			//Add refed component
			_containerData.addComponent(componentDescriptor);
			
			_containerContext.logInfo("Added component: " + key + ": " + componentDescriptor);
		} else{
			// A component that fails verification is never registered.
			throw new EzcException("Attempt to add component with key: " + key + " failed, missing dependencies or interfaces (Check log).");
		}
	}

	private Object createProxy(ComponentDescriptor cD){
		String interfaces = dumpInterfaceNames(cD.getInterfaces());
		
		_containerContext.logDebug("Creating proxy for: " + cD.getName() + " Implemented interfaces: [" + interfaces + "] . . .");				
		
		EzcComponentProxy proxy = new EzcComponentProxy(cD);
		// The proxy implements only the exposed interfaces. With none given, only Object methods
		// can be called on it. Those interfaces must be visible from this class's loader.
		Object retVal = Proxy.newProxyInstance(this.getClass().getClassLoader(), cD.getInterfaces(), proxy);
		
		_containerContext.logDebug("Creating proxy for: " + cD.getName() + " Implemented interfaces: [" + interfaces + "] . . ." +
				"] . . . done!");		
		
		return retVal;
	}
	
	private static String dumpInterfaceNames(Class[] ifs){
		String retVal = "";
		
		for (int i = 0; i < ifs.length; i++) {
			retVal = retVal + " " + ifs[i].getName();
		}
		
		return retVal;
	}
	
	private static String dumpDepMap(HashMap map){
		StringBuffer sb = new StringBuffer(256);
		sb.append("[");
		
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
			String key = (String) iter.next();
			Object value = map.get(key);
			
			String type;
			if(value instanceof String) {
				type = "(Component)";
			} else {
				type = "(Object)";
			}
			
			sb.append("[" + key + "=>" + value + " " + type + "] ");
		}
		
		sb.append("]");		
		
		return sb.toString();
	}
	
	/**
	 * A singleton returns the first proxy on every lookup. Otherwise a new proxy, and with it a
	 * new implementation, is made per lookup.
	 */
	private Object locateOrCreateComponent(ComponentDescriptor componentDescriptor){
		InstanceManager instM = componentDescriptor.getInstanceManager();
		
		//Get instance (Maybe singleton or not. Depends on the instance manager)
		
		Object compInstance = instM.getInstance();
		if(null == compInstance){
			compInstance = createProxy(componentDescriptor);
			instM.addInstance(compInstance);
		}
		
		//Get instance
		return compInstance;
	}
	
	/**
	 * True if c is this container, or is reachable from it through subcontainers at any depth.
	 */
	private boolean hasContainer(EzcContainer c){
		if(c == this) return true;
		
		Iterator containers = _containerData.getContainers();
		while(containers.hasNext()){
			EzcContainer cont = (EzcContainer) containers.next();
			if(cont == c || cont.hasContainer(c)){
				return true;
			}
		}
		
		return false;
	}
	
	private class EzcComponentProxy implements InvocationHandler {
		private ComponentDescriptor _descriptor;
		private Object unproxiedInstance;

		public EzcComponentProxy(ComponentDescriptor descriptor){
			_descriptor = descriptor;
			
			//If not lazy, create instance right away
			if(!descriptor.isLazy()){
				unproxiedInstance = createNewInstance(_descriptor);
				_containerContext.logDebug("Component: " + _descriptor + " is NOT lazy");				
			}
		}
		
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			// Lazy creation happens on the first proxied call, which includes toString, equals and
			// hashCode.
			if(null == unproxiedInstance){
				unproxiedInstance = createNewInstance(_descriptor);
				_containerContext.logDebug("Component: " + _descriptor + " is lazy");				
			}
			
			//Invoke method on unproxied object
			try {
				return method.invoke(unproxiedInstance, args);
			} catch (InvocationTargetException e) {
				// Rethrows the implementation's own exception rather than the reflection wrapper.
				// A checked exception not declared on the interface method reaches the caller as
				// UndeclaredThrowableException.
				throw e.getTargetException();
			}
		}
	}

	private interface InstanceManager {
		public Object getInstance();
		public void addInstance(Object i);
	}
	
	private class ComponentDescriptor{
		private InstanceManager _instanceManager;
		private HashMap _depMap;
		private String _name;
		private Class _implClazz;
		private Class[] _interfaces;
		private String _features;
		
		/**
		 * Every element of implemented must be a Class. The instance manager is fixed here from
		 * the features and never changes.
		 */
		public ComponentDescriptor(String name, Class implClazz, String features, HashMap depMap, List implemented){
			if(null == depMap)
				depMap = new HashMap();
			
			_features = features;
			_depMap = depMap;
			_name = name;
			_implClazz = implClazz;
			
			if(null == implemented)
				implemented = new ArrayList();
			
			//Store implemented interfaces
			_interfaces = new Class[implemented.size()];
			int i = 0;
			for (Iterator iter = implemented.iterator(); iter.hasNext();) {
				_interfaces[i++] = (Class) iter.next();
			}
			
			//Singleton or not
			if(isSingleInstance()){
				_instanceManager = createSingletonManager();
			} else {
				_instanceManager = createNewInstEachTimeManager();
			}
		}

		/**
		 * Matching trims tokens, ignores case and drops one trailing comma from f. For example,
		 * features "singleton, LAZY" match "LAZY,".
		 */
		private boolean hasFeature(String f){
			boolean retVal = false;
			
			if(null == f) return false;
			
			String feature = f.trim();
			
			if(feature.endsWith(",")){
				feature = feature.substring(0, feature.length() - 1);
			}
			
			String features = getFeatures();
			
			StringTokenizer tok = new StringTokenizer(features, ",");
			while (tok.hasMoreTokens() && !retVal) {
				String name = tok.nextToken();
				
				if(name.trim().equalsIgnoreCase(feature)){
					retVal = true;
				}
			}
			
			return retVal;
		}
		
		public String getFeatures(){
			return _features;
		}
		
		private InstanceManager createNewInstEachTimeManager(){
			// getInstance always returns null, so locateOrCreateComponent creates a fresh proxy on
			// every lookup.
			return new InstanceManager(){
				public Object getInstance(){
					return null;
				}
				public void addInstance(Object i){
					//Do nothing
				}
			};
		}
		
		public boolean isLazy(){
			return hasFeature(EzcContainer.FEATURE_LAZY);
		}
		
		private InstanceManager createSingletonManager(){
			return new InstanceManager(){
				Object proxiedInst = null;
				
				public Object getInstance(){
					return proxiedInst;
				}
				public void addInstance(Object i){
					proxiedInst = i;
				}
			};
		}
		
		public String toString(){
			StringBuffer sb = new StringBuffer(512);

			//General
			sb.append(new StringBuffer(256).append("[ ")
					.append("=== Key=" + _name).append("\n")
					.append(" Implementation Class=" + _implClazz.getName()).append("\n")
					.append(" Interfaces: " + EzcContainer.dumpInterfaceNames(_interfaces)).append("\n")
					.append(" Lazy: " + isLazy()).append("\n")
					.append(" Singleton: " + isSingleInstance()).append("\n")
					.append(" Dependancies: " + EzcContainer.dumpDepMap(_depMap)).append("\n")
					.append(" --- ]"));
					
			return sb.toString();
		}
		
		public boolean isSingleInstance(){
			return hasFeature(EzcContainer.FEATURE_SINGLETON);
		}
		
		public HashMap getDepMap(){
			return _depMap;
		}
		
		public Class getImplClazz(){
			return _implClazz;
		}
		
		public Class[] getInterfaces(){
			return _interfaces;
		}
		
		public String getName(){
			return _name;
		}
		
		public boolean isPublic(){
			return !hasFeature(EzcContainer.FEATURE_PRIVATE);
		}
		
		public Reference getRef(){
			return new Reference(null, getName());
		}
		
		public InstanceManager getInstanceManager(){
			return _instanceManager;
		}
	}
	
	private class Registry {
		private ArrayList componentDescriptors;
		private HashMap componentDescriptorsByName;
		private HashMap subContainersByPrefix;

		public Registry(){
			componentDescriptors = new ArrayList();
			componentDescriptorsByName = new HashMap();
			subContainersByPrefix = new HashMap();
		}

		public void addComponent(ComponentDescriptor cD){
			// Repeated here so the registry refuses duplicates whoever calls it.
			Reference ref = cD.getRef();
			
			//Never allow an existing ref to be overwritten
			if(!ref.isVacant()){
				throw new EzcException("Attempt to add component with key: " + ref + " failed, component already exist by that key.");
			}

			componentDescriptorsByName.put(cD.getName(), cD);
			componentDescriptors.add(cD);
		}
		
		public void addContainer(String prefix, EzcContainer container){
			if(nameVacantAndValid(prefix)){
				subContainersByPrefix.put(prefix, container);
			} else {
				throw new EzcException("Attempt to add subcontainer with key/prefix: " + prefix + " failed, component or container already exist for that key.");
			}
		}
		
		public boolean nameVacant(String name){
			// A name is taken if it is either a component key or a subcontainer prefix.
			return !componentDescriptorsByName.containsKey(name) && !subContainersByPrefix.containsKey(name);
		}
		
		public boolean nameVacantAndValid(String name){
			return nameValid(name) && nameVacant(name);
		}
		
		public boolean nameValid(String name){
			// "-" separates prefix from key in references, so it cannot appear in a name.
			if(-1 != name.indexOf("-")){
				return false;
			} else {
				return true;
			}
		}
		
		public ComponentDescriptor getComponentDescriptor(String name){
			ComponentDescriptor cD = (ComponentDescriptor) componentDescriptorsByName.get(name);
			if(null == cD){
				// Unknown keys throw rather than return null.
				throw new EzcException("Unknown key: " + name);
			}
			return cD;
			
		}
		
		public Iterator getComponentDescriptors(){
			return componentDescriptors.iterator();
		}

		public Iterator getContainers(){
			return subContainersByPrefix.values().iterator();
		}
		
		public EzcContainer getContainer(String name){
			if(subContainersByPrefix.containsKey(name)){
				return (EzcContainer) subContainersByPrefix.get(name);
			} else {
				_containerContext.logError("No subcontainer exists with prefix: " + name);
				throw new EzcException("No subcontainer exists with prefix: " + name);
			}
		}		
	}
	
	/**
	 * This class resolves a component key/name, or the prefix of a container.
	 */
	private class Reference {
		private String _fullKey;
		private String _prefix;
		private String _name;
		
		/**
		 * With a null prefix this is a local reference. A null name makes it a container
		 * reference, for which isComponent is false.
		 */
		public Reference(String prefix, String name){
			_prefix = prefix;
			_name = name;
			
			if(_prefix == null){
				if(_name != null)
					validateName(_name);
			} else {
				validateName(_prefix);
			}				
		}
		
		public EzcContainer getContainer(){
			if(!isComponent()){
				return _containerData.getContainer(getContainerPrefix());
			} else {
				//Illegal
				throw new EzcException("Cannot call getComponent. This is not a component reference.");
			}
				
		}
		
		public Object getComponent(){
			if(isComponent()){
				if(belongsToSubContainer()){
					return _containerData.getContainer(getContainerPrefix()).getComponent(getName());
				} else {
					ComponentDescriptor cD = _containerData.getComponentDescriptor(getName());
					return locateOrCreateComponent(cD);	
				}			
			} else {
				//Illegal
				throw new EzcException("Cannot call getComponent. This is not a component reference.");
			}
		}			
		

		private void validateName(String name){
			if(-1 != name.indexOf("-")){
				throw new EzcException("The character \"-\" is not allowed in a component key");
			}
		}
		
		public boolean isComponent(){
			return _name != null;
		}
		
		/**
		 * Splits at the first "-": "a-b-c" gives prefix "a" and name "b-c". The subcontainer then
		 * splits "b-c" again, so nested paths resolve one level at a time.
		 */
		public Reference(String key){
			_fullKey = key;
			_prefix = determineSubContainerPrefix(key);
			
			if(_prefix != null )
				validateName(_prefix);

			_name = determineComponentKey(key);
		}
		
		public boolean belongsToSubContainer(){
			return _prefix != null;
		}
		
		public String getContainerPrefix(){
			return _prefix;
		}
		
		public String getName(){
			return _name;
		}
		
		private String determineSubContainerPrefix(String key){
			String retVal = null;
			
			if(-1 == key.indexOf("-")){
				//Key is a key only, no refed container
				return null;
			} else {
				int i = key.indexOf("-");
				retVal = key.substring(0, i);
			}
			
			return retVal;
		}
		
		private String determineComponentKey(String key){
			String retVal = null;
			
			if(-1 == key.indexOf("-")){
				//Key is a key only, no refed container
				return key;
			} else {
				int i = key.indexOf("-");
				retVal = key.substring(i+1);
			}
			
			return retVal;
		}
		
		public boolean isVacant(){
			// A prefixed key is checked inside that subcontainer, which throws if the prefix is
			// unknown. An unprefixed key is vacant only if no local component or prefix uses it.
			if(belongsToSubContainer() || _containerData.nameVacant(getName())){
				if(belongsToSubContainer()){
					EzcContainer container = _containerData.getContainer(getContainerPrefix());
					return container.isKeyVacant(getName());
				} else {
					return true;
				}
			} else {
				return false;
			}
		}
		
		/**
		 * Ask the container about whether it is public or not.
		 * @return true if public, false if private
		 */
		public boolean isPublic(){
			// A prefixed key defers to the subcontainer's own visibility rule. An unknown local
			// key throws.
			if(belongsToSubContainer()){
				EzcContainer container = _containerData.getContainer(getContainerPrefix());
				return container.isPublic(getName());
			} else {
				ComponentDescriptor cD = _containerData.getComponentDescriptor(getName());
				return cD.isPublic();
			}
		}
	}
}
