package de.dn.jsd.core.session;

import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.api.transport.WsChannel;
import de.dn.jsd.core.protocol.Messages;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One browser screen. A screen is only the thin front end: channel, viewport, physical identity. Everything
 * desktop-related — tree, sequence number — lives in the {@link DesktopImpl} in {@link #desktop};
 * {@link #desktop()} returns it directly.
 *
 * <p>Switching to another desktop means: detach from the old desktop, set the new one, and send a fresh welcome
 * plus a resync; the trees always live on in their desktops.
 */
final class ScreenImpl implements Screen {

    private static final Logger log = LoggerFactory.getLogger(ScreenImpl.class);

    private final String id;
    private final SessionImpl session;
    private final WsChannel channel;
    private final String remoteAddress;
    private final Locale browserLocale;
    /**
     * Changed by showDesktop inside session.access and set initially by bindDesktop.
     */
    private DesktopImpl desktop;
    private int width;
    private int height;
    private double devicePixelRatio;
    /**
     * Volatile, so a disconnect seen by one thread stops sends from other threads. No method of
     * this class sets it back to true.
     */
    private volatile boolean connected = true;

    ScreenImpl(String id, SessionImpl session, WsChannel channel, String remoteAddress, Locale browserLocale, int width,
               int height, double devicePixelRatio) {
        this.id = id;
        this.session = session;
        this.channel = channel;
        this.remoteAddress = remoteAddress;
        this.browserLocale = browserLocale;
        this.width = width;
        this.height = height;
        this.devicePixelRatio = devicePixelRatio;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public Session session() {
        return session;
    }

    public Desktop desktop() {
        return desktop;
    }

    public void showDesktop(Desktop target) {
        // Only DesktopImpl can be attached, because switching needs its attach and detach methods.
        if (!(target instanceof DesktopImpl next)) {
            throw new IllegalArgumentException("Foreign desktop implementation: " + target);
        }
        // Ownership is checked on the caller's thread, so a wrong desktop fails at the call
        // instead of inside the queued task.
        if (next.session() != session) {
            throw new IllegalArgumentException("Desktop " + next.id() + " belongs to another session");
        }
        session.access(() -> {
            // Showing the current desktop again is a no-op and sends no extra welcome or resync.
            if (desktop == next) {
                return;
            }
            if (desktop != null) {
                // Detaching first stops the old desktop's broadcasts to this screen before the new
                // desktop's welcome goes out.
                desktop.detachScreen(this);
            }
            // Set before attaching, so desktop() already reports the new desktop while the welcome
            // and resync are being sent.
            desktop = next;
            // a fresh welcome for the target desktop, followed by a full resync of its tree
            next.attachScreen(this, null);
        });
    }

    /**
     * Binds the initial desktop of this screen.
     */
    void bindDesktop(DesktopImpl target) {
        // Only binds. It sends nothing and does not register the screen with the desktop.
        this.desktop = target;
    }

    DesktopImpl desktopImpl() {
        return desktop;
    }

    WsChannel channel() {
        return channel;
    }

    /**
     * Applies a viewport update from the client.
     */
    void updateViewport(int newWidth, int newHeight, double newDevicePixelRatio) {
        this.width = newWidth;
        this.height = newHeight;
        this.devicePixelRatio = newDevicePixelRatio;
    }

    /**
     * Sends a frame to the screen's client. A dead channel marks the screen as disconnected instead of propagating an
     * exception into the broadcast loop.
     */
    void send(String frame) {
        // After a disconnect, frames are dropped silently.
        if (!connected) {
            return;
        }
        try {
            channel.send(frame);
        } catch (RuntimeException e) {
            log.debug("Sending to screen {} failed, marking it disconnected", id, e);
            connected = false;
        }
    }

    void markDisconnected() {
        connected = false;
    }

    // ---------------------------------------------------------------------------------------------------- viewport data

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public double devicePixelRatio() {
        return devicePixelRatio;
    }

    public String remoteAddress() {
        return remoteAddress;
    }

    public Locale browserLocale() {
        return browserLocale;
    }

    public boolean isConnected() {
        // Counts as connected only while neither a send failure nor a close has occurred and the
        // channel reports itself open.
        return connected && channel.isOpen();
    }

    // ---------------------------------------------------------------------------------------------------------- control

    public void reload() {
        this.send(Messages.reload("requested"));
    }

    public void redirect(String url) {
        this.send(Messages.redirect(url));
    }

    public void close() {
        // Cleared before closing, so concurrent sends stop instead of writing to a closing
        // channel.
        connected = false;
        channel.close();
    }

    @Override
    public String toString() {
        return "Screen[" + id + " @ " + remoteAddress + "]";
    }

}
