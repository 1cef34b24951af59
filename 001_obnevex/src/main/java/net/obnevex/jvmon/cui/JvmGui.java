/*
 * Owns the terminal, the screen and the multi-window text GUI, and switches between a login window
 * and an overview window. run builds the screen, creates both windows once, then shows the login
 * window. Because setCurrentScreen ends in addWindowAndWait, run blocks there until that window
 * closes, and the finally block then stops the screen. A switch made from an event handler hides
 * and removes the current window, then blocks again in a nested wait on the new one.
 */
package net.obnevex.jvmon.cui;

import com.googlecode.lanterna.TerminalSize;
import com.googlecode.lanterna.gui2.MultiWindowTextGUI;
import com.googlecode.lanterna.gui2.Window;
import com.googlecode.lanterna.gui2.WindowBasedTextGUI;
import com.googlecode.lanterna.screen.Screen;
import com.googlecode.lanterna.screen.TerminalScreen;
import com.googlecode.lanterna.terminal.DefaultTerminalFactory;

import java.io.IOException;

import net.obnevex.jvmon.api.extension.source.jvm.JvmOnMonitoredVm;
import net.obnevex.jvmon.cui.windows.LoginWindow;
import net.obnevex.jvmon.cui.windows.OverviewWindow;
import net.obnevex.jvmon.service.JvmOnServiceImpl;
import net.obnevex.jvmon.util.JvmOnLog;
import net.obnevex.nuts.text.NMsg;

public class JvmGui {
    private DefaultTerminalFactory terminalFactory;
    private Screen screen;
    private WindowBasedTextGUI textGUI;
    private LoginWindow loginWindow;
    private OverviewWindow overviewWindow;
    private JvmWindow current;
    private JvmOnServiceImpl service;

    public JvmGui(JvmOnServiceImpl service)
    {
        this.service=service;
    }

    public JvmOnServiceImpl getService() {
        return service;
    }

    public void run() {
        terminalFactory = new DefaultTerminalFactory();
        try {
            // Setup terminal and screen layers
            terminalFactory.setInitialTerminalSize(new TerminalSize(150, 50));

            TerminalScreen screen = terminalFactory.createScreen();
            screen.getTerminal();
            setScreen(screen);
            getScreen().startScreen();

            textGUI = new MultiWindowTextGUI(getScreen());

                        loginWindow = new LoginWindow(this);
                        overviewWindow = new OverviewWindow(this);
            setCurrentScreen(loginWindow);
        } catch (IOException e) {
            JvmOnLog.log(NMsg.ofC("error : %s", e).asError(e));
        } finally {
            if (getScreen() != null) {
                try {
                    getScreen().stopScreen();
                } catch (IOException e) {
                    JvmOnLog.log(NMsg.ofC("error : %s", e).asError(e));
                }
            }
        }

    }

    public void onExit() {
        // closing the shown window ends the addWindowAndWait calls that wait on it
        current.getWindow().close();
        try {
            getScreen().close();
        } catch (IOException e) {
            JvmOnLog.log(NMsg.ofC("error : %s", e).asError(e));
        }
    }

    public void onGotoLogin() {
        setCurrentScreen(loginWindow);
    }

    public void onSelectVirtualMachine(JvmOnMonitoredVm vm) {
        overviewWindow.setCurrentVM(vm);
        setCurrentScreen(overviewWindow);
    }

    /**
     * Hides and detaches the old window, then records the new one as current so onExit can close
     * it. It then builds or reuses its window, runs its onShow hook, and adds it and waits until
     * it closes. On the first call current is null, so only the new window is shown.
     */
    private void setCurrentScreen(JvmWindow win) {
        if (current != null) {
            current.onHide();
            textGUI.removeWindow(current.getWindow());
        }
        current = win;
        Window window = win.getWindow();
        win.onShow();
        textGUI.addWindowAndWait(window);
    }

    public Screen getScreen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

}
