/*
 * Builds a container from a Groovy script and prints one greeting. main hands a map of user
 * objects to script initialisation, nests the resulting container under a new parent, and fetches
 * the greeter through the parent's prefixed key. SimpleGreeter must have both setters called
 * before greet, because greet dereferences the names object.
 */
package example;

import java.util.HashMap;

import ezc.EzcContainer;
import ezc.EzcContainerUtils;

/**
 * A caller of EZC: sets a container up from hello.groovy, reaches it through a parent as PREFIX-KEY.
 */
public class Example {
	public interface Names {
		public String name();
	}

	public interface Greeter {
		public String greet();
	}

	public static class WorldNames implements Names {
		public String name() {
			return "World";
		}
	}

	public static class SimpleGreeter implements Greeter {
		private Names _names;
		private CharSequence _greeting;

		public void setNames(Names names) {
			_names = names;
		}

		public void setGreeting(CharSequence greeting) {
			_greeting = greeting;
		}

		public String greet() {
			return _greeting + ", " + _names.name() + "!";
		}
	}

	public static void main(String[] args) throws Exception {
		HashMap userObjects = new HashMap();
		// The StringBuffer reaches the script as a user object, and greet concatenates it. If the
		// script wires it as the greeting and uses WorldNames, the output is "Hello, World!".
		userObjects.put("greeting", new StringBuffer("Hello"));

		EzcContainer hello = EzcContainerUtils.initContainer(new EzcContainer(),
				Example.class.getResourceAsStream("hello.groovy"), userObjects);
		EzcContainer root = new EzcContainer();
		root.addContainer("hello", hello);

		Greeter greeter = (Greeter) root.getComponent("hello-greeter");
		System.out.println(greeter.greet());
	}
}
