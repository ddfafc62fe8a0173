package de.dn.jsd.core.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventOptions;

import org.junit.jupiter.api.Test;

class JsdHarnessTest {

    @Test
    void clickChangesTheLabelOnEveryScreenOfTheDesktop() {
        try (JsdHarness harness = JsdHarness.of(desktop -> {
            Component label = new Component("span").setAttribute("test-id", "label").setAttribute("text", "before");
            desktop.root().add(label).add(new Component("button").setAttribute("test-id", "button")
                    .on("click", EventOptions.defaults(), (screen, data) -> label.setAttribute("text", "after")));
        })) {
            VirtualScreen first = harness.connect();
            VirtualScreen second = harness.connect(harness.onlySession());
            assertEquals("before", second.text("label"));

            first.click("button");

            assertEquals("after", first.text("label"));
            assertEquals("after", second.text("label"));
            assertEquals(first.lastSeq(), second.lastSeq());
            assertTrue(first.rawFrames().get(first.frameCount() - 1).contains("\"ack\""));
        }
    }

    @Test
    void failingHandlerGivesAnErrorToastWithItsReference() {
        try (JsdHarness harness = JsdHarness.of(desktop -> desktop.root().add(new Component("button")
                .setAttribute("test-id", "broken")
                .on("click", EventOptions.defaults(), (screen, data) -> {
                    throw new IllegalStateException("boom");
                })))) {
            VirtualScreen screen = harness.connect();

            screen.click("broken");

            assertEquals(1, screen.toasts().size());
            String frame = screen.rawFrames().stream().filter(f -> f.contains("\"toast\"")).findFirst().orElseThrow();
            String reference = (String) de.dn.jsd.api.json.Json.parseObject(frame).get("ref");
            assertEquals("Something went wrong (reference " + reference + ")", screen.toasts().get(0));
        }
    }
}
