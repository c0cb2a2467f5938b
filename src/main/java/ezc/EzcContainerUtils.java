/*
 * Runs a Groovy script that configures a container. The script sees the container as "root", the
 * caller's map as "userObjects" and the feature constants as SINGLETON, PRIVATE and LAZY. All
 * overloads funnel into the stream version, and the overloads without a container start from a
 * fresh one with the default context.
 */
package ezc;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.codehaus.groovy.control.CompilationFailedException;

public class EzcContainerUtils {
	public static EzcContainer initContainer(EzcContainer container, InputStream in, HashMap params) throws IOException, CompilationFailedException{
		Binding b = new Binding();
		// A null map is replaced so scripts always see a userObjects binding.
		if(null == params) params = new HashMap();
		GroovyShell sh = new GroovyShell(b);
		
		b.setVariable("root", container);
		b.setVariable("userObjects", params);
		b.setVariable("SINGLETON", EzcContainer.FEATURE_SINGLETON);
		b.setVariable("PRIVATE", EzcContainer.FEATURE_PRIVATE);
		b.setVariable("LAZY", EzcContainer.FEATURE_LAZY);
		
		// Decodes the stream with the platform default charset, discards the script's own result
		// and returns the same container.
		sh.evaluate(new InputStreamReader(in));
		return container;
	}
	
	public static EzcContainer initContainer(EzcContainer container, File file, HashMap params) throws IOException, CompilationFailedException{
		return initContainer(container, new FileInputStream(file), params);
	}
	
	public static EzcContainer initContainer(EzcContainer container, String script, HashMap params) throws IOException, CompilationFailedException{
		// getBytes uses the platform default charset, matching the reader used when the script is
		// evaluated.
		return initContainer(container, new ByteArrayInputStream(script.getBytes()), params);
	}
	
	public static EzcContainer initContainer(File file) throws IOException, CompilationFailedException{
		return initContainer(new EzcContainer(new DefaultContainerContext()), file, new HashMap());
	}
	
	public static EzcContainer initContainer(InputStream in) throws IOException, CompilationFailedException{
		return initContainer(new EzcContainer(new DefaultContainerContext()), in, new HashMap());
	}
}
