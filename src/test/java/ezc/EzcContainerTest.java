/*
 * Exercises the container through its public API with JUnit. It covers registering components by
 * key, class and interface list, fetching them with setter injection, and the private, singleton
 * and lazy features. It also covers nested containers reached by prefix and hyphen, and Groovy
 * script initialisation. FixedName.made is a static counter shared by every test, so each test
 * that checks it resets it to zero right before the calls it counts.
 */
package ezc;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.codehaus.groovy.control.CompilationFailedException;
import org.junit.Test;

public class EzcContainerTest {
	public interface Name {
		public String name();
	}

	public interface Greeter {
		public String greet();
	}

	public static class FixedName implements Name {
		/**
		 * Static, so it counts constructor calls from every test and is never reset on its own.
		 */
		public static int made;

		public FixedName() {
			made++;
		}

		public String name() {
			return "World";
		}
	}

	/**
	 * Still a Name through FixedName, and its setter takes the concrete FixedName class, so tests
	 * can inject a plain object into it.
	 */
	public static class OtherName extends FixedName {
		public void setName(FixedName name) {
		}
	}

	public static class Hello implements Greeter {
		private Name _name;
		/**
		 * The default lets greet work without a greeting dependency; _name has no default, so
		 * greet throws NullPointerException when no name was injected.
		 */
		private CharSequence _greeting = "Hello";

		public void setName(Name name) {
			_name = name;
		}

		public void setGreeting(CharSequence greeting) {
			_greeting = greeting;
		}

		public String greet() {
			return _greeting + ", " + _name.name();
		}
	}

	/**
	 * Wraps one class as the interface list addComponent takes.
	 */
	private static List list(Class c) {
		return Arrays.asList(new Class[] {c});
	}

	/**
	 * One-entry dependency map: a String value is resolved as a component key, while other objects
	 * such as the StringBuffer are injected as they are.
	 */
	private static HashMap deps(String key, Object value) {
		HashMap map = new HashMap();
		map.put(key, value);
		return map;
	}

	@Test
	public void addComponentVerifiesFirst() {
		EzcContainer c = new EzcContainer();
		c.addComponent("name", FixedName.class, list(Name.class), null, null);
		assertEquals("World", ((Name) c.getComponent("name")).name());
		// OtherName inherits Name from FixedName, so the interface check accepts it.
		c.addComponent("inherited", OtherName.class, list(Name.class), null, null);

		// Each of these fails already at add time: an unknown dependency key, a class that does
		// not implement the listed interface, a key already taken, and a key containing a hyphen.
		assertThrows(EzcException.class, () -> c.addComponent("greeter", Hello.class, list(Greeter.class), null, deps("name", "nobody")));
		assertThrows(EzcException.class, () -> c.addComponent("greeter", FixedName.class, list(Greeter.class), null, null));
		assertThrows(EzcException.class, () -> c.addComponent("name", FixedName.class, list(Name.class), null, null));
		assertThrows(EzcException.class, () -> c.addComponent("a-b", FixedName.class, list(Name.class), null, null));
	}

	@Test
	public void getComponentInjectsAndHonoursFeatures() {
		EzcContainer c = new EzcContainer();
		c.addComponent("name", FixedName.class, list(Name.class), EzcContainer.FEATURE_PRIVATE, null);
		HashMap deps = deps("name", "name");
		deps.put("greeting", new StringBuffer("Hi"));
		// The private "name" component can still be injected inside its own container.
		c.addComponent("greeter", Hello.class, list(Greeter.class), EzcContainer.FEATURE_SINGLETON, deps);
		Greeter greeter = (Greeter) c.getComponent("greeter");
		assertEquals("Hi, World", greeter.greet());
		assertSame(greeter, c.getComponent("greeter"));
		// Private components can be injected but not fetched by key.
		assertThrows(EzcException.class, () -> c.getComponent("name"));

		c.addComponent("each", FixedName.class, list(Name.class), null, null);
		c.addComponent("lazy", FixedName.class, list(Name.class), EzcContainer.FEATURE_LAZY, null);
		// Fetching the lazy key creates nothing, the two fetches of "each" make 2, and the first
		// call on the lazy object makes the third.
		FixedName.made = 0;
		Name lazy = (Name) c.getComponent("lazy");
		assertNotSame(c.getComponent("each"), c.getComponent("each"));
		assertEquals(2, FixedName.made);
		lazy.name();
		assertEquals(3, FixedName.made);

		assertThrows(EzcException.class, () -> c.getComponent("unknown"));
		c.addComponent("nosetter", FixedName.class, list(Name.class), null, deps("name", "name"));
		// FixedName has no setName, so this add succeeds and the missing setter only fails at get.
		assertThrows(EzcException.class, () -> c.getComponent("nosetter"));
		c.addComponent("concrete", OtherName.class, list(Name.class), null, deps("name", new FixedName()));
		assertEquals("World", ((Name) c.getComponent("concrete")).name());
		c.addComponent("inherited", Hello.class, list(Greeter.class), null, deps("name", new OtherName()));
		assertEquals("Hello, World", ((Greeter) c.getComponent("inherited")).greet());
		c.addComponent("unnamed", Hello.class, list(Greeter.class), null, null);
		// No dependencies means nothing is injected, so greet hits the null name.
		assertThrows(NullPointerException.class, () -> ((Greeter) c.getComponent("unnamed")).greet());
	}

	@Test
	public void subcontainersAreReachedByPrefix() {
		EzcContainer sub = new EzcContainer();
		sub.addComponent("name", FixedName.class, list(Name.class), null, null);
		sub.addComponent("secret", FixedName.class, list(Name.class), EzcContainer.FEATURE_PRIVATE, null);
		EzcContainer root = new EzcContainer();
		root.addContainer("sub", sub);
		// A sub-container's component is reached as prefix, hyphen, key, and such keys also work
		// as dependencies.
		assertEquals("World", ((Name) root.getComponent("sub-name")).name());
		root.addComponent("greeter", Hello.class, list(Greeter.class), null, deps("name", "sub-name"));
		assertEquals("Hello, World", ((Greeter) root.getComponent("greeter")).greet());

		// Rejected: nesting root inside its own child, reusing a prefix, and reaching a private
		// component through the prefix.
		assertThrows(EzcException.class, () -> sub.addContainer("root", root));
		assertThrows(EzcException.class, () -> root.addContainer("sub", new EzcContainer()));
		assertThrows(EzcException.class, () -> root.getComponent("sub-secret"));
	}

	@Test
	public void initContainerRunsGroovyScripts() throws Exception {
		// The script gets root, userObjects and the SINGLETON and LAZY constants; '' here means no
		// features.
		EzcContainer c = EzcContainerUtils.initContainer(new EzcContainer(), "import ezc.EzcContainerTest.*\n"
				+ "root.addComponent('name', FixedName, [Name], SINGLETON + LAZY, null)\n"
				+ "root.addComponent('greeter', Hello, [Greeter], '', [name: 'name', greeting: userObjects.greeting])",
				deps("greeting", new StringBuffer("Hej")));
		FixedName.made = 0;
		assertSame(c.getComponent("name"), c.getComponent("name"));
		// Singleton and lazy together give the same object twice, still uncreated because name()
		// is never called.
		assertEquals(0, FixedName.made);
		assertEquals("Hej, World", ((Greeter) c.getComponent("greeter")).greet());

		File file = File.createTempFile("ezc", ".groovy");
		file.deleteOnExit();
		FileWriter writer = new FileWriter(file);
		writer.write("root.addComponent('name', ezc.EzcContainerTest.FixedName, [ezc.EzcContainerTest.Name], null, null)");
		writer.close();
		// The File overload makes its own container and runs the file as the script.
		assertEquals("World", ((Name) EzcContainerUtils.initContainer(file).getComponent("name")).name());

		HashMap said = new HashMap();
		// A script can write back into the caller's userObjects map.
		EzcContainerUtils.initContainer(new EzcContainer(), "userObjects.said = 'Gr\u00fc\u00dfe'", said);
		assertEquals("Gr\u00fc\u00dfe", said.get("said"));

		// Syntax errors come out as Groovy's CompilationFailedException, not as EzcException.
		assertThrows(CompilationFailedException.class, () -> EzcContainerUtils.initContainer(new EzcContainer(), "root.addComponent(", null));
	}

	@Test
	public void featuresAreMatchedIgnoringCaseSpacesAndTrailingComma() {
		EzcContainer c = new EzcContainer();
		// Lower case and spaces after the comma still match, giving the same shared, uncreated
		// instance as SINGLETON + LAZY.
		c.addComponent("name", FixedName.class, list(Name.class), "singleton, lazy", null);
		FixedName.made = 0;
		assertSame(c.getComponent("name"), c.getComponent("name"));
		assertEquals(0, FixedName.made);
	}
}
