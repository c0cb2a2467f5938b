/*
 * Declares the hooks a container uses for leveled logging and for building a component from its
 * class and resolved dependencies.
 */
package ezc;

public interface ContainerContext {
	public void logDebug(Object obj, Throwable t);
	public void logInfo(Object obj, Throwable t);
	public void logError(Object obj, Throwable t);
	public void logDebug(Object obj);
	public void logInfo(Object obj);
	public void logError(Object obj);	
	public boolean isDebugLogEnabled();
	public boolean isInfoLogEnabled();
	public boolean isErrorLogEnabled();
	public Object createComponent(String name, ComponentContext ec, Class clazz) throws Exception;
}
