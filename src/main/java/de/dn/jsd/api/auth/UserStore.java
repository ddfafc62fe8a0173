/*
 * Defines storage for user accounts and their remembered logins. A remembered login is stored
 * under a key given to rememberLogin, and rememberedLogin resolves that key until its instant
 * passes. rememberedLogins lists a user's logins by key hash, and forgetLoginByHash takes that
 * hash, while forgetLogin takes the key itself. changePassword also revokes the user's remembered
 * logins, so after a password change those keys stop resolving.
 */
package de.dn.jsd.api.auth;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

/** Users and their remembered logins. */
public interface UserStore {

    Optional<User> findByUsername(String username);

    Optional<User> findById(String id);

    boolean isEmpty();

    /** Creates a user; a name that is already taken is refused. */
    User create(String username, char[] password);

    boolean verifyPassword(User user, char[] password);

    List<User> list();

    boolean supportsRememberedLogins();

    void rememberLogin(String key, String userId, Instant until);

    /** The user id a remembered login key stands for, while it has not expired. */
    Optional<String> rememberedLogin(String key);

    void forgetLogin(String key);

    List<RememberedLogin> rememberedLogins(String userId);

    void forgetLoginByHash(String keyHash);

    /** Changes the password and revokes the user's remembered logins. */
    boolean changePassword(String userId, char[] newPassword);

    boolean delete(String userId);

    /** A remembered login, known by the hash of its key. */
    record RememberedLogin(String keyHash, String userId, Instant expiresAt) {
    }
}
