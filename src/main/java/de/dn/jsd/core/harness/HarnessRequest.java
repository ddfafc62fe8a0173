/*
 * Supplies an HttpRequest with fixed method, host, English accept-language, loopback address and
 * empty body, while path, query and cookies come from the caller. Those maps are stored by
 * reference, so later changes to them show through this request.
 */
package de.dn.jsd.core.harness;

import de.dn.jsd.api.transport.HttpRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** A synthetic upgrade request carrying the harness query and cookies. */
final class HarnessRequest implements HttpRequest {

  private final String path;
  private final Map<String, List<String>> query;
  private final Map<String, String> headers;
  private final Map<String, String> cookies;

  HarnessRequest(String path, Map<String, List<String>> query, Map<String, String> cookies) {
    this.path = path;
    this.query = query;
    this.cookies = cookies;
    this.headers = new LinkedHashMap<>();
    this.headers.put("host", "harness.local");
    this.headers.put("accept-language", "en");
  }

  public String method() {
    return "GET";
  }

  @Override
  public String path() {
    return path;
  }

  @Override
  public Map<String, List<String>> query() {
    return query;
  }

  @Override
  public Optional<String> queryValue(String name) {
    List<String> values = query.get(name);
    // Only the first value is returned; a missing name or an empty list both give an empty
    // Optional.
    return values == null || values.isEmpty() ? Optional.empty() : Optional.of(values.get(0));
  }

  @Override
  public Map<String, String> headers() {
    return headers;
  }

  @Override
  public Optional<String> header(String name) {
    // Header keys are stored in lowercase and the name is lowercased here, so lookups ignore case.
    return Optional.ofNullable(headers.get(name.toLowerCase()));
  }

  @Override
  public Map<String, String> cookies() {
    return cookies;
  }

  @Override
  public String socketAddress() {
    return "127.0.0.1:0";
  }

  @Override
  public boolean secure() {
    return false;
  }

  public byte[] body() {
    return new byte[0];
  }
}
