/*
 * Logs to standard output with debug off and info and error on. Builds components by instantiating
 * the class and calling one setter for each dependency key. Each setter's name is "set" plus the
 * key with its first letter upper-cased, and its parameter type is found among the dependency's
 * interfaces, then its class chain.
 */
package ezc;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DefaultContainerContext implements ContainerContext {
	/**
	 * Prints the message line, then the throwable's message and stack trace when one is given.
	 */
	private void log(String type, Object obj, Throwable t){
		System.out.println("EzcContainer [" + type + "] - " + obj);
		if(null != t){
			System.out.println("EzcContainer [" + type + "] - " + t.getMessage());
			t.printStackTrace();
		}
	}
	
	public void logDebug(Object obj, Throwable t) {
		if(isDebugLogEnabled()){
			log("DEBUG", obj, t);
		} 
	}
	
	public void logInfo(Object obj, Throwable t) {
		if(isInfoLogEnabled()){
			log("INFO", obj, t);
		} 
	}
	
	public void logError(Object obj, Throwable t) {
		if(isErrorLogEnabled()){
			log("ERROR", obj, t);
		} 
	}
	
	public void logDebug(Object obj) {
		if(isDebugLogEnabled()){
			log("DEBUG", obj, null);
		} 
	}
		
	public void logInfo(Object obj) {
		if(isInfoLogEnabled()){
			log("INFO", obj, null);
		} 
	}
	
	public void logError(Object obj) {
		if(isErrorLogEnabled()){
			log("ERROR", obj, null);
		} 
	}

	public boolean isDebugLogEnabled() {
		return false;
	}

	public boolean isInfoLogEnabled() {
		return true;
	}

	public boolean isErrorLogEnabled() {
		return true;
	}
	
	public Object createComponent(String name, ComponentContext ec, Class clazz) throws Exception {
		// newInstance needs an accessible no-argument constructor, and any failure it raises goes
		// back to the caller unchanged.
		Object component = clazz.newInstance();
		
		for( Iterator keys = ec.getDependanyKeys(); keys.hasNext(); ){
			String key = (String) keys.next();
			Object dependancy = ec.getDependency(key);
			
			Method m = locateSetMethod(clazz, key, dependancy);
				
			m.invoke(component, new Object[] {dependancy});
		}
		
		return component;
	}
	
	private Method locateSetMethod(Class clazz, String key, Object dependancy) throws Exception {
		// Parameter types are tried in this order: all interfaces of the dependency's class and
		// superclasses, then the class itself up to Object. The first public setter that matches
		// wins, so a HashMap bound to key "map" matches setMap(Map) before setMap(HashMap).
		List types = EzcContainer.addInterfaces(dependancy.getClass(), new ArrayList());
		for (Class c = dependancy.getClass(); null != c; c = c.getSuperclass()) types.add(c);
		
		for (int i = 0; i < types.size(); i++) {
			Class arg = (Class) types.get(i);
			Method m = null;
			try {
				m = clazz.getMethod("set" + titleCase(key), new Class[] {arg});
			} catch (NoSuchMethodException e) {
				//No setter for this type, try the next one
			}
			
			if(null != m){
				logDebug("Found method with arg: " + arg.getName());
				return m;
			}
		}
		
		throw new EzcException("Cannot find setter for property: " + key);			
	}
	
	/**
	 * Upper-cases only the first character, e.g. "dataSource" becomes "DataSource".
	 */
	private String titleCase(String str){
		return str.substring(0,1).toUpperCase() + str.substring(1);
	}
}
