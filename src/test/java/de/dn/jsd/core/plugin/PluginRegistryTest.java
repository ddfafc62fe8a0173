/*
 * Builds compiled plugin folders on disk and checks that a harness with a watched plugins
 * directory installs a plugin present at start, picks up a folder moved in later, drops it again
 * once its files are deleted, and refuses a plugin whose manifest id differs from its module id.
 * The plugin helper writes a module source, compiles it, adds a client script and a manifest. The
 * await helper polls the registry, because the watcher reacts on its own schedule rather than
 * inside the file operations.
 */
package de.dn.jsd.core.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.jsd.api.JsdException;
import de.dn.jsd.api.registry.JsdModule;
import de.dn.jsd.core.harness.JsdHarness;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginRegistryTest {

    /** Compiles a one-class plugin whose module has the given id into a folder with its manifest. */
    private static Path plugin(Path folder, String manifestId, String moduleId) throws Exception {
        Path source = Files.createDirectories(folder.resolve("src/demo")).resolve("DemoModule.java");
        Files.writeString(source, "package demo;\npublic class DemoModule implements de.dn.jsd.api.registry.JsdModule {\n"
                + "  public String moduleId() { return \"" + moduleId + "\"; }\n"
                + "  public void register(de.dn.jsd.api.registry.ModuleContext context) {\n"
                + "    context.addClientModule(\"/demo/demo.js\");\n  }\n}\n");
        // The compile class path is wherever JsdModule was loaded from, so the generated source
        // can see the API interfaces it implements.
        String classPath = Path.of(JsdModule.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        // The system compiler returns 0 only when compilation succeeded; the null streams send its
        // diagnostics to the standard streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", classPath, "-d", folder.toString(), source.toString()));
        // The script is placed under demo inside the plugin folder, matching the path the
        // generated module passes to addClientModule.
        Files.writeString(Files.createDirectories(folder.resolve("demo")).resolve("demo.js"), "console.log('demo');\n");
        Files.writeString(folder.resolve("manifest.json"),
                "{\"id\":\"" + manifestId + "\",\"version\":\"1.0.0\",\"mainClass\":\"demo.DemoModule\"}");
        return folder;
    }

    /**
     * Polls at most 200 times with 50 ms sleeps, about ten seconds, then asserts once more so a
     * condition that never holds fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void pluginsAreInstalledAtStartAndFollowTheWatchedDirectory(@TempDir Path directory) throws Exception {
        Path plugins = Files.createDirectories(directory.resolve("plugins"));
        plugin(plugins.resolve("first"), "demo.first", "demo.first");
        try (JsdHarness harness = JsdHarness.builder().setting("jsd.plugins.directory", plugins.toString())
                .setting("jsd.plugins.watch", "true").build()) {
            PluginRegistry registry = harness.runtime().plugins();
            assertTrue(registry.find("demo.first").isPresent());
            // The asset path joins the assets prefix, the module id and the registered file name,
            // e.g. /demo/demo.js under module demo.first becomes /jsd/assets/demo.first/demo.js.
            assertTrue(harness.runtime().registry().clientAssets().stream()
                    .anyMatch(asset -> asset.urlPath().equals("/jsd/assets/demo.first/demo.js")));

            // The second plugin is built outside the watched directory and moved in whole, so the
            // watcher never sees a half-written folder.
            Path dropped = plugin(directory.resolve("staging"), "demo.second", "demo.second");
            Files.move(dropped, plugins.resolve("second"));
            await(() -> registry.find("demo.second").isPresent());

            try (Stream<Path> files = Files.walk(plugins.resolve("second"))) {
                // Reverse order deletes files before their parent directories, since a directory
                // can only be deleted once it is empty.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
            await(() -> registry.find("demo.second").isEmpty());
            assertTrue(harness.runtime().registry().moduleIds().contains("demo.first"));
            assertTrue(!harness.runtime().registry().moduleIds().contains("demo.second"));

            // Manifest id and module id differ here, so install must throw and name the mismatch.
            JsdException refused = assertThrows(JsdException.class,
                    () -> registry.install(plugin(directory.resolve("odd"), "demo.manifest", "demo.module")));
            assertTrue(refused.getMessage().contains("does not match"));
        }
    }
}
