package de.dn.jsd.core.plugin;

import de.dn.jsd.api.JsdException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Loads a plugin's classes and resources from its directory and from every jar in it. Closing it
 * releases the jars.
 */
public final class PluginClassLoader extends URLClassLoader {

    public PluginClassLoader(Path pluginDirectory, ClassLoader parent) {
        super("plugin:" + pluginDirectory.getFileName(), classPath(pluginDirectory), parent);
    }

    private static URL[] classPath(Path directory) {
        List<URL> urls = new ArrayList<>();
        try (Stream<Path> entries = Files.list(directory)) {
            urls.add(directory.toUri().toURL());
            for (Path jar : entries.filter(path -> path.toString().endsWith(".jar")).sorted().toList()) {
                urls.add(jar.toUri().toURL());
            }
        } catch (MalformedURLException e) {
            throw new JsdException("Bad plugin path " + directory, e);
        } catch (IOException e) {
            throw new JsdException("Could not read the plugin directory " + directory, e);
        }
        return urls.toArray(URL[]::new);
    }
}
