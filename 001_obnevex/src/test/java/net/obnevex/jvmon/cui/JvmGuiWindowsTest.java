package net.obnevex.jvmon.cui;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.googlecode.lanterna.terminal.virtual.DefaultVirtualTerminal;
import org.junit.jupiter.api.Test;

import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.cui.windows.LoginWindow;
import net.obnevex.jvmon.cui.windows.OverviewWindow;
import net.obnevex.jvmon.service.JvmOnServiceImpl;

class JvmGuiWindowsTest {

    @Test
    void listsThisJvmAndShowsItsLiveOverview() throws Exception {
        int pid = (int) ProcessHandle.current().pid();
        DefaultVirtualTerminal terminal = new DefaultVirtualTerminal(new TerminalSize(150, 50));
        TerminalScreen screen = new TerminalScreen(terminal);
        screen.startScreen();
        JvmGui gui = new JvmGui(new JvmOnServiceImpl());
        gui.setScreen(screen);
        MultiWindowTextGUI textGUI = new MultiWindowTextGUI(screen);

        LoginWindow login = new LoginWindow(gui);
        textGUI.addWindow(login.getWindow());
        login.onShow();
        textGUI.updateScreen();
        assertTrue(text(terminal).contains(pid + " : "), () -> text(terminal));

        JvmOnMonitoredVm vm = Arrays.stream(gui.getService().findVms()).filter(v -> v.getVmid() == pid).findFirst().get();
        OverviewWindow overview = new OverviewWindow(gui);
        overview.setCurrentVM(vm);
        textGUI.removeWindow(login.getWindow());
        textGUI.addWindow(overview.getWindow());
        overview.onShow();
        try {
            // the window's timer fills the charts from the attached JVM
            long end = System.currentTimeMillis() + 30_000;
            while (!text(terminal).matches("(?s).*Loaded:[1-9].*") && System.currentTimeMillis() < end) {
                Thread.sleep(300);
                textGUI.updateScreen();
            }
            String shown = text(terminal);
            assertTrue(shown.contains(vm.getShortName() + ":" + pid), shown);
            for (String live : new String[]{"Used:[1-9]", "Live:[1-9]", "Loaded:[1-9]"}) {
                assertTrue(shown.matches("(?s).*" + live + ".*"), shown);
            }
        } finally {
            overview.onHide();
            screen.stopScreen();
        }
    }

    private static String text(DefaultVirtualTerminal terminal) {
        StringBuilder sb = new StringBuilder();
        TerminalSize size = terminal.getTerminalSize();
        for (int r = 0; r < size.getRows(); r++) {
            for (int c = 0; c < size.getColumns(); c++) {
                sb.append(terminal.getCharacter(c, r).getCharacterString());
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
