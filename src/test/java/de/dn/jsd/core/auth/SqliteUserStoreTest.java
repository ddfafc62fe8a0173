package de.dn.jsd.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.jsd.api.JsdException;
import de.dn.jsd.api.auth.User;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqliteUserStoreTest {

    @Test
    void usersPasswordsAndRememberedLogins(@TempDir Path directory) {
        try (SqliteUserStore store = new SqliteUserStore(directory.resolve("users.sqlite"))) {
            assertTrue(store.isEmpty());
            User ada = store.create("ada", "first secret".toCharArray());
            store.create("bob", "other".toCharArray());
            assertThrows(JsdException.class, () -> store.create("ada", "again".toCharArray()));

            User found = store.findByUsername("ada").orElseThrow();
            assertTrue(store.verifyPassword(found, "first secret".toCharArray()));
            assertFalse(store.verifyPassword(found, "first secreT".toCharArray()));
            assertEquals(List.of("ada", "bob"), store.list().stream().map(User::username).toList());

            store.rememberLogin("key-1", ada.id(), Instant.now().plus(Duration.ofDays(1)));
            store.rememberLogin("old-key", ada.id(), Instant.now().minusSeconds(1));
            assertEquals(Optional.of(ada.id()), store.rememberedLogin("key-1"));
            assertEquals(Optional.empty(), store.rememberedLogin("old-key"));
            assertEquals(1, store.rememberedLogins(ada.id()).size());

            assertTrue(store.changePassword(ada.id(), "second secret".toCharArray()));
            assertEquals(Optional.empty(), store.rememberedLogin("key-1"));
            assertTrue(store.verifyPassword(store.findById(ada.id()).orElseThrow(), "second secret".toCharArray()));

            assertTrue(store.delete(ada.id()));
            assertEquals(Optional.empty(), store.findByUsername("ada"));
            assertFalse(store.delete(ada.id()));
        }
    }
}
