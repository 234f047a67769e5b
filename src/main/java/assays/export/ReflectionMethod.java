package assays.export;

import java.lang.reflect.Method;

/**
 * Reflection access to the public methods of a class given by name. The class is loaded when
 * the object is created (in static initialisers of the export classes), so a missing class is
 * not an error there: it is reported by getMethod.
 */
public class ReflectionMethod {

    private String className;
    private Class cls = null;

    public ReflectionMethod(String className) {
        this.className = className;
        try {
            cls = Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            cls = null;
        }
        catch (LinkageError e) {
            cls = null;
        }
    }

    /**
     * Returns the public method without parameters of the given name.
     */
    public Method getMethod(String methodName) throws NoSuchMethodException {
        return getMethod(methodName, new Class[0]);
    }

    /**
     * Returns the public method of the given name and parameter types.
     */
    public Method getMethod(String methodName, Class[] parameterTypes) throws NoSuchMethodException {
        if (cls == null)
            throw new NoSuchMethodException("class " + className + " not found: " + methodName);
        return cls.getMethod(methodName, parameterTypes);
    }
}
