package io.cana.steam.common.kind;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * @description: Loads the implementation class named in a classpath resource
 */
public class ClassLoader {

    /**
     * Construct the implementation named in a classpath resource
     *
     * @param resource classpath resource whose first line that is neither blank nor a "#" comment
     *                 is the implementation's class name
     * @param params   constructor parameters, matched by their exact classes
     * @return new implementation object
     */
    public static Object constructImplementObject(String resource, Object... params)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException,
            NoSuchMethodException, InvocationTargetException {
        java.lang.ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> clazz = Class.forName(implementName(loader, resource), true, loader);
        Class<?>[] types = Arrays.stream(params).map(Object::getClass).toArray(Class<?>[]::new);
        return clazz.getConstructor(types).newInstance(params);
    }

    /**
     * Read the implementation class name
     *
     * @param loader   class loader to look the resource up with
     * @param resource classpath resource
     * @return class name
     */
    private static String implementName(java.lang.ClassLoader loader, String resource) throws ClassNotFoundException {
        try (InputStream stream = loader.getResourceAsStream(resource)) {
            if (null == stream) {
                throw new ClassNotFoundException("No implementation resource " + resource);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            for (String line = reader.readLine(); null != line; line = reader.readLine()) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    return line;
                }
            }
        } catch (IOException e) {
            throw new ClassNotFoundException("Read implementation resource error " + resource, e);
        }
        throw new ClassNotFoundException("No implementation named in " + resource);
    }
}
