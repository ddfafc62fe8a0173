/*
 * Logs each reported failure under its correlation id and then, unless it came from the client or
 * has no screen, sends a translated error toast to that screen through the injected frame sender.
 * In development mode, when an exception is present, a second toast carries its stack trace.
 */
package de.dn.jsd.core.error;

import de.dn.jsd.api.error.ErrorContext;
import de.dn.jsd.api.error.ErrorHandler;
import de.dn.jsd.api.i18n.Translator;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.core.config.JsdConfig;
import de.dn.jsd.core.protocol.Messages;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The default error handler: logs every failure with its correlation id and sends a friendly
 * toast to the affected screen (plus a stack trace in development mode). Client-reported errors
 * are only logged. */
public final class DefaultErrorHandler implements ErrorHandler {

  private static final Logger log = LoggerFactory.getLogger(DefaultErrorHandler.class);

  private final JsdConfig config;
  private final Translator translator;
  private final BiConsumer<Screen, String> frameSender;

  public DefaultErrorHandler(JsdConfig config, Translator translator,
      BiConsumer<Screen, String> frameSender) {
    this.config = config;
    this.translator = translator;
    this.frameSender = frameSender;
  }

  @Override
  public void onError(ErrorContext context) {
    // Falls back to the phase name when no detail is given, so every log line names a location.
    String where = context.detail() == null ? context.phase().name() : context.detail();
    if (context.error() != null) {
      // SLF4J treats a trailing Throwable after the filled placeholders as the exception, so its
      // stack trace is logged too.
      log.error("[{}] {} failed during {}", context.correlationId(), where, context.phase(),
          context.error());
    } else {
      log.error("[{}] {} reported during {}", context.correlationId(), where, context.phase());
    }
    Screen screen = context.screen();
    boolean fromClient = context.phase() == ErrorContext.Phase.CLIENT_REPORTED;
    // Client-reported errors and failures without a screen stop here, after logging; nothing is
    // sent back.
    if (screen == null || fromClient) {
      return;
    }
    Locale locale = context.session() == null
        ? config.defaultLocale() : context.session().locale();
    String message = translator.translate(locale, "jsd.error.generic", context.correlationId());
    // A result equal to the key is taken as a missing translation and replaced by an English
    // fallback that still carries the reference.
    if ("jsd.error.generic".equals(message)) {
      message = "Something went wrong (reference " + context.correlationId() + ")";
    }
    frameSender.accept(screen, Messages.toast("error", message, context.correlationId()));
    // The debug toast needs both development mode and an actual exception to print.
    if (config.devMode() && context.error() != null) {
      frameSender.accept(screen,
          Messages.toast("debug", stackTrace(context.error()), context.correlationId()));
    }
  }

  private static String stackTrace(Throwable error) {
    StringWriter buffer = new StringWriter();
    error.printStackTrace(new PrintWriter(buffer));
    return buffer.toString();
  }
}
