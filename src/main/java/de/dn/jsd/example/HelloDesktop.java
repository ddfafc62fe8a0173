package de.dn.jsd.example;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventOptions;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.core.Jsd;

/**
 * The README's example: a desktop with a text field, a button and a label. A click writes a
 * greeting with the typed name into the label. Run with the port as the first argument (8080).
 */
public final class HelloDesktop {

    private HelloDesktop() {
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Jsd jsd = Jsd.builder().port(port).appTitle("JSD Hello").onDesktop(HelloDesktop::build).start();
        Runtime.getRuntime().addShutdownHook(new Thread(jsd::stop));
    }

    /** Builds the greeting desktop. */
    public static void build(Desktop desktop) {
        String[] name = {""};
        Component label = new Component("p").setAttribute("test-id", "greeting")
                .setAttribute("text", "Type your name and press Greet.");
        Component field = new Component("input").setAttribute("test-id", "name")
                .setAttribute("placeholder", "Your name")
                .on("input", EventOptions.defaults(), (screen, data) -> name[0] = data.getOrDefault("value", ""));
        Component button = new Component("button").setAttribute("test-id", "greet").setAttribute("text", "Greet")
                .on("click", EventOptions.defaults(), (screen, data) -> label.setAttribute("text",
                        name[0].isBlank() ? "Please type a name first." : "Hello, " + name[0].trim() + "!"));
        desktop.root().add(field).add(button).add(label);
    }
}
