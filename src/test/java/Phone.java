import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts War as MicroEmulator's no-UI mode does (a Common on a Headless-like context, memory
 * record stores, the JAR's manifest as its properties) and does what a player does on it.
 */
class Phone {

	/**
	 * Built once and kept for every test in the JVM; each start only swaps the MIDlet and the
	 * record stores.
	 */
	private static Common emulator;

	/** A new phone: the last test's MIDlet is left behind and the record stores are empty. */
	static War start() {
		// Only the first start builds the emulator and its context; later starts reuse them.
		if (emulator == null) {
			emulator = new Common(new EmulatorContext() {
				private DisplayComponent displayComponent = new NoUiDisplayComponent();
				private InputMethod inputMethod = new J2SEInputMethod();
				private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
				private FontManager fontManager = new J2SEFontManager();

				public DisplayComponent getDisplayComponent() { return displayComponent; }
				public InputMethod getDeviceInputMethod() { return inputMethod; }
				public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
				public FontManager getDeviceFontManager() { return fontManager; }
				public InputStream getResourceAsStream(String name) {
					return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
				}
				// No URL is ever opened; the MIDlet is told the request failed.
				public boolean platformRequest(String url) { return false; }
			});
			// The manifest stands in for a JAD, so the MIDlet's properties come from it; "War"
			// names the MIDlet class to start.
			emulator.initParams(new ArrayList(Arrays.asList(new String[] { "--usesystemclassloader",
					"--propertiesjad", "src/main/manifest/MANIFEST.MF", "War" })),
					new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
					J2SEDevice.class);
		}
		// Drops the last test's MIDlet before the new one is started.
		MIDletBridge.clear();
		// A fresh memory store per start makes the record stores empty; restart keeps this
		// manager, so what a run saved is read again.
		emulator.setRecordStoreManager(new MemoryRecordStoreManager());
		return restart();
	}

	/** The next start of the game on the same phone; the host ends the running MIDlet first. */
	static War restart() {
		emulator.initMIDlet(true);
		return (War) MIDletBridge.getCurrentMIDlet();
	}

	/** Presses a key on the splash of a started game, then OK on the trial alert. */
	static War toMenu(War war) {
		((SplashScreen) shows(war, SplashScreen.class)).keyPressed(0);
		// Waits for the alert so OK is not pressed while the splash is still shown.
		shows(war, Alert.class);
		press(war, "OK");
		shows(war, List.class);
		return war;
	}

	/** Waits, as a player looks, until the phone shows a screen of that kind. */
	static Displayable shows(MIDlet midlet, Class kind) {
		// 500 polls of 20 ms give a screen about 10 s to appear before the test fails.
		for (int i = 0; i < 500; i++) {
			Displayable shown = Display.getDisplay(midlet).getCurrent();
			if (kind.isInstance(shown)) return shown;
			sleep(20);
		}
		throw new AssertionError("no " + kind.getName() + " shown");
	}

	/** Waits until what a round or a tie thread does has happened. */
	static void until(BooleanSupplier done) {
		// Same 10 s bound, but a timeout does not fail here; the caller's assertion reports it.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) sleep(20);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt becomes a test failure instead of being swallowed.
			throw new AssertionError(e);
		}
	}

	/** Presses the soft key of that label on the current screen. */
	static void press(War war, String label) {
		// Read first, so commandAction gets the screen the command belongs to.
		Displayable shown = Display.getDisplay(war).getCurrent();
		DisplayAccess access = MIDletBridge.getMIDletAccess(war).getDisplayAccess();
		Vector commands = access.getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI) commands.elementAt(i)).getCommand();
			// Labels match exactly and case-sensitively; the first match wins.
			if (command.getLabel().equals(label)) {
				access.commandAction(command, shown);
				return;
			}
		}
		throw new AssertionError("no " + label + " on " + shown);
	}

	/** Picks the menu entry of that label and presses Select. */
	static void select(War war, String entry) {
		// When several entries match, the last stays selected.
		for (int i = 0; i < war.mainList.size(); i++) {
			if (war.mainList.getString(i).equals(entry)) war.mainList.setSelectedIndex(i, true);
		}
		// Fails when no entry has that label, before Select is pressed.
		assertEquals(entry, war.mainList.getString(war.mainList.getSelectedIndex()));
		press(war, "Select");
	}
}
