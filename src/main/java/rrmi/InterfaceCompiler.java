package rrmi;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Interface compiler
 */
public class InterfaceCompiler {

	/**
	 * Print signature for method m. Uses the letters 'a0', 'a1', ... for the
	 * arguments. Methods declared by Object yield an empty string.
	 */
	private static String _signature(Method m) {
		if (m.getDeclaringClass().equals(Object.class))
			return "";
		StringBuffer sb = new StringBuffer(1000);
		sb.append('\t');
		sb.append(Modifier.toString(m.getModifiers()));
		sb.append(' ');
		sb.append(m.getGenericReturnType().getTypeName());
		sb.append(' ');
		sb.append(m.getName());
		sb.append('(');
		Class<?>[] args = m.getParameterTypes();
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(args[i].getName());
			sb.append(" a");
			sb.append(i);
		}
		sb.append(')');
		sb.append(";\n");
		return sb.toString();
	}

	/**
	 * Return the package declaration for the name
	 */
	private static String _package(String arg) {
		int dot = arg.lastIndexOf('.');
		if (dot == -1)
			return ""; // disregard the default package
		return "package " + arg.substring(0, dot) + ";\n\n";
	}

	/**
	 * Return the class(interface) part of the name
	 */
	private static String _class(String arg) {
		int dot = arg.lastIndexOf('.');
		if (dot == -1)
			return arg;
		return arg.substring(dot + 1);
	}

	/**
	 * Interface compiler
	 */
	public static void main(String args[]) throws ClassNotFoundException {
		for (String name : args) {
			ClassLoader loader = ClassLoader.getSystemClassLoader();
			Class<?> cls = loader.loadClass(name);
			System.out.println("/* AUTOMATIC GENERATION */\n");
			System.out.print(_package(name));
			System.out.println("interface " + _class(name) + "Interface {");
			// Get all (public) methods
			for (Method m : cls.getMethods())
				System.out.print(_signature(m));
			System.out.println("}");
		}
	}
}
