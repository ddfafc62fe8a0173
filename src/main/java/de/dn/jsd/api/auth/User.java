package de.dn.jsd.api.auth;

/** A stored user; the password is kept only as its hash. */
public record User(String id, String username, String passwordHash) {
}
