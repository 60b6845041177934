package com.event.bus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the {@link Produce} and {@link Subscribe} methods of an object. The annotation may sit on
 * the method itself or on the method it overrides in a superclass or interface (a listener
 * interface marks its callback once for all implementations).
 */
final class SubscriberScanner {

    private static final Map<Class<?>, Map<Class<?>, Method>> PRODUCERS_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Map<Class<?>, Set<Method>>> SUBSCRIBERS_CACHE = new ConcurrentHashMap<>();

    private SubscriberScanner() {
    }

    /**
     * @return the producer of each event type: a {@link Produce} method with no parameters, its
     * return type being the event type
     * @throws IllegalArgumentException on a malformed producer or two producers of one type
     */
    static Map<Class<?>, EventProducer> findProducers(Object listener) {
        Map<Class<?>, Method> methods = PRODUCERS_CACHE.get(listener.getClass());
        if (methods == null) {
            methods = new HashMap<>();
            for (Method method : annotatedMethods(listener.getClass(), Produce.class)) {
                if (method.getParameterTypes().length != 0 || method.getReturnType() == void.class) {
                    throw new IllegalArgumentException("Method " + method + " has @Produce annotation but takes parameters or returns nothing");
                }
                if (methods.put(method.getReturnType(), method) != null) {
                    throw new IllegalArgumentException("Producer for type " + method.getReturnType() + " already found on " + listener.getClass());
                }
            }
            PRODUCERS_CACHE.put(listener.getClass(), methods);
        }
        Map<Class<?>, EventProducer> producers = new HashMap<>();
        for (Map.Entry<Class<?>, Method> entry : methods.entrySet()) {
            producers.put(entry.getKey(), new EventProducer(listener, entry.getValue()));
        }
        return producers;
    }

    /**
     * @return the subscriptions of each event type: {@link Subscribe} methods with exactly one
     * parameter, its type being the event type
     * @throws IllegalArgumentException on a malformed subscriber method
     */
    static Map<Class<?>, Set<Subscription>> findSubscriptions(Object listener) {
        Map<Class<?>, Set<Method>> methods = SUBSCRIBERS_CACHE.get(listener.getClass());
        if (methods == null) {
            methods = new HashMap<>();
            for (Method method : annotatedMethods(listener.getClass(), Subscribe.class)) {
                if (method.getParameterTypes().length != 1) {
                    throw new IllegalArgumentException("Method " + method + " has @Subscribe annotation but requires "
                            + method.getParameterTypes().length + " arguments. Methods must require a single argument.");
                }
                Class<?> eventType = method.getParameterTypes()[0];
                Set<Method> set = methods.get(eventType);
                if (set == null) {
                    set = new HashSet<>();
                    methods.put(eventType, set);
                }
                set.add(method);
            }
            SUBSCRIBERS_CACHE.put(listener.getClass(), methods);
        }
        Map<Class<?>, Set<Subscription>> subscriptions = new HashMap<>();
        for (Map.Entry<Class<?>, Set<Method>> entry : methods.entrySet()) {
            Set<Subscription> set = new HashSet<>();
            for (Method method : entry.getValue()) {
                set.add(new Subscription(listener, method));
            }
            subscriptions.put(entry.getKey(), set);
        }
        return subscriptions;
    }

    /**
     * Non-static methods carrying the annotation anywhere in the type hierarchy, one per signature:
     * the most derived declaration, which is the one that runs.
     */
    private static List<Method> annotatedMethods(Class<?> type, Class<? extends java.lang.annotation.Annotation> annotation) {
        Set<String> annotated = new HashSet<>();
        Map<String, Method> bySignature = new HashMap<>();
        for (Class<?> c : hierarchy(type)) {
            if (isPlatformClass(c)) {
                continue;
            }
            for (Method method : c.getDeclaredMethods()) {
                if (method.isBridge() || method.isSynthetic() || Modifier.isStatic(method.getModifiers())) {
                    continue;
                }
                String signature = method.getName() + Arrays.toString(method.getParameterTypes());
                if (!bySignature.containsKey(signature)) {
                    bySignature.put(signature, method);
                }
                if (method.isAnnotationPresent(annotation)) {
                    annotated.add(signature);
                }
            }
        }
        List<Method> result = new ArrayList<>();
        for (String signature : annotated) {
            result.add(bySignature.get(signature));
        }
        return result;
    }

    /**
     * Platform classes carry no subscribers, and reflecting on them can fail on older releases
     * where some of their method types are missing.
     */
    private static boolean isPlatformClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("android.")
                || name.startsWith("androidx.") || name.startsWith("kotlin.");
    }

    /**
     * The class, its superclasses and all their interfaces, most derived first.
     */
    static Set<Class<?>> hierarchy(Class<?> type) {
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            classes.add(c);
        }
        List<Class<?>> pending = new ArrayList<>(classes);
        for (int i = 0; i < pending.size(); i++) {
            for (Class<?> iface : pending.get(i).getInterfaces()) {
                if (classes.add(iface)) {
                    pending.add(iface);
                }
            }
        }
        return classes;
    }
}
