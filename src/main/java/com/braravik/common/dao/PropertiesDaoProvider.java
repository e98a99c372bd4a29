/*
 * Resolves a DAO type to its implementation class through one Properties table filled from
 * class-path resources. addMappingFile must run before the factory asks for DAOs, and each call
 * merges one more file into the table. getDaoClass looks up the type's fully qualified name and
 * loads the class it names. It returns null for a type that is not mapped, which JdbcDaoFactory
 * then reports as a DaoException.
 */
package com.braravik.common.dao;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maps DAO interfaces to implementations through properties files on the class path. Each line
 * reads {@code <interface or base class name>=<implementation class name>}.
 */
public class PropertiesDaoProvider implements JdbcDaoProvider {
    private static final Log log = LogFactory.getLog(PropertiesDaoProvider.class);

    private final Properties mappings = new Properties();

    /**
     * Loads the mapping resource of a dotted base name: "a.b.mysql" reads a/b/mysql.properties.
     * Later files override earlier ones.
     */
    public void addMappingFile(String name) {
        String resource = name.replace('.', '/') + ".properties";
        InputStream in = classLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new DaoException("DAO mapping file not found: " + resource, null);
        }
        try {
            try {
                mappings.load(in);
            } finally {
                // The inner finally closes the stream even when load fails, and the outer catch
                // wraps an IOException from either step.
                in.close();
            }
        } catch (IOException ex) {
            throw new DaoException("Cannot read DAO mapping file " + resource, ex);
        }
        log.debug("DAO mapping file loaded: " + resource);
    }

    public Class<?> getDaoClass(Class<?> type) {
        // The key is the fully qualified name from getName, and the value is trimmed because
        // Properties keeps trailing spaces in values. Passing true to forName runs the class's
        // static initializers.
        String name = mappings.getProperty(type.getName());
        if (name == null) {
            return null;
        }
        try {
            return Class.forName(name.trim(), true, classLoader());
        } catch (ClassNotFoundException ex) {
            throw new DaoException("DAO class not found: " + name, ex);
        }
    }

    private ClassLoader classLoader() {
        // The context loader comes first so that application classes are found from the calling
        // thread; this class's own loader is the fallback when the thread has none.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : PropertiesDaoProvider.class.getClassLoader();
    }
}
