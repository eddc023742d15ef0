// Stand-in for the host framework: beans registered by name in beans.properties files on the class path.
package com.adventnet.mfw.bean;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class BeanUtil {

    /** A new object of the class registered under the name. */
    public static Object lookup(String name) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Enumeration<URL> files = loader.getResources("beans.properties");
        while (files.hasMoreElements()) {
            Properties beans = new Properties();
            try (InputStream in = files.nextElement().openStream()) {
                beans.load(in);
            }
            if (beans.getProperty(name) != null) {
                return loader.loadClass(beans.getProperty(name)).getDeclaredConstructor().newInstance();
            }
        }
        throw new IllegalArgumentException("No bean registered under the name " + name);
    }
}
