/*
 * Fills fields by reflection. inject walks the target's class and every superclass, and sets each
 * @Inject field to the single instance kept for the field's declared type. get builds that
 * instance on first request: it prefers a public constructor taking Context, which receives the
 * Application, and otherwise uses a public no-argument one.
 */
package injection;

import android.app.Application;
import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The browser's shared objects, one of each type, built on first use through its (Context) or
 * no-argument constructor and handed to the fields marked {@link Inject}.
 */
public final class AppComponent {
    public final Application application;
    private final Map<Class<?>, Object> instances = new HashMap<>();

    public AppComponent(Application application) {
        this.application = application;
    }

    public void inject(Object target) {
        try {
            // Superclasses are included, so a field declared in a base class is filled too.
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Inject.class)) {
                        field.setAccessible(true);
                        // The field's declared type is the key, so same-typed fields in different
                        // targets share one object. An interface type has no constructor and ends
                        // in the IllegalStateException below.
                        field.set(target, get(field.getType()));
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot inject " + target, e);
        }
    }

    /**
     * synchronized keeps two threads from building two instances of the same type.
     */
    private synchronized <T> T get(Class<T> type) throws ReflectiveOperationException {
        Object instance = instances.get(type);
        if (instance == null) {
            try {
                // getConstructor finds only public constructors; a non-public one is treated as
                // absent.
                Constructor<T> constructor = type.getConstructor(Context.class);
                instance = constructor.newInstance(application);
            } catch (NoSuchMethodException e) {
                instance = type.getConstructor().newInstance();
            }
            instances.put(type, instance);
        }
        return type.cast(instance);
    }
}
