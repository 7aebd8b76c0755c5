/*
 * Turns command-line words into a reflective call on a registered service object and prints the
 * result. main registers a "server" entry, then either prints usage (zero or one word) or calls
 * invoke. invoke groups brace-delimited tokens into nested arrays with getStrings, picks a method
 * by name and argument count, and converts each token with scan. scan parses simple types or calls
 * static methods of the target class annotated with ShellClientArguments. usageService collects
 * those annotated methods from parameter types so that usageObjects can list how to build each
 * type. The serviceMap reached through Client is shared by all these steps.
 */
package command;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;

import rrmi.Interface;
import rrmi.Proxy;

public class ShellClient extends Client {
    /**
     * Looks up the service object by name, gets its rrmi Proxy, and returns the statistics
     * recorded for the named call as text.
     */
    public static class Server implements ServerInterface{
        @Override
        public String stats(String serviceName,String callName) {
            Proxy p=Proxy.getProxy(serviceMap.get(serviceName));
            return p.getStatistics(callName).toString();
        }
    }
    @Interface
    public static interface ServerInterface{
        @ShellClientArguments("serviceName callName")
        public String stats(String serviceName,String callName);
    }
	/**
	 * Prints one line per collected scan method, prefixed by its declaring class. Methods with
	 * several parameters are wrapped in braces, because on the command line their arguments form
	 * one brace group. Array parameters show as "{ Type ... }".
	 */
	private static void usageObjects(HashSet<Method> scans) {
        if (scans != null && scans.size() > 0) System.out.println("object types:");
        for (Method m: scans) {
            System.out.print("\t" + m.getDeclaringClass().getSimpleName() + ":");
            Class<?>[] ptypes = m.getParameterTypes();
			if (ptypes.length > 1) System.out.print(" {");
            ShellClientArguments annot = m.getAnnotation(ShellClientArguments.class);
            if (annot == null || annot.value() == null) {
                for (Class<?> c: ptypes) {
                    if (c.isArray()) {
                        System.out.print(" {");
                        System.out.print(" " + c.getComponentType().getSimpleName());
                        System.out.print(" ...");
                        System.out.print(" }");                
                    } else {
                        System.out.print(" " + c.getSimpleName());
                    }
                }
            } else {
                 System.out.print(" " + annot.value());
            }
			if (ptypes.length > 1) System.out.print(" }");
            System.out.print("\n");
        }	
	}
    
	private static void usageService(String service, HashSet<Method> scans) {
		Object obj = serviceMap.get(service);
		if (obj == null) {
			System.err.println("Unknown service usage for " + service);
			return;
		}
		for (Class<?> iface: obj.getClass().getInterfaces()) {
            if (iface.getAnnotation(Interface.class) != null) 
                for (Method met: iface.getDeclaredMethods()) {
                    String metname = met.getName();
                    System.out.print("\t" + service + " " + metname);
                    ShellClientArguments annot = met.getAnnotation(ShellClientArguments.class);
                    if (annot == null || annot.value() == null) {
                        for (Class<?> cla: met.getParameterTypes()) {
                            System.out.print(" " + cla.getSimpleName());
                            for (Method m: cla.getMethods()) {
                                if (m.getAnnotation(ShellClientArguments.class) != null) scans.add(m);
                            }
                        }
                    } else {
                        System.out.print(" " + annot.value());
                    }
                    System.out.print("\n");
                }
		}
	}
    /**
     * Lists every service, then every object type reachable through their parameters.
     */
    private static void usage() {
        HashSet<Method> scans = new HashSet<Method>();
        System.out.println("services and methods:");
        for (String name: serviceMap.keySet()) {
            usageService(name, scans);
        }
        usageObjects(scans);
    }
    
    private static void usage(String service) {
        HashSet<Method> scans = new HashSet<Method>();
        System.out.println("usage:");
        usageService(service, scans);
        usageObjects(scans);
    }
    
	/**
	 * Consumes tokens from the front of args until "}" or the end; a "{" recurses, so a nested
	 * group becomes one Object[] element. For example, a { b c } d gives [a, [b, c], d]. Tokens
	 * after a top-level "}" are left unread.
	 */
	private static Object[] getStrings(LinkedList<Object> args)	{
		LinkedList<Object> ret = new LinkedList<Object>();
        Object head = (args.size() > 0 ? args.removeFirst() : null);
        while (head != null && !head.equals("}")) {
            ret.addLast(head.equals("{") ? getStrings(args) : head);
            head = (args.size() > 0 ? args.removeFirst() : null);               
        }
        return ret.toArray();
	}
	
	/**
	 * Returns null when cla is not one of the listed types or when parsing throws, which tells
	 * scan to try an annotated scan method instead. For Number, "1.5" becomes a Double and "3"
	 * becomes a Long.
	 */
	private static Object simpleParse(Class<?> cla, Object arg)	{
		Object ret = null;
		try {
			final String sarg = arg.toString();
			if (cla == String.class) ret = sarg;
			else if (cla == Number.class) ret = (sarg.contains(".") ? Double.parseDouble(sarg) : Long.parseLong(sarg));
			else if (cla == Integer.class || cla == Integer.TYPE) ret = Integer.parseInt(sarg);
			else if (cla == Double.class || cla == Double.TYPE) ret = Double.parseDouble(sarg);
			else if (cla == Character.class || cla == Character.TYPE) ret = sarg.charAt(0);
			else if (cla == Boolean.class || cla == Boolean.TYPE) ret = Boolean.parseBoolean(sarg);
			else if (cla == Byte.class || cla == Byte.TYPE) ret = Byte.parseByte(sarg);
			else if (cla == Short.class || cla == Short.TYPE) ret = Short.parseShort(sarg);
			else if (cla == Float.class || cla == Float.TYPE) ret = Float.parseFloat(sarg);
			else if (cla == Long.class || cla == Long.TYPE) ret = Long.parseLong(sarg);
        } catch (Exception e) {}
		return ret;
	}
	
    /**
     * Arrays print as braces around their recursively printed elements; other values print as
     * [SimpleName=value].
     */
    private static String print(Object ob) {
        if (ob == null) return "null";
        String ret;
        if (ob.getClass().isArray()) {
            ret = "{";
            Object[] obs = (Object[]) ob;
            if (obs.length > 0) {
                ret += print(obs[0]);
                for (int i = 1; i < obs.length; i++) ret += ", " + print(obs[i]);
            }
            ret += "}";
        } else ret = "[" + ob.getClass().getSimpleName() + "=" + ob.toString() + "]";
        return ret;
    }
	/**
	 * Returns the first public annotated method whose parameter count matches the group size, or
	 * null. getMethods has no defined order, so with several candidates of the same size any one
	 * may be picked.
	 */
	private static Method getScan(Class<?> cla, Object[] arg) {
		Method met = null;
		for (Method m: cla.getMethods()) {
			if (m.getAnnotation(ShellClientArguments.class) != null) {
				Class<?>[] partypes = m.getParameterTypes();
				if (partypes.length == arg.length) {
					met = m;
					break;
				}
			}
		}
		return met;
	}

	private static Object[] convertArgs(Class<?>[] trgtype, Object[] arg) {
		if (trgtype.length != arg.length) throw new IllegalArgumentException("wrong number of arguments to convert");
        Object[] ret = new Object[arg.length];
		for (int i = 0; i < trgtype.length; i++) ret[i] = scan(trgtype[i], arg[i]);
        return ret;
	}

	/**
	 * Builds an array typed with trgtype rather than Object[], so it can be passed to a parameter
	 * of that array type.
	 */
	private static Object[] convertArray(Class<?> trgtype, Object[] arg) {
		Object[] ret = (Object[]) Array.newInstance(trgtype, arg.length);
		for (int i = 0; i < arg.length; i++) ret[i] = scan(trgtype, arg[i]);
        return ret;
	}
    
    /**
     * Scan methods are invoked as static, with a null receiver. Any failure prints the cause's
     * message and yields null, which scan then reports as not convertible.
     */
    private static Object invokeScan(Method met, Object[] args) {
        Object ret;
        try {
			ret = met.invoke(null, args);
		} catch (Exception e) {
			String errmsg = (e.getCause() != null ? e.getCause() : e).getMessage();
			System.err.println("Error scanning " + met.getDeclaringClass().getSimpleName() + ": " + errmsg);
            ret = null;
		}
        return ret;
    }
    
	/**
	 * Chooses one of four cases, depending on whether the target type and the argument are arrays.
	 */
	private static Object scan(Class<?> cla, Object arg) {
		Object ret = null;

        // special case
        Class<?> argclass = arg.getClass();
        // The literal word null yields null for any target type.
        if (argclass == String.class && ((String) arg).equals("null")) return null;

		// A scalar for a scalar type is parsed directly. If that fails, it is wrapped as a
		// one-element group so that a one-parameter scan method of cla can take it.
		if (!cla.isArray() && ! argclass.isArray()) {
			ret = simpleParse(cla, arg);
			if (ret == null) {
                Object[] varg = {arg};
                ret = scan(cla, varg);
            }
		} else if (cla.isArray() && argclass.isArray()) {
			Object[] varg = (Object[]) arg;
            ret = convertArray(cla.getComponentType(), varg);
		} else if (argclass.isArray()) {
			Object[] varg = (Object[]) arg;
			Method met = getScan(cla, varg);
			if (met != null) {
				Object[] marg = convertArgs(met.getParameterTypes(), varg);
				ret = invokeScan(met, marg);
			} else {
				met = getScan(cla, new Object[1]);
				if (met != null && met.getParameterTypes()[0].isArray()) {
					Object[] varg2 = {convertArray(met.getParameterTypes()[0].getComponentType(),varg)};
					ret = invokeScan(met, varg2);
				} else ret = null;
			}
		} else if (cla.isArray()) {
            Object[] varg = {arg};
			Method met = getScan(cla.getComponentType(), varg);
			if (met != null) {
                Object[] wrapped = (Object[]) Array.newInstance(cla.getComponentType(), 1);
                wrapped[0] = invokeScan(met, varg);
                ret = wrapped;
            }
		}

        if (ret == null)
            System.err.println("Impossible to scan " + cla.getSimpleName() + " with " + print(arg) + ", using null otherwise.");

        return ret;
	}
	
	/**
	 * Joins the collection's elements one per line, without a trailing newline; invoke adds it.
	 */
	private static String lineString(Object obj) {
        Collection<?> c = (Collection<?>) obj;
        StringBuffer ret = new StringBuffer();
        for (Object o: c) {
            if (ret.length() > 0) ret.append('\n');
            ret.append(o.toString());
        }
        return ret.toString();
	}
    
	/**
	 * call[0] names the service, call[1] the method, and the remaining words are its arguments. At
	 * least two words are needed, which main ensures.
	 */
	private static String invoke(String[] call) throws Throwable {
        Object obj = serviceMap.get(call[0]);
		if (obj == null) throw new Exception("Unknown service " + call[0]);
        LinkedList<Object> arglist = new LinkedList<Object>();
        for (int i = 2; i < call.length; i++) arglist.add(call[i]);
		Object[] args = getStrings(arglist);
		if (args == null) throw new Exception("Internal error (args=null)");
		Method met = null;
		// of overloaded methods, the one that takes as many arguments as given
		for (Method m: obj.getClass().getDeclaredMethods()) if (m.getName().equals(call[1])) {
			met = m;
			if (m.getParameterTypes().length == args.length) break;
		}
		// If no overload has the right argument count, met holds the last method with that name,
		// and the count check below rejects it.
		if (met == null) throw new Exception("Unknown method " + call[1] + " for service " + call[0]);
		Class<?>[] partypes = met.getParameterTypes();
		if (args.length != partypes.length) throw new Exception("Method " + call[1] + " has " + partypes.length + " arguments");
		Object[] callargs = new Object[partypes.length];
        
		int i = 0;
		for (Class<?> cla: partypes) {
			callargs[i] = scan(cla, args[i]);
			i++;
		}
		Object ret = met.invoke(obj, callargs);
		// Void methods print nothing. Collections print one element per line.
		if (met.getReturnType() == Void.TYPE) return "";
		if (ret == null) return "null\n";
		if (ret instanceof Collection<?>) return lineString(ret) + "\n";
		return ret.toString() + "\n";
	}

    /**
     * Exits with -2 after printing usage, -1 after an error and 0 on success.
     */
    public static void main(String[] args) {
        setupClient();
        ShellClient.serviceMap.put("server", new Server());
        if (args.length == 0) {
            usage();
            System.exit(-2);
        }
        else if (args.length == 1) {
            usage(args[0]);
            System.exit(-2);
        }
        try {
            System.out.print(invoke(args));
        } catch (Throwable e) {
            Throwable root = e;
            // Strips reflection wrappers so that the message and the top stack frame come from the
            // underlying exception.
            while (root instanceof InvocationTargetException || root instanceof UndeclaredThrowableException)
                root = root.getCause();
            System.err.println("Server error: " + root.getStackTrace()[0].toString() + ": " + root.getMessage());
            System.exit(-1);
        }
        System.exit(0);
    }
}
