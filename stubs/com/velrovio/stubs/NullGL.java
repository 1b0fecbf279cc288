package com.velrovio.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * GL device stand-in for Robolectric, which has no OpenGL: a GL10 that draws nothing and only
 * hands out texture names (glGenTextures fills increasing ints from 1); every other call does
 * nothing and returns 0 / false / null.
 */
public final class NullGL
{
	private NullGL()
	{
	}

	public static GL10 create()
	{
		InvocationHandler handler = new InvocationHandler()
		{
			private int mNextTexture = 1;

			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getName().equals("glGenTextures"))
				{
					int n = (Integer) args[0];
					for (int i = 0; i < n; i++)
					{
						if (args[1] instanceof int[])
							((int[]) args[1])[(Integer) args[2] + i] = mNextTexture++;
						else
							((IntBuffer) args[1]).put(mNextTexture++);
					}
				}
				Class<?> type = method.getReturnType();
				if (type == boolean.class)
					return false;
				if (type == int.class)
					return 0;
				if (type == float.class)
					return 0f;
				return null;
			}
		};
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, handler);
	}
}
