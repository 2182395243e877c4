/*
 * Replacement for the QuickJS binding that common/javascript/JavaScriptEngine.kt uses (no QuickJS build for the
 * JVM is served). It runs the JavaScript for real on Mozilla Rhino, with just the members the code calls:
 * create(), evaluate(script), set(name, interface, object) and close().
 */
package fi.selbenix.quickjs;

import java.io.Closeable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.WrappedException;

public final class QuickJs implements Closeable {
    private ScriptableObject scope;

    private QuickJs() {
        Context cx = enter();
        try {
            scope = cx.initStandardObjects();
        } finally {
            Context.exit();
        }
    }

    public static QuickJs create() {
        return new QuickJs();
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    /**
     * Runs the script and returns the value of its last statement as a String, Boolean, Integer or Double,
     * or null (undefined, null, or an object).
     */
    public synchronized Object evaluate(String script) {
        if (scope == null) {
            throw new IllegalStateException("QuickJs is closed");
        }
        Context cx = enter();
        try {
            return toJava(cx.evaluateString(scope, script, "?", 1, null));
        } finally {
            Context.exit();
        }
    }

    /**
     * Makes the interface methods of {@code object} callable from JavaScript as the methods of the global
     * {@code name}.
     */
    public synchronized <T> void set(String name, Class<T> type, T object) {
        if (!type.isInterface()) {
            throw new IllegalArgumentException("Only interfaces can be bound, got " + type);
        }
        Context cx = enter();
        try {
            NativeObject bound = (NativeObject) cx.newObject(scope);
            for (Method method : type.getMethods()) {
                bound.put(method.getName(), bound, new JavaMethod(type, object, method.getName()));
            }
            ScriptableObject.putProperty(scope, name, bound);
        } finally {
            Context.exit();
        }
    }

    @Override
    public synchronized void close() {
        scope = null;
    }

    private static Object toJava(Object value) {
        if (value == null || value instanceof Undefined || value instanceof Scriptable) {
            return null;
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof Number && !(value instanceof Integer)) {
            double number = ((Number) value).doubleValue();
            if (number == Math.rint(number) && Math.abs(number) <= Integer.MAX_VALUE) {
                return (int) number;
            }
            return number;
        }
        return value;
    }

    /** A JavaScript function that calls the interface method of that name whose parameter count matches. */
    private static final class JavaMethod extends BaseFunction {
        private final Class<?> type;
        private final Object target;
        private final String name;

        JavaMethod(Class<?> type, Object target, String name) {
            this.type = type;
            this.target = target;
            this.name = name;
        }

        @Override
        public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
            Method method = null;
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(name) && candidate.getParameterCount() == args.length) {
                    method = candidate;
                }
            }
            if (method == null) {
                throw Context.reportRuntimeError(name + " takes no " + args.length + " arguments");
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            Object[] javaArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                javaArgs[i] = args[i] == null || args[i] instanceof Undefined
                        ? null : Context.jsToJava(args[i], parameterTypes[i]);
            }
            Object result;
            try {
                method.setAccessible(true);
                result = method.invoke(target, javaArgs);
            } catch (InvocationTargetException e) {
                throw new WrappedException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new WrappedException(e);
            }
            if (result == null) {
                return method.getReturnType() == void.class ? Undefined.instance : null;
            }
            if (result instanceof String || result instanceof Number || result instanceof Boolean) {
                return result;
            }
            return Context.javaToJS(result, scope);
        }
    }
}
