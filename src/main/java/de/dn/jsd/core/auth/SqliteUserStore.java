/*
 * Keeps user accounts and "remember me" login keys in one SQLite file, reached through a single
 * JDBC connection that every database call uses while holding a private lock. The constructor
 * creates the parent directories, opens the connection and runs initialise, which creates the
 * tables, the unique username index and the schema version row. Remembered-login keys are stored
 * only as SHA-256 hex digests, so each lookup hashes the presented key the same way, and an
 * expired row is deleted when it is looked up. Password hashing and checking go to
 * PasswordHashing, and changing a password or deleting a user also removes that user's remembered
 * logins.
 */
package de.dn.jsd.core.auth;

import de.dn.jsd.api.JsdException;
import de.dn.jsd.api.auth.User;
import de.dn.jsd.api.auth.UserStore;
import de.dn.jsd.core.util.Ids;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link UserStore} backed by an embedded SQLite file.
 *
 * <p>One connection, all access serialised on a lock.
 */
public final class SqliteUserStore implements UserStore, AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(SqliteUserStore.class);
    /**
     * Version written into jsd_user_schema on a fresh file; initialise refuses a file that records
     * a higher number.
     */
    private static final int SCHEMA_VERSION = 1;

    /**
     * Guards the one shared connection; every method that touches the database synchronizes on
     * this object.
     */
    private final Object lock = new Object();
    private final Connection connection;
    private final Path file;

    public SqliteUserStore(Path file) {
        // Made absolute so getParent returns a directory even for a bare file name such as
        // "users.db", and messages name the real location.
        this.file = file.toAbsolutePath();
        try {
            Path parent = this.file.getParent();
            // getParent is null only for a root path, in which case no directories are created.
            if (parent != null) {
                Files.createDirectories(parent);
            }
            this.connection = DriverManager.getConnection("jdbc:sqlite:" + this.file);
            try {
                initialise();
            } catch (SQLException | RuntimeException e) {
                // A failed setup closes the connection, so the file is not held open.
                connection.close();
                // Rethrown into the outer catch below, which wraps it like any other setup
                // failure.
                throw e;
            }
            log.info("User store uses {}", this.file);
        } catch (Exception e) {
            // Every setup failure, including an IOException from createDirectories and a
            // JsdException from initialise, leaves as a JsdException naming the file.
            throw new JsdException("Could not open the user database at " + this.file, e);
        }
    }

    private void initialise() throws SQLException {
        synchronized (lock) {
            try (Statement statement = connection.createStatement()) {
                // Write-ahead logging with synchronous=NORMAL are standard SQLite settings that
                // let readers run alongside a writer with fewer disk syncs.
                statement.execute("pragma journal_mode=WAL");
                statement.execute("pragma synchronous=NORMAL");
                statement.execute("""
                        create table if not exists jsd_user (
                          id            text    not null primary key,
                          username      text    not null,
                          password_hash text    not null,
                          created_at    integer not null
                        )""");
                // The unique index makes inserting a duplicate username fail, which create reports
                // as a JsdException.
                statement.execute("""
                        create unique index if not exists jsd_user_username
                          on jsd_user (username)""");
                // key_hash is the primary key, so each hashed key has at most one row and
                // rememberLogin's insert or replace overwrites it.
                statement.execute("""
                        create table if not exists jsd_remembered_login (
                          key_hash   text    not null primary key,
                          user_id    text    not null,
                          expires_at integer not null
                        )""");
                statement.execute("""
                        create table if not exists jsd_user_schema (
                          version integer not null
                        )""");
                // Stays 0 when the table has no row yet, i.e. on a freshly created file; only the
                // first row is read.
                int current = 0;
                try (ResultSet rows = statement.executeQuery("select version from jsd_user_schema")) {
                    if (rows.next()) {
                        current = rows.getInt(1);
                    }
                }
                // A fresh file records the current version; any stored version from 1 up to
                // SCHEMA_VERSION is accepted unchanged.
                if (current == 0) {
                    statement.executeUpdate("insert into jsd_user_schema (version) values (" + SCHEMA_VERSION + ")");
                } else if (current > SCHEMA_VERSION) {
                    // Thrown inside the constructor's try, so the connection is closed before the
                    // error is wrapped.
                    throw new JsdException("The user database at " + file + " was written by a newer"
                            + " version of JSD (schema " + current + " > " + SCHEMA_VERSION + ")");
                }
            }
        }
    }

    @Override
    public Optional<User> findByUsername(String username) {
        synchronized (lock) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "select id, username, password_hash from jsd_user where username = ?")) {
                statement.setString(1, username);
                try (ResultSet rows = statement.executeQuery()) {
                    // The unique index allows at most one matching row.
                    return rows.next() ? Optional.of(toUser(rows)) : Optional.empty();
                }
            } catch (SQLException e) {
                throw new JsdException("Could not look up user '" + username + "'", e);
            }
        }
    }

    @Override
    public Optional<User> findById(String id) {
        synchronized (lock) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "select id, username, password_hash from jsd_user where id = ?")) {
                statement.setString(1, id);
                try (ResultSet rows = statement.executeQuery()) {
                    return rows.next() ? Optional.of(toUser(rows)) : Optional.empty();
                }
            } catch (SQLException e) {
                throw new JsdException("Could not look up user '" + id + "'", e);
            }
        }
    }

    @Override
    public boolean isEmpty() {
        synchronized (lock) {
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("select count(*) from jsd_user")) {
                // count(*) always yields one row; a missing row is still treated as an empty
                // store.
                return !rows.next() || rows.getInt(1) == 0;
            } catch (SQLException e) {
                throw new JsdException("Could not count users", e);
            }
        }
    }

    @Override
    public User create(String username, char[] password) {
        synchronized (lock) {
            String id = Ids.secure(16);
            // Hashed once and reused for the returned User, so it matches the stored row exactly.
            String hash = PasswordHashing.hash(password);
            try (PreparedStatement statement = connection.prepareStatement(
                    "insert into jsd_user (id, username, password_hash, created_at) values (?, ?, ?, ?)")) {
                statement.setString(1, id);
                statement.setString(2, username);
                statement.setString(3, hash);
                // Stored in epoch milliseconds.
                statement.setLong(4, System.currentTimeMillis());
                statement.executeUpdate();
            } catch (SQLException e) {
                // Covers a unique-index violation on the username as well as any other SQL
                // failure.
                throw new JsdException("Could not create user '" + username + "' (the name may already be taken)", e);
            }
            return new User(id, username, hash);
        }
    }

    @Override
    public boolean verifyPassword(User user, char[] password) {
        // Only compares against the hash already held in the User, so no database access and no
        // lock.
        return PasswordHashing.matches(password, user.passwordHash());
    }

    @Override
    public List<User> list() {
        synchronized (lock) {
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery(
                         "select id, username, password_hash from jsd_user order by username collate nocase")) {
                List<User> users = new ArrayList<>();
                while (rows.next()) {
                    users.add(toUser(rows));
                }
                return users;
            } catch (SQLException e) {
                throw new JsdException("Could not list users", e);
            }
        }
    }

    @Override
    public boolean supportsRememberedLogins() {
        return true;
    }

    @Override
    public void rememberLogin(String key, String userId, Instant until) {
        synchronized (lock) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "insert or replace into jsd_remembered_login (key_hash, user_id, expires_at) values (?, ?, ?)")) {
                // Only the digest is written; the raw key never reaches the database.
                statement.setString(1, keyHash(key));
                statement.setString(2, userId);
                statement.setLong(3, until.toEpochMilli());
                statement.executeUpdate();
            } catch (SQLException e) {
                throw new JsdException("Could not remember a login", e);
            }
        }
    }

    @Override
    public Optional<String> rememberedLogin(String key) {
        // Null or blank keys return empty without a query.
        if (key == null || key.isBlank()) {
            return Optional.empty();
        }
        synchronized (lock) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "select user_id, expires_at from jsd_remembered_login where key_hash = ?")) {
                statement.setString(1, keyHash(key));
                try (ResultSet rows = statement.executeQuery()) {
                    if (!rows.next()) {
                        return Optional.empty();
                    }
                    // Expiry is compared in milliseconds: a row expiring at 1000 is still valid at
                    // 1000 but deleted and reported empty at 1001.
                    if (rows.getLong(2) < System.currentTimeMillis()) {
                        // forgetLogin synchronizes on the same lock again; Java monitors are
                        // reentrant, so this nested call does not block.
                        forgetLogin(key);
                        return Optional.empty();
                    }
                    return Optional.of(rows.getString(1));
                }
            } catch (SQLException e) {
                throw new JsdException("Could not look up a remembered login", e);
            }
        }
    }

    @Override
    public void forgetLogin(String key) {
        // A null key is ignored; any other key is hashed and its row, if present, deleted.
        if (key == null) {
            return;
        }
        synchronized (lock) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "delete from jsd_remembered_login where key_hash = ?")) {
                statement.setString(1, keyHash(key));
                statement.executeUpdate();
            } catch (SQLException e) {
                throw new JsdException("Could not forget a login", e);
            }
        }
    }

    @Override
    public List<UserStore.RememberedLogin> rememberedLogins(String userId) {
        List<UserStore.RememberedLogin> result = new ArrayList<>();
        synchronized (lock) {
            // Returns only unexpired rows, latest expiry first, carrying key hashes rather than
            // keys; forgetLoginByHash accepts those hashes directly.
            try (PreparedStatement statement = connection.prepareStatement("select "
                    + "key_hash, user_id, expires_at from jsd_remembered_login where user_id = ? "
                    + "and expires_at > ? order by expires_at desc")) {
                statement.setString(1, userId);
                statement.setLong(2, System.currentTimeMillis());
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        result.add(new UserStore.RememberedLogin(rows.getString(1),
                                rows.getString(2), Instant.ofEpochMilli(rows.getLong(3))));
                    }
                }
            } catch (SQLException e) {
                throw new JsdException("Could not list remembered logins", e);
            }
        }
        // The list is filled under the lock and returned after it is released.
        return result;
    }

    @Override
    public void forgetLoginByHash(String keyHash) {
        synchronized (lock) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "delete from jsd_remembered_login where key_hash = ?")) {
                // The argument is already a digest, so unlike forgetLogin it is not hashed again.
                statement.setString(1, keyHash);
                statement.executeUpdate();
            } catch (SQLException e) {
                throw new JsdException("Could not forget a login", e);
            }
        }
    }

    /** Deletes all remembered logins of a user; the caller holds the lock. */
    private void forgetLoginsOf(String userId) throws SQLException {
        // Takes no lock itself; changePassword and delete call it while holding it.
        try (PreparedStatement statement = connection.prepareStatement(
                "delete from jsd_remembered_login where user_id = ?")) {
            statement.setString(1, userId);
            statement.executeUpdate();
        }
    }

    /**
     * Lowercase hex of SHA-256 over the UTF-8 bytes, always 64 characters; the same key always
     * gives the same digest, which is what lets lookups match stored rows.
     */
    private static String keyHash(String key) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // mandatory in every JRE, never actually reached
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean changePassword(String userId, char[] newPassword) {
        synchronized (lock) {
            try (PreparedStatement statement = connection.prepareStatement(
                    "update jsd_user set password_hash = ? where id = ?")) {
                // The new hash is bound before the update runs.
                statement.setString(1, PasswordHashing.hash(newPassword));
                statement.setString(2, userId);
                forgetLoginsOf(userId);   // password change revokes all "remember me" devices
                // True only if a user row with this id was updated; the remembered logins were
                // already deleted either way.
                return statement.executeUpdate() > 0;
            } catch (SQLException e) {
                throw new JsdException("Could not change the password of user '" + userId + "'", e);
            }
        }
    }

    @Override
    public boolean delete(String userId) {
        synchronized (lock) {
            try (PreparedStatement statement = connection.prepareStatement("delete from jsd_user where id = ?")) {
                statement.setString(1, userId);
                // The user's remembered logins are removed in the same locked section, before the
                // user row is deleted.
                forgetLoginsOf(userId);
                return statement.executeUpdate() > 0;
            } catch (SQLException e) {
                throw new JsdException("Could not delete user '" + userId + "'", e);
            }
        }
    }

    private static User toUser(ResultSet rows) throws SQLException {
        // Column order id, username, password_hash matches every select that calls this.
        return new User(rows.getString(1), rows.getString(2), rows.getString(3));
    }

    @Override
    public void close() {
        synchronized (lock) {
            try {
                // Taken under the lock so no statement is mid-call; afterwards each database
                // method fails with a JsdException wrapping the SQLException.
                connection.close();
            } catch (SQLException e) {
                // A failed close is logged at debug level and not rethrown.
                log.debug("Closing the user database failed", e);
            }
        }
    }
}
