package eu.pelviria.praxis.client;

import static org.junit.Assert.assertTrue;

import eu.pelviria.praxis.client.ui.FrameUI;
import eu.pelviria.praxis.common.PraxisPreferences;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** Drives the client window of the tests: menu jobs, and the dialogs they open */
class Gui {
	/**
	 * The look and feel's own OK text, so it matches whatever the locale.
	 */
	static final String OK = UIManager.getString("OptionPane.okButtonText");
	static File ws;

	/** The window, started once with a temporary preferences file and workspace folder */
	static FrameUI start() throws Exception {
		// Starts once per JVM. Later calls return the same window, so all tests share it and its
		// workspace.
		if (ws == null) {
			ws = Files.createTempDirectory("praxis-ws").toFile();
			// The preferences file sits beside the workspace folder.
			System.setProperty("praxis.preferences", ws + ".properties");
			PraxisPreferences.set("client", "workspace", ws.getPath());
			Client.main(new String[0]);
			sync();
			// A second round, so work queued by the first round's jobs also runs.
			sync();
		}
		return FrameUI.FRAME_UI;
	}

	/** A demo workflow: sort, then wc, an input without files; extra goes in wc */
	static File demo(String name, String extra) throws Exception {
		File f = File.createTempFile(name, ".xml");
		// Input 1 feeds sort, and sort's 1.out feeds wc.
		Files.writeString(f.toPath(), "<workflow name=\"" + name + "\"><inputs><input id=\"1\" name=\"Texts\"/></inputs><programs>"
				+ "<program id=\"1\" idref=\"text/sort\" x=\"20\" y=\"30\"><parameter idref=\"in\"><data input_id=\"1\"/></parameter></program>"
				+ "<program id=\"2\" idref=\"text/wc\" x=\"300\" y=\"30\"><parameter idref=\"in\"><data>1.out</data></parameter>" + extra
				+ "</program></programs></workflow>");
		return f;
	}

	static void sync() throws Exception {
		SwingUtilities.invokeAndWait(() -> {});
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Runs a job of the menu on the Swing thread, without waiting: it may open a modal dialog */
	static void menu(FrameUI.Job job) {
		SwingUtilities.invokeLater(() -> {
			try {
				job.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Waits for a component of a showing dialog (a button by its text when text is given) */
	static <T> T find(Class<T> k, String text) throws Exception {
		// 100 tries of 100 ms, about 10 s.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				T c = w instanceof Dialog && w.isShowing() ? find(w, k, text) : null;
				if (c != null) return c;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("No " + k.getSimpleName() + " " + text);
	}

	static <T> T find(Container c, Class<T> k, String text) {
		for (Component x : c.getComponents()) {
			// When text is given, k must be a button class, since the match casts to
			// AbstractButton.
			if (k.isInstance(x) && (text == null || text.equals(((AbstractButton) x).getText()))) return k.cast(x);
			T t = x instanceof Container ? find((Container) x, k, text) : null;
			if (t != null) return t;
		}
		return null;
	}

	/** Clicks without waiting (the click may open a modal dialog), then lets the Swing thread work */
	static void click(String button) throws Exception {
		AbstractButton b = find(AbstractButton.class, button);
		SwingUtilities.invokeLater(b::doClick);
		// Runs everything queued up to the click, unless a modal dialog is then showing.
		sync();
	}

	static void mouse(Component c, int id, int x, int y, int clicks) {
		c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, clicks, false, MouseEvent.BUTTON1));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 600 tries of 100 ms, about 60 s. The last check decides the assertion.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
