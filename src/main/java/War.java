/*
 * Drives a War card game MIDlet: startApp shows one or two chained splash screens while a
 * background thread builds the board, commands, main menu and tie-rule form. That thread also
 * loads the saved mode, sound setting and high score from record stores. commandAction routes menu
 * picks and soft-key commands to the board, toggles mode and sound (saving each as a one-byte
 * record), and opens help and about alerts. After the splash, a trial check stores the first-run
 * time and blocks new games once the allowed days are used up, and destroyApp writes a positive
 * high score back to storage.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable only so init can run off the startup path; most fields below stay null until
 * init finishes and sets initialized.
 */
public class War extends MIDlet implements CommandListener,Runnable
{
	/**
	 * Static and assigned in init, so any string lookup made before init completes sees null.
	 */
	static PropertyResourceBundle rb;

	// Menu icons
	static Image iconImg;
	static Image modeIconImg;
	static Image soundIconImg;

	/* Main menu; created up front so the splash screen can switch to it */
	protected List mainList = new List("", Choice.IMPLICIT);
	WarBoard board;
	private Command exitCmd;
	private Command quitCmd;
	private Command selectCmd;
	private Command playRoundCmd;

	/**
	 * Separates the first startApp call, which builds the splash chain, from later calls that
	 * resume after pauseApp.
	 */
	private boolean showedSplash = false;
	/**
	 * Captured by pauseApp and restored, then cleared, by the next startApp.
	 */
	private Displayable pausedDisplayable;

	public boolean initialized = false;

	/**
	 * Set only by checkTrialExpiration; it blocks the New Game entry and leaves every other menu
	 * entry usable.
	 */
	private boolean expired = false;

	Form tieForm;
	ChoiceGroup tieChoiceGroup;

	public void run()	// Initializes the game on a separate thread
	{
		init();
	}

	private void init()
	{
		board = new WarBoard(this);

		/* Determine if Send or Enter can be used as an additional key */
		boolean canSendOrEnter = false;

		try
		{
			// getKeyName may throw for a code the device does not map, so any failure leaves
			// canSendOrEnter false; the flag only affects which bundle is loaded.
			canSendOrEnter = ("Send".equals(board.getKeyName(-14)) || "Enter".equals(board.getKeyName(-14)));
		}
		catch (Throwable error)
		{
		}

		rb = PropertyResourceBundle.getBundle("WarStrings", canSendOrEnter);

		/* Load menu icons */
		try
		{
			// Each image loads in its own try, so a missing file leaves only that icon null and
			// its menu entry shows without an image.
			iconImg = Image.createImage("/icon.png");
		}
		catch (Throwable error)
		{
		}
		try
		{
			modeIconImg = Image.createImage("/icon_mode.png");
		}
		catch (Throwable error)
		{
		}
		try
		{
			soundIconImg = Image.createImage("/icon_sound.png");
		}
		catch (Throwable error)
		{
		}
		Image helpIconImg = null;
		try
		{
			helpIconImg = Image.createImage("/icon_help.png");
		}
		catch (Throwable error)
		{
		}
		Image aboutIconImg = null;
		try
		{
			aboutIconImg = Image.createImage("/icon_about.png");
		}
		catch (Throwable error)
		{
		}

		RecordStore recordStore;

		/* Create commands */
		quitCmd = new Command(rb.getString("menu.quit"), Command.BACK, 4);
		exitCmd = new Command(rb.getString("menu.exit"), Command.EXIT, 99);
		selectCmd = new Command(rb.getString("menu.select"), Command.SCREEN, 3);
		playRoundCmd = new Command(rb.getString("menu.playRound"), Command.SCREEN, 5);

		/* Load current mode from flash */
		recordStore = null;
		try
		{
			// Record 1 holds one byte, 1 for classic and 0 for casino. A fresh store gets the
			// board's default written, so setMode can later overwrite record 1.
			recordStore = RecordStore.openRecordStore("classicmode", true);
			if (recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(new byte[]{(board.mode == WarBoard.MODE_CLASSIC ? (byte)1 : (byte)0)}, 0, 1);
			}
			else
			{
				byte[] record = recordStore.getRecord(1);
				board.mode = (record[0] == 1) ? WarBoard.MODE_CLASSIC : WarBoard.MODE_CASINO;
			}

			recordStore.closeRecordStore();
		}
		catch (Throwable t)
		{
			try
			{
				// If openRecordStore itself failed, recordStore is still null; the resulting
				// exception from close is swallowed by the inner catch and the board defaults
				// stand.
				recordStore.closeRecordStore();
			}
			catch (Throwable t2)
			{}
		}

		/* Load sound on/off state from flash */
		recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("sound", true);
			if (recordStore.getNumRecords() == 0)
			{
				// Same one-byte scheme as the mode store: 1 means sound on, anything else off.
				recordStore.addRecord(new byte[]{(board.soundEnabled ? (byte)1 : (byte)0)}, 0, 1);
			}
			else
			{
				byte[] record = recordStore.getRecord(1);
				board.soundEnabled = (record[0] == 1);
			}

			recordStore.closeRecordStore();
		}
		catch (Throwable t)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Throwable t2)
			{}
		}

		/* Load high score */
		recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("score", true);
			if (recordStore.getNumRecords() > 0)
			{
				// The score record is the four-byte int written by destroyApp; an empty store
				// leaves board.score at its default.
				ByteArrayInputStream bin = new ByteArrayInputStream(recordStore.getRecord(1));
				DataInputStream in = new DataInputStream(bin);

				board.score = in.readInt();
				in.close();
			}

			recordStore.closeRecordStore();
		}
		catch (Throwable t)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Throwable t2)
			{
			}
		}

		board.setCommandListener(this);
		board.addCommand(quitCmd);
		board.addCommand(playRoundCmd);

		/* List */
		mainList.setTitle(rb.getString("title"));
		mainList.setCommandListener(this);
		mainList.addCommand(selectCmd);
		mainList.addCommand(exitCmd);
		// Append order fixes the indexes: 0 new game, 1 mode, 2 sound, 3 help, 4 about. setMode
		// and setSound rewrite indexes 1 and 2 directly.
		mainList.append(rb.getString("menu.newGame"), iconImg);
		// The mode entry names the current mode, whereas the sound entry below names the action a
		// pick would take.
		mainList.append((board.mode == WarBoard.MODE_CLASSIC) ? rb.getString("menu.classicMode") : rb.getString("menu.casinoMode"), modeIconImg);
		mainList.append(board.soundEnabled ? rb.getString("menu.soundOff") : rb.getString("menu.soundOn"), soundIconImg);
		mainList.append(rb.getString("menu.help"), helpIconImg);
		mainList.append(rb.getString("menu.about"), aboutIconImg);

		/* For casino variant of WAR, we need a form for choosing between different tie rules */
		tieForm = new Form(rb.getString("tie.title"));
		tieForm.setCommandListener(this);
		tieForm.addCommand(playRoundCmd);
		// EXCLUSIVE keeps exactly one tie rule selected, so getSelectedIndex in the tie thread
		// always has an answer.
		tieChoiceGroup = new ChoiceGroup(null, Choice.EXCLUSIVE);
		tieChoiceGroup.append(rb.getString("menu.casinoWar"), null);
		tieChoiceGroup.append(rb.getString("menu.casinoSurrender"), null);
		tieChoiceGroup.append(rb.getString("menu.casinoTieBet"), null);
		tieForm.append(tieChoiceGroup);

		// Set last, after every field above has been assigned.
		initialized = true;
	}

	/**
	 * MIDlet start
	 */
	public void startApp()
	{
		/* Show splash */
		if (!showedSplash)
		{
			/* On first run load the splash images and background colors */
			showedSplash = true;

			/* Show splash */
			Image splashImg = null;
			Image splashImg2 = null;
			try
			{
				splashImg = Image.createImage("/splash.png");
			}
			catch (Throwable error)
			{
			}
			try
			{
				splashImg2 = Image.createImage("/splash2.png");
			}
			catch (Throwable error)
			{
			}

			// Missing properties fall back to hex defaults; for example "00ff00" parsed with radix
			// 16 gives 65280. A malformed property makes parseInt throw out of startApp.
			int splashBgColor = Integer.parseInt((this.getAppProperty("Splash1-BG-Color") != null) ? this.getAppProperty("Splash1-BG-Color") : "00ff00", 16);
			int splashBgBW = Integer.parseInt((this.getAppProperty("Splash1-BG-BW") != null) ? this.getAppProperty("Splash1-BG-BW") : "ffffff", 16);
			int splashBg2 = Integer.parseInt((this.getAppProperty("Splash2-BG") != null) ? this.getAppProperty("Splash2-BG") : "0", 16);

			SplashScreen splashScreen;
			if (splashImg2 == null)
			{
				splashScreen = new SplashScreen(Display.getDisplay(this), mainList, splashImg, null, 2500, Display.getDisplay(this).isColor() ? splashBgColor : splashBgBW, this);
			}
			else
			{
				// The second argument is the screen shown next, so this inner splash leads to the
				// main menu.
				splashScreen = new SplashScreen(Display.getDisplay(this), mainList, splashImg2, null, 2500, splashBg2, this);
				// Wrapping the inner splash makes the order splash.png, then splash2.png, then the
				// menu, each for 2500 ms; the color or mono background depends on the display.
				splashScreen = new SplashScreen(Display.getDisplay(this), splashScreen, splashImg, null, 2500, Display.getDisplay(this).isColor() ? splashBgColor : splashBgBW, this);
			}
			// The splash shows immediately while init runs on the new thread, hiding the cost of
			// building the board and reading storage.
			Display.getDisplay(this).setCurrent(splashScreen);

			/* Initialize game in separate thread */
			new Thread(this).start();
		}
		else
		{
			/* If coming back from paused state, restore screen */
			if (pausedDisplayable != null)
			{
				// Returns to whatever was showing at pause time, such as the board mid-game; with
				// nothing saved the menu is shown.
				Display.getDisplay(this).setCurrent(pausedDisplayable);
			}
			else
			{
				Display.getDisplay(this).setCurrent(mainList);
			}
			pausedDisplayable = null;
		}
	}

	/**
	 * MIDlet pause
	 */
	public void pauseApp()
	{
		pausedDisplayable = Display.getDisplay(this).getCurrent();
	}

	/**
	 * MIDlet exit
	 *
	 * @param unconditional boolean
	 */
	public void destroyApp(boolean unconditional)
	{
		// notifyDestroyed does not trigger destroyApp, so the exit command calls this explicitly
		// to save the score.
		RecordStore recordStore;

		/* Preserve high score to flash */
		if (board.score > 0)
		{
			recordStore = null;
			try
			{
				recordStore = RecordStore.openRecordStore("score", true);

				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bOut);
				// DataOutputStream writes the int as four big-endian bytes, the same layout
				// readInt expects in init.
				out.writeInt(board.score);
				out.close();
				byte[] bytes = bOut.toByteArray();
				// The first save adds record 1; later saves overwrite it.
				if (recordStore.getNumRecords() == 0)
				{
					recordStore.addRecord(bytes, 0, bytes.length);
				}
				else
				{
					recordStore.setRecord(1, bytes, 0, bytes.length);
				}

				recordStore.closeRecordStore();
			}
			catch (Throwable t)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Throwable t2)
				{
				}
			}
		}
	}

	/**
	 * MIDlet commands
	 *
	 * @param c Command
	 * @param d Displayable
	 */
	public void commandAction(Command c, Displayable d)
	{
		// SELECT_COMMAND covers the device's own select action on an IMPLICIT list, and selectCmd
		// covers the soft key.
		if ((d == mainList) && ((c == List.SELECT_COMMAND) || (c == selectCmd)))
		{
			// Entries are identified by their localized label text, so the strings compared below
			// must match those appended in init and in setMode and setSound.
			String name = mainList.getString(mainList.getSelectedIndex());

			if (name.equals(rb.getString("menu.newGame")) && !expired)
			{
				if (board.mode == WarBoard.MODE_CLASSIC)
				{
					board.startClassic();
				}
				else if (board.mode == WarBoard.MODE_CASINO)
				{
					board.startCasino();
				}
				Display.getDisplay(this).setCurrent(board);
			}
			else if (name.equals(rb.getString("menu.classicMode")))
			{
				// Picking the entry that names the current mode switches to the other one: classic
				// goes to casino and casino back to classic.
				setMode(WarBoard.MODE_CASINO);
			}
			else if (name.equals(rb.getString("menu.casinoMode")))
			{
				setMode(WarBoard.MODE_CLASSIC);
			}
			else if (name.equals(rb.getString("menu.soundOff")))
			{
				// The entry reads soundOff only while sound is on, so picking it turns sound off.
				setSound(false);
			}
			else if (name.equals(rb.getString("menu.soundOn")))
			{
				setSound(true);
			}
			else if (name.equals(rb.getString("menu.help")))
			{
				Display.getDisplay(this).setCurrent(createHelpAlert());
			}
			else if (name.equals(rb.getString("menu.about")))
			{
				Display.getDisplay(this).setCurrent(createAboutAlert());
			}
		}
		else if (c == quitCmd)
		{
			Display.getDisplay(this).setCurrent(mainList);
		}
		else if (c == playRoundCmd)
		{
			if (d == board)
			{
				if (board.mode == WarBoard.MODE_CLASSIC)
				{
					board.playClassicRound();
				}
				else if (board.mode == WarBoard.MODE_CASINO)
				{
					board.playCasinoRound();
				}
			}
			else if (d == tieForm)
			{
				// Shows the board first, then runs the chosen tie rule on a new thread so the
				// command callback returns at once.
				Display.getDisplay(this).setCurrent(board);
				(new Thread()
				{
					public void run()
					{
						try
						{
							// The 500 ms pause comes between making the board current and starting
							// the tie action.
							Thread.currentThread().sleep(500);
						}
						catch (Throwable t)
						{}

						String choice = tieChoiceGroup.getString(tieChoiceGroup.getSelectedIndex());
						if (choice.equals(rb.getString("menu.casinoWar")))
						{
							board.performTieWar();
						}
						else if (choice.equals(rb.getString("menu.casinoSurrender")))
						{
							board.performTieSurrender();
						}
						else if (choice.equals(rb.getString("menu.casinoTieBet")))
						{
							board.performTieBet();
						}
					}
				}).start();
			}
		}
		else if (c == exitCmd)
		{
			// Saves the high score before asking the platform to end the MIDlet.
			destroyApp(false);
			notifyDestroyed();
		}
	}

	/**
	 * Change between classic and casino modes of WAR
	 *
	 * @param newMode int
	 */
	private void setMode(int newMode)
	{
		board.mode = newMode;
		// Index 1 is the mode entry because of the append order in init.
		mainList.set(1, board.mode == WarBoard.MODE_CLASSIC ? rb.getString("menu.classicMode") : rb.getString("menu.casinoMode"), modeIconImg);

		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("classicmode", true);
			// Overwrites record 1, which init creates when the store is empty.
			recordStore.setRecord(1, new byte[]{(byte)(board.mode == WarBoard.MODE_CLASSIC ? 1 : 0)}, 0, 1);
			recordStore.closeRecordStore();
		}
		catch (Throwable t)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Throwable t2)
			{}
		}
	}

	/**
	 * Turn sound on or off
	 *
	 * @param soundEnabled boolean
	 */
	private void setSound(boolean soundEnabled)
	{
		board.soundEnabled = soundEnabled;

		// The label flips to the opposite action; for example enabling sound shows soundOff.
		mainList.set(2, soundEnabled ? rb.getString("menu.soundOff") : rb.getString("menu.soundOn"), soundIconImg);

		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("sound", true);
			recordStore.setRecord(1, new byte[]{(byte)(soundEnabled ? 1 : 0)}, 0, 1);
			recordStore.closeRecordStore();
		}
		catch (Throwable t)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Throwable t2)
			{}
		}
	}

	/**
	 * Help screen
	 *
	 * @return Alert
	 */
	private Alert createHelpAlert()
	{
		Alert alert = new Alert(rb.getString("help.title"));
		alert.setTimeout(Alert.FOREVER);
		// Turns literal backslash-n pairs from the resource text into real line breaks for the
		// alert.
		alert.setString(WarBoard.replace(rb.getString("help.text"), "\\n", "\n"));
		return alert;
	}

	/**
	 * About screen
	 *
	 * @return Alert
	 */
	private Alert createAboutAlert()
	{
		Alert alert = new Alert(rb.getString("about.title"));
		alert.setTimeout(Alert.FOREVER);
		StringBuffer buffer = new StringBuffer(100);
		buffer.append(rb.getString("title"));
		buffer.append("\nCopyright Sample\nStudio,\nLtd. 2003");
		buffer.append("\nwww.game-studio.example");
		buffer.append("\ninfo@game-studio.example");
		// Version comes from the application descriptor and locale from the platform property;
		// either may print as null when absent.
		buffer.append("\nversion ").append(this.getAppProperty("MIDlet-Version"));
		buffer.append("\nlocale ").append(System.getProperty("microedition.locale"));
		alert.setString(buffer.toString());
		return alert;
	}

	/**
	 * Handle notification that the splash screen stopped showing.
	 * In this case we'll use that notification as a hint to do
	 * the trial expiration window. If the game has expired,
	 * we shouldn't let the user play.
	 */
	public void splashScreenShown()
	{

		/* Trial expiration code - block new games if it is expired */
		try
		{
			// A missing property gives parseInt a null, which throws and is caught, so the trial
			// check is skipped and games are never blocked.
			int days = Integer.parseInt(getAppProperty("Trial-Expiration-Days"));
			checkTrialExpiration(days);
		}
		catch (Throwable t)
		{
		}
	}

	/**
	 * Check if the trial has expired. Trial expires after so many days.
	 * Show the trial expiration message even if the trial has expired.
	 *
	 * The trial expires X days after the first run of the
	 * application. The first run of the application is recorded in the
	 * RMS store under the trial store.
	 *
	 * @param days expiration span in days
	 */
	private void checkTrialExpiration(int days)
	{
		// start defaults to now, so a first run counts zero elapsed days.
		long now = System.currentTimeMillis();
		long start = now;

		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("trial", true);
			// An existing record holds the first-run time as an eight-byte long; otherwise now is
			// stored as that time.
			if (recordStore.getNumRecords() > 0)
			{
				ByteArrayInputStream bIn = new ByteArrayInputStream(recordStore.getRecord(1));
				DataInputStream in = new DataInputStream(bIn);
				start = in.readLong();
				in.close();
			}
			else
			{
				ByteArrayOutputStream bOut = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bOut);
				out.writeLong(start);
				out.close();
				byte[] bytes = bOut.toByteArray();

				recordStore.addRecord(bytes, 0, bytes.length);
			}
			// Elapsed time is truncated to whole days. With days = 30 and 10.5 days elapsed, 10
			// days count and 20 remain; after 29.9 days, 1 remains and play is still allowed.
			long daysLeft = days - ((now - start) / 1000 / 60 / 60 / 24);

			// With 31 days elapsed against 30 allowed the result is -1, clamped to 0 so the
			// message never shows a negative count.
			if (daysLeft < 0)
			{
				daysLeft = 0;
			}

			/* After trial expired, block new games */
			if (daysLeft < 1)
			{
				expired = true;
			}

			/* Show trial expiration message */
			Alert alert = new Alert(rb.getString("trial.title"), WarBoard.replace(rb.getString("trial.text"), "{0}", Long.toString(daysLeft)), null, AlertType.INFO);
			// The 4.5-second alert is shown whether or not the trial has expired; this call gives
			// no screen to show after it.
			alert.setTimeout(4500);
			Display.getDisplay(this).setCurrent(alert);
			// Closed only after the alert is set, so a storage failure earlier skips both the
			// alert and the expiry flag.
			recordStore.closeRecordStore();
		}
		catch (Throwable e)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Throwable t2)
			{}
		}
	}

}
