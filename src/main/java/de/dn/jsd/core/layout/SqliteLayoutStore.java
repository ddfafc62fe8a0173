/*
 * Persists one text payload per owner key and desktop name in a single SQLite file, through one
 * connection opened in the constructor and shared by every method. The constructor creates the
 * parent directories, connects, then runs initialise, which sets WAL journaling, creates both
 * tables if they are absent and stamps or checks the schema version. Every database access holds
 * the same lock, so only one thread uses the connection at a time. Read, save and delete errors
 * are logged and swallowed: load then answers empty, and save and delete leave the stored data
 * unchanged.
 */
package de.dn.jsd.core.layout;

import de.dn.jsd.api.JsdException;
import de.dn.jsd.api.layout.LayoutStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link LayoutStore} backed by a single SQLite file.
 *
 * <p>The schema carries a version; a database written with a later schema is refused rather than
 * guessed at.
 */
public final class SqliteLayoutStore implements LayoutStore, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(SqliteLayoutStore.class);

    /** The schema version this build reads and writes. */
    private static final int SCHEMA_VERSION = 1;

    private final Object lock = new Object();
    private final Connection connection;
    private final Path file;

    /**
     * Open (creating if needed) the layout database at {@code file}.
     */
    public SqliteLayoutStore(Path file) {
        // The absolute path goes into both the JDBC URL and every message, so they all name the
        // same location whatever the working directory is.
        this.file = file.toAbsolutePath();
        try {
            // After toAbsolutePath the parent is null only for a filesystem root, and then no
            // directory is created.
            Path parent = this.file.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            this.connection = DriverManager.getConnection("jdbc:sqlite:" + this.file);
            try {
                initialise();
            } catch (SQLException | RuntimeException e) {
                // A failed setup closes the connection, so the file is not held open.
                connection.close();
                // Rethrown so that the outer catch wraps it; the connection is already closed at
                // this point.
                throw e;
            }
            log.info("Layout persistence uses {}", this.file);
        } catch (Exception e) {
            // Every failure is wrapped here, including the JsdException raised for a newer schema,
            // so callers get this message with the original cause chained below it.
            throw new JsdException("Could not open the layout database at " + this.file, e);
        }
    }

    private void initialise() throws SQLException {
        synchronized (lock) {
            try (Statement statement = connection.createStatement()) {
                statement.execute("pragma journal_mode=WAL");
                statement.execute("pragma synchronous=NORMAL");
                statement.execute("""
                        create table if not exists jsd_layout (
                          owner_key    text    not null,
                          desktop_name text    not null,
                          payload      text    not null,
                          updated_at   integer not null,
                          primary key (owner_key, desktop_name)
                        )""");
                statement.execute("""
                        create table if not exists jsd_schema (
                          version integer not null
                        )""");
                // Zero stands for an empty jsd_schema table, that is, a freshly created database;
                // only the first row is read.
                int existing = 0;
                try (ResultSet rows = statement.executeQuery("select version from jsd_schema")) {
                    if (rows.next()) {
                        existing = rows.getInt(1);
                    }
                }
                if (existing == 0) {
                    // A stored version from 1 up to SCHEMA_VERSION is accepted without rewriting
                    // the row.
                    statement.executeUpdate("insert into jsd_schema (version) values (" + SCHEMA_VERSION + ")");
                } else if (existing > SCHEMA_VERSION) {
                    throw new JsdException("The layout database at " + file
                            + " was written by a newer version of JSD (schema " + existing + " > " + SCHEMA_VERSION + ")");
                }
            }
        }
    }

    @Override
    public Optional<String> load(String ownerKey, String desktopName) {
        synchronized (lock) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "select payload from jsd_layout where owner_key = ? and desktop_name = ?")) {
                statement.setString(1, ownerKey);
                statement.setString(2, desktopName);
                try (ResultSet rows = statement.executeQuery()) {
                    // At most one row can match, because the two keys together form the primary
                    // key.
                    return rows.next() ? Optional.ofNullable(rows.getString(1)) : Optional.empty();
                }
            } catch (SQLException e) {
                log.warn("Could not read the layout for {}/{}", ownerKey, desktopName, e);
                // An empty result here looks the same as a layout that was never saved.
                return Optional.empty();
            }
        }
    }

    @Override
    public void save(String ownerKey, String desktopName, String payload) {
        synchronized (lock) {
            // The upsert keeps one row per owner and desktop: saving the same pair twice leaves a
            // single row holding the later payload and timestamp.
            try (PreparedStatement statement = connection.prepareStatement("""
                    insert into jsd_layout (owner_key, desktop_name, payload, updated_at)
                    values (?, ?, ?, ?)
                    on conflict (owner_key, desktop_name)
                    do update set payload = excluded.payload, updated_at = excluded.updated_at""")) {
                statement.setString(1, ownerKey);
                statement.setString(2, desktopName);
                statement.setString(3, payload);
                // updated_at holds epoch milliseconds taken at save time.
                statement.setLong(4, System.currentTimeMillis());
                statement.executeUpdate();
            } catch (SQLException e) {
                log.warn("Could not save the layout for {}/{}", ownerKey, desktopName, e);
            }
        }
    }

    @Override
    public void deleteAll(String ownerKey) {
        synchronized (lock) {
            try (PreparedStatement statement =
                         connection.prepareStatement("delete from jsd_layout where owner_key = ?")) {
                statement.setString(1, ownerKey);
                statement.executeUpdate();
            } catch (SQLException e) {
                log.warn("Could not delete the layouts of {}", ownerKey, e);
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            try {
                connection.close();
            } catch (SQLException e) {
                log.debug("Closing the layout database failed", e);
            }
        }
    }
}
