package de.dn.jsd.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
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

        // With a Turkish default locale, i still upper-cases to I, so JSD_CONFIG_FILE is found.
        Locale previous = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr"));
        try {
            assertEquals("From file", JsdConfig.builder().environmentLookup(environment::get).build().appTitle());
        } finally {
            Locale.setDefault(previous);
        }
    }
}
