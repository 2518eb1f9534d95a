// Stands in for the xUtils ViewUtils: binds @ContentView, @ViewInject, @OnClick and @OnItemClick.
package com.valtano.xutils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;
import com.valtano.xutils.view.annotation.event.OnItemClick;

public class ViewUtils {

	private interface Finder {
		View findViewById(int id);
	}

	public static void inject(Activity activity) {
		// Searches superclasses for @ContentView as well, where xUtils reads it only from the
		// handler's own class.
		for (Class<?> c = activity.getClass(); isAppClass(c); c = c.getSuperclass()) {
			ContentView contentView = c.getAnnotation(ContentView.class);
			if (contentView != null) {
				activity.setContentView(contentView.value());
				break;
			}
		}
		bind(activity, activity::findViewById);
	}

	public static void inject(Fragment fragment) {
		inject(fragment, fragment.getView());
	}

	public static void inject(Object handler, View root) {
		bind(handler, root::findViewById);
	}

	private static boolean isAppClass(Class<?> c) {
		if (c == null) {
			return false;
		}
		String name = c.getName();
		return !name.startsWith("android.") && !name.startsWith("java.");
	}

	private static void bind(Object handler, Finder finder) {
		// Walks the app superclasses too, whereas xUtils scans only the handler's own declared
		// fields and methods.
		for (Class<?> c = handler.getClass(); isAppClass(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject == null) {
					continue;
				}
				View view = finder.findViewById(viewInject.value());
				if (view == null) {
					continue;
				}
				if (!field.getType().isInstance(view)) {
					// A field of the wrong type throws here, while xUtils catches the failure for
					// each field and only logs it.
					throw new IllegalStateException(c.getName() + "." + field.getName() + " is a "
							+ field.getType().getName() + " but the view is a " + view.getClass().getName());
				}
				try {
					field.setAccessible(true);
					field.set(handler, view);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
			for (final Method method : c.getDeclaredMethods()) {
				OnClick onClick = method.getAnnotation(OnClick.class);
				if (onClick != null) {
					method.setAccessible(true);
					for (int id : onClick.value()) {
						View view = finder.findViewById(id);
						if (view != null) {
							view.setOnClickListener(v -> invoke(handler, method, v));
						}
					}
				}
				OnItemClick onItemClick = method.getAnnotation(OnItemClick.class);
				if (onItemClick != null) {
					method.setAccessible(true);
					for (int id : onItemClick.value()) {
						View view = finder.findViewById(id);
						if (view instanceof AdapterView) {
							((AdapterView<?>) view).setOnItemClickListener(
									(parent, item, position, rowId) -> invoke(handler, method, parent, item, position, rowId));
						}
					}
				}
			}
		}
	}

	private static void invoke(Object handler, Method method, Object... args) {
		try {
			method.invoke(handler, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
