package net.obnevex.jvmon.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JmxMonDetailsPanelTest {

    @Test
    void stepsThroughRecordedRecords(@TempDir Path dir) throws Exception {
        // no writer of the program produces this format, so the records are written here
        Path rec = dir.resolve("app.jmx-mon");
        Files.writeString(rec, "@HEADER([2026-01-02-10:00:00.000];appId=shop;serverId=s1\n"
                + "java.lang(type:\"Memory\").HeapMemoryUsage.used=1000\n"
                + "java.lang(type:\"Threading\").operations.dumpAllThreads[\"0\"].threadId=1\n"
                + "java.lang(type:\"Threading\").operations.dumpAllThreads[\"0\"].threadName=\"main\"\n"
                + "java.lang(type:\"Threading\").operations.dumpAllThreads[\"0\"].stackTrace[\"0\"].className=\"demo.Main\"\n"
                + "java.lang(type:\"Threading\").operations.dumpAllThreads[\"0\"].stackTrace[\"0\"].methodName=\"run\"\n"
                + "@FOOTER([2026-01-02-10:00:01.000];execTime=1s\n"
                + "@HEADER([2026-01-02-10:01:00.000];appId=shop;serverId=s1\n"
                + "java.lang(type:\"Memory\").HeapMemoryUsage.used=3000\n"
                + "@FOOTER([2026-01-02-10:01:01.000];execTime=1s\n");
        JmxMonDetailsPanel[] panel = new JmxMonDetailsPanel[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                panel[0] = new JmxMonDetailsPanel(rec.toFile());
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        JmxMonDetailsPanel p = panel[0];

        SwingUtilities.invokeAndWait(p.nextButton::doClick);
        await(() -> p.stacktraceText.getText().contains("demo.Main.run"));
        assertTrue(p.rawText.getText().contains("java.lang(type:\"Memory\").HeapMemoryUsage.used = 1000"), p.rawText.getText());
        assertTrue(p.headerText.getText().contains("appId = shop"), p.headerText.getText());
        assertEquals("1", p.currentButton.getText());

        await(p.nextButton::isEnabled);
        SwingUtilities.invokeAndWait(p.nextButton::doClick);
        await(() -> p.rawText.getText().contains("HeapMemoryUsage.used = 3000"));
        assertEquals("2", p.currentButton.getText());
        assertEquals("", p.stacktraceText.getText());

        // back, then forth again: each record with its own number
        await(p.previousButton::isEnabled);
        SwingUtilities.invokeAndWait(p.previousButton::doClick);
        await(() -> p.rawText.getText().contains("HeapMemoryUsage.used = 1000"));
        assertEquals("1", p.currentButton.getText());
        await(p.nextButton::isEnabled);
        SwingUtilities.invokeAndWait(p.nextButton::doClick);
        await(() -> p.rawText.getText().contains("HeapMemoryUsage.used = 3000"));
        assertEquals("2", p.currentButton.getText());
    }

    private static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(50);
        }
        SwingUtilities.invokeAndWait(() -> { });
    }
}
