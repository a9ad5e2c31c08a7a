package com.melsazo.android.apps.anybalance;

import java.lang.reflect.Method;

class MethodLookup {
	/** The public method of that name. */
	static Method findMethod(Class<?> cls, String name) throws NoSuchMethodException {
		for (Method method : cls.getMethods())
			if (method.getName().equals(name))
				return method;
		throw new NoSuchMethodException(name);
	}

	/** The public method of that name that takes that many parameters. */
	static Method findMethod(Class<?> cls, String name, int parameterCount) throws NoSuchMethodException {
		for (Method method : cls.getMethods())
			if (method.getName().equals(name) && method.getParameterTypes().length == parameterCount)
				return method;
		throw new NoSuchMethodException(name + " with " + parameterCount + " parameters");
	}
}
