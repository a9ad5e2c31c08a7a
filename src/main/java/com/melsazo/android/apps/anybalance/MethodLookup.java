/*
 * Finds a public method by name through reflection, inherited ones included, and can also match on
 * the parameter count.
 */
package com.melsazo.android.apps.anybalance;

import java.lang.reflect.Method;

class MethodLookup {
	/** The public method of that name. */
	static Method findMethod(Class<?> cls, String name) throws NoSuchMethodException {
		return findMethod(cls, name, -1);
	}

	/** The public method of that name that takes that many parameters, or any number when it is negative. */
	static Method findMethod(Class<?> cls, String name, int parameterCount) throws NoSuchMethodException {
		// The first match in getMethods order wins. That order is unspecified, so overloads with
		// the same count can't be told apart.
		for (Method method : cls.getMethods())
			if (method.getName().equals(name) && (parameterCount < 0 || method.getParameterTypes().length == parameterCount))
				return method;
		throw new NoSuchMethodException(parameterCount < 0 ? name : name + " with " + parameterCount + " parameters");
	}
}
