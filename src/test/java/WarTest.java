/*
 * Tests the menu MIDlet end to end through Phone. start gives a phone with empty in-memory record
 * stores, while restart runs the MIDlet again on the same stores. Settings, bankroll and trial
 * start saved by one run must therefore be what the next run shows. record reads the raw bytes a
 * run stored, so tests check both the screen and the stored form. The trial test writes its own
 * record into the fresh stores while the splash is still up, before the key press that leads to
 * the trial alert.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The menu's jobs: start, trial, mode, sound, help, about, exit, pause and the strings. */
public class WarTest {

	@Test
	public void startShowsTheSplashThenTheMenu() {
		War war = Phone.start();
		Phone.shows(war, SplashScreen.class);
		// no key: the splash leaves by itself after 2.5 s, and the trial alert shows over the menu
		Phone.shows(war, Alert.class);
		assertTrue(war.initialized);
		assertEquals("War", war.mainList.getTitle());
		String[] entries = new String[war.mainList.size()];
		for (int i = 0; i < entries.length; i++) entries[i] = war.mainList.getString(i);
		// Later tests rely on this order: mode at index 1, sound at index 2.
		assertArrayEquals(new String[] { "New Game", "Mode: Classic", "Sound Off", "Help", "About" }, entries);
		Phone.press(war, "OK");
		// OK returns to the very same menu List object, not a copy.
		assertSame(war.mainList, Phone.shows(war, List.class));
	}

	@Test
	public void trialCountsFromTheFirstRunAndBlocksOnlyNewGameOnceOver() throws Exception {
		War war = Phone.start();
		((SplashScreen) Phone.shows(war, SplashScreen.class)).keyPressed(0);
		Alert alert = (Alert) Phone.shows(war, Alert.class);
		assertEquals("Trial", alert.getTitle());
		assertEquals("Trial version: 30 days left.", alert.getString());
		// The trial store's first record is the first run's time in milliseconds, written as a
		// DataOutput long.
		long start = new DataInputStream(new ByteArrayInputStream(record("trial"))).readLong();
		assertTrue(System.currentTimeMillis() - start < 60000);

		// A new phone has empty stores, so the record added below is record 1 of "trial".
		war = Phone.start();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// 31L keeps the product a long. 31 days is 2,678,400,000 ms, beyond the int maximum of
		// 2,147,483,647.
		new DataOutputStream(bytes).writeLong(System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
		RecordStore store = RecordStore.openRecordStore("trial", true);
		store.addRecord(bytes.toByteArray(), 0, 8);
		store.closeRecordStore();
		((SplashScreen) Phone.shows(war, SplashScreen.class)).keyPressed(0);
		// A trial run over by one day shows 0 days left, not a negative count.
		assertEquals("Trial version: 0 days left.", ((Alert) Phone.shows(war, Alert.class)).getString());
		Phone.press(war, "OK");
		Phone.shows(war, List.class);
		Phone.select(war, "New Game");
		Phone.sleep(300);
		// After 300 ms the menu is still current, so an expired trial keeps New Game from opening
		// the board.
		assertSame(war.mainList, Display.getDisplay(war).getCurrent());
		Phone.select(war, "Help");
		assertEquals("Help", ((Alert) Phone.shows(war, Alert.class)).getTitle());
	}

	@Test
	public void modeSwitchesIsSavedAndComesBackAtTheNextStart() throws Exception {
		War war = Phone.toMenu(Phone.start());
		Phone.select(war, "Mode: Classic");
		assertEquals("Mode: Casino", war.mainList.getString(1));
		// The "classicmode" store holds one byte, 0, once casino is picked.
		assertArrayEquals(new byte[] { 0 }, record("classicmode"));

		// restart keeps the record stores, so the saved mode comes back.
		war = Phone.toMenu(Phone.restart());
		assertEquals("Mode: Casino", war.mainList.getString(1));
		Phone.select(war, "New Game");
		Phone.shows(war, WarBoard.class);
		assertEquals(WarBoard.MODE_CASINO, war.board.mode);
		// A casino game on a fresh bankroll starts at 100.
		assertEquals(100, war.board.score);
	}

	@Test
	public void soundSwitchesOffIsSavedAndStaysOffAtTheNextStart() throws Exception {
		War war = Phone.toMenu(Phone.start());
		Phone.select(war, "Sound Off");
		assertEquals("Sound On", war.mainList.getString(2));
		assertFalse(war.board.soundEnabled);
		// The choice is saved at once, as one byte 0 in "sound".
		assertArrayEquals(new byte[] { 0 }, record("sound"));

		war = Phone.toMenu(Phone.restart());
		assertEquals("Sound On", war.mainList.getString(2));
		assertFalse(war.board.soundEnabled);
		// The entry now offers "Sound On", and picking it turns the board's sound back on.
		Phone.select(war, "Sound On");
		assertTrue(war.board.soundEnabled);
	}

	@Test
	public void helpShowsTheRulesWithLineBreaks() {
		War war = Phone.toMenu(Phone.start());
		Phone.select(war, "Help");
		Alert help = (Alert) Phone.shows(war, Alert.class);
		assertEquals("Help", help.getTitle());
		assertTrue(help.getString().startsWith("Classic War:"));
		assertTrue(help.getString().indexOf("\n\nCasino War:") > 0);
		// The text holds real line breaks, with no backslash-n left from the strings file.
		assertEquals(-1, help.getString().indexOf("\\n"));
	}

	@Test
	public void aboutShowsTitleStudioVersionAndLocale() {
		War war = Phone.toMenu(Phone.start());
		Phone.select(war, "About");
		Alert about = (Alert) Phone.shows(war, Alert.class);
		assertEquals("About", about.getTitle());
		assertTrue(about.getString().startsWith("War\nCopyright Sample\nStudio,\nLtd. 2003"));
		assertTrue(about.getString().indexOf("\nversion 1.0.0\nlocale ") > 0);
	}

	@Test
	public void quitGoesToTheMenuAndExitKeepsTheBankrollForTheNextStart() throws Exception {
		War war = WarBoardTest.newGame(true);
		WarBoardTest.shoe(war.board, new int[] { 13, 2 });
		Phone.press(war, "Play");
		assertEquals(110, war.board.score);
		Phone.press(war, "Quit");
		Phone.shows(war, List.class);
		Phone.press(war, "Exit");
		// Exit stores the bankroll as a DataOutput int in "score": 100 plus the won bet of 10.
		assertEquals(110, new DataInputStream(new ByteArrayInputStream(record("score"))).readInt());

		war = Phone.toMenu(Phone.restart());
		// The restarted run loads 110 into the board before any game is opened.
		assertEquals(110, war.board.score);
	}

	@Test
	public void resumeShowsThePausedScreenThenTheMenu() throws Exception {
		War war = WarBoardTest.newGame(false);
		war.pauseApp();
		Display.getDisplay(war).setCurrent(war.mainList);
		Phone.shows(war, List.class);
		// The first startApp after a pause brings back the board that was showing.
		war.startApp();
		Phone.shows(war, WarBoard.class);
		// A second startApp, with no pause between, shows the menu.
		war.startApp();
		Phone.shows(war, List.class);
	}

	@Test
	public void stringsComeFromTheLocaleThenTheLanguageThenTheDefault() {
		try {
			System.setProperty("microedition.locale", "xx-ZZ");
			// Locale xx-ZZ finds a country-level string.
			assertEquals("Guerre ZZ", PropertyResourceBundle.getBundle("WarStrings", true).getString("title"));
			System.setProperty("microedition.locale", "xx-YY");
			PropertyResourceBundle language = PropertyResourceBundle.getBundle("WarStrings", true);
			// xx-YY has no country-level title, so the language-level one is used.
			assertEquals("Guerre", language.getString("title"));
			assertEquals("NOUVELLE PARTIE", language.getString("menu.newGame"));
			System.setProperty("microedition.locale", "yy");
			// Locale "yy" with false falls back to the default strings.
			assertEquals("New Game", PropertyResourceBundle.getBundle("WarStrings", false).getString("menu.newGame"));
		} finally {
			// Clearing the property keeps later tests from seeing a test locale.
			System.clearProperty("microedition.locale");
		}
	}

	/** Record 1 of a record store of the running MIDlet. */
	static byte[] record(String name) throws Exception {
		// Opening with create false throws if the running MIDlet never made the store. Record IDs
		// in a store start at 1.
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}
}
