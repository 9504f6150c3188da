/*
 * Two static helpers: one wraps an InvocationHandler in a dynamic proxy for one interface, the
 * other tests whether a collection holds a string.
 */
package app.util;

import android.os.Build;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collection;

public abstract class ProxyAndBuildUtils {
  public static Object createProxy(Class cls, InvocationHandler invocationHandler) {
    if (invocationHandler == null) {
      return null;
    }

    // A null handler yields null before any proxy is built; cls must be an interface, or
    // newProxyInstance throws IllegalArgumentException.
    return cls.cast(Proxy.newProxyInstance(ProxyAndBuildUtils.class.getClassLoader(), new Class[]{cls}, invocationHandler));
  }
  public static boolean containsWithDev(Collection collection, String str) {
		if (collection.contains(str)) {
			return true;
		}

		// For example, with "x" absent and "x:dev" present, the result is true only on eng or
		// userdebug builds.
		if (isDebugBuild()) {
			return collection.contains(str + ":dev");
		}

		return false;
  }

	public static boolean isDebugBuild() {
		String type = Build.TYPE;
		return "eng".equals(type) || "userdebug".equals(type);
	}
}
