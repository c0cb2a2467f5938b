package ezc;

import java.util.Iterator;

/**
 * Dependencies of one component, by name. String references are already resolved to component
 * instances when the context is built.
 */
public interface ComponentContext {

	/**
	 * Gets the set of names representing dependancies for this component. These names are used 
	 * in a subsequent call to <code>getDependency(String)</code> to get an instance representing that dependency.
	 * 
	 * @return an iterator over the dependancy keys.
	 */
	public Iterator getDependanyKeys();

	/**
	 * Returns an instance representing the dependancy.
	 * 
	 * @param name key for a dependancy.
	 * @return an instance associated with the key.
	 */
	public Object getDependency(String name);	
}
