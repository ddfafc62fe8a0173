package de.dn.jsd.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JsdConfigTest {

    @Test
    void environmentBeatsTheFileWhichBeatsTheBuilder(@TempDir Path directory) throws Exception {
        Path file = directory.resolve("jsd.properties");
        Files.writeString(file, "jsd.port=7001\njsd.app.title=From file\n");
        Map<String, String> environment = Map.of("JSD_PORT", "7002", "JSD_CONFIG_FILE", file.toString());

        JsdConfig config = JsdConfig.builder().environmentLookup(environment::get)
                .port(7000).appTitle("From builder").defaultTheme("dark").build();

        assertEquals(7002, config.port());
        assertEquals("From file", config.appTitle());
        assertEquals("dark", config.defaultTheme());
        assertEquals("light", JsdConfig.builder().environmentLookup(name -> null).build().defaultTheme());
    }
}
