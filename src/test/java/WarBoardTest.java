/*
 * Tests the board by driving the War MIDlet on a fresh emulated phone from Phone. Each test opens
 * a game from the menu, then rewrites the board's private hands by reflection so the next cards
 * are known. It then plays by soft key, Fire or a tap and reads the hands, score, bet and message
 * back. The card helpers run only after the board is shown, so they replace whatever the game's
 * start dealt. In casino mode the dealer's hand is the shoe both sides draw from.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The board's jobs: the classic game, the casino game and its tie. */
public class WarBoardTest {

	@Test
	public void classicDealsHalfTheDeckEachAndTheHigherCardTakesBoth() throws Exception {
		War war = newGame(false);
		assertEquals(26, hand(war.board, "playerHand").size());
		assertEquals(26, hand(war.board, "dealerHand").size());
		// Player 14 beats dealer 2: the player ends with both cards (2), the dealer with none,
		// which ends the game.
		deal(war.board, new int[] { 14 }, new int[] { 2 });
		Phone.press(war, "Play");
		assertEquals(2, hand(war.board, "playerHand").size());
		assertEquals("Game Over", field(war.board, "boardMessage"));
	}

	@Test
	public void fireAndTapPlayRoundsUntilTheLoserRunsOut() throws Exception {
		War war = newGame(false);
		deal(war.board, new int[] { 2, 3 }, new int[] { 14, 14 });
		// Round one is 2 against 14, so the player keeps 1 card and the game goes on with no
		// message.
		war.board.keyPressed(war.board.getKeyCode(Canvas.FIRE));
		assertEquals(1, hand(war.board, "playerHand").size());
		assertNull(field(war.board, "boardMessage"));
		war.board.pointerPressed(10, 10);
		assertEquals(0, hand(war.board, "playerHand").size());
		// After round two (3 against 14) the dealer holds its own 2 plus both won cards: 4.
		assertEquals(4, hand(war.board, "dealerHand").size());
		assertEquals("Game Over", field(war.board, "boardMessage"));
		// A tap after Game Over plays no round, so the dealer stays at 4.
		war.board.pointerPressed(10, 10);
		assertEquals(4, hand(war.board, "dealerHand").size());
	}

	@Test
	public void equalRanksGoToWarAndTheWinnerTakesTheStack() throws Exception {
		War war = newGame(false);
		// The 5s tie, each side lays three cards (2,2,2 and 3,3,3), then 13 beats 4. The player
		// takes those 10 and keeps its 9 (11); the dealer keeps its 9 (1).
		deal(war.board, new int[] { 5, 2, 2, 2, 13, 9 }, new int[] { 5, 3, 3, 3, 4, 9 });
		Phone.press(war, "Play");
		assertEquals(11, hand(war.board, "playerHand").size());
		assertEquals(1, hand(war.board, "dealerHand").size());
	}

	@Test
	public void aSideThatRunsOutDuringAWarLoses() throws Exception {
		War war = newGame(false);
		// After the tied 5s the player has only 3 cards, one short of three down and one up, so it
		// loses everything.
		deal(war.board, new int[] { 5, 2, 3, 4 }, new int[] { 5, 6, 7, 8, 9 });
		Phone.press(war, "Play");
		assertEquals(0, hand(war.board, "playerHand").size());
		assertEquals("Game Over", field(war.board, "boardMessage"));

		war.board.startClassic();
		deal(war.board, new int[] { 5, 6, 7, 8, 9 }, new int[] { 5, 2, 3, 4 });
		Phone.press(war, "Play");
		assertEquals(0, hand(war.board, "dealerHand").size());
		assertEquals("Game Over", field(war.board, "boardMessage"));
	}

	@Test
	public void casinoDealsAShoeAndARoundWinsOrLosesTheBet() throws Exception {
		War war = newGame(true);
		// 208 cards are four decks of 52.
		assertEquals(208, hand(war.board, "dealerHand").size());
		assertEquals(100, war.board.score);
		assertEquals(10, field(war.board, "currentBet"));
		// The first shoe card goes to the player: 13 over 2 wins the bet of 10, 100 to 110; 2
		// under 13 loses it again.
		shoe(war.board, new int[] { 13, 2 });
		Phone.press(war, "Play");
		assertEquals(110, war.board.score);
		shoe(war.board, new int[] { 2, 13 });
		war.board.keyPressed(war.board.getKeyCode(Canvas.FIRE));
		assertEquals(100, war.board.score);
	}

	@Test
	public void upAndDownMoveTheBetByTenWithinTheBankroll() throws Exception {
		War war = newGame(true);
		// Bankroll 20 caps the bet. Up: 10 to 20, then stays 20. Down: 20 to 10, then stays 10.
		war.board.score = 20;
		int up = war.board.getKeyCode(Canvas.UP), down = war.board.getKeyCode(Canvas.DOWN);
		war.board.keyPressed(up);
		war.board.keyPressed(up);
		assertEquals(20, field(war.board, "currentBet"));
		war.board.keyPressed(down);
		war.board.keyPressed(down);
		assertEquals(10, field(war.board, "currentBet"));
	}

	@Test
	public void aBankrollAtZeroEndsTheCasinoGame() throws Exception {
		War war = newGame(true);
		war.board.score = 10;
		shoe(war.board, new int[] { 2, 13 });
		Phone.press(war, "Play");
		assertEquals(0, war.board.score);
		assertEquals("Game Over", field(war.board, "boardMessage"));
		// A new casino game resets the bankroll from 0 to 100.
		war.board.startCasino();
		assertEquals(100, war.board.score);
	}

	@Test
	public void aCasinoTieOpensTheTieFormAndSurrenderCostsHalfTheBet() throws Exception {
		final War war = newGame(true);
		shoe(war.board, new int[] { 7, 7 });
		Phone.press(war, "Play");
		Phone.shows(war, Form.class);
		war.tieChoiceGroup.setSelectedIndex(1, true);
		assertEquals("Surrender", war.tieChoiceGroup.getString(1));
		Phone.press(war, "Play");
		Phone.shows(war, WarBoard.class);
		// The surrender is applied off the UI thread, so the test waits for the score to move.
		// Half of 10 leaves 95.
		Phone.until(() -> war.board.score != 100);
		assertEquals(95, war.board.score);
	}

	@Test
	public void aLostTieWarCostsTwiceTheBetAndAWonTieBetPaysTenTimes() throws Exception {
		War war = newGame(true);
		shoe(war.board, new int[] { 2, 2, 2, 3, 2, 2, 2, 9 });
		// The tie war is lost for twice the bet, 100 - 20 = 80.
		war.board.performTieWar();
		assertEquals(80, war.board.score);
		shoe(war.board, new int[] { 2, 2, 2, 6, 2, 2, 2, 6 });
		// The ranks tie again, so the tie bet pays ten times 10: 80 + 100 = 180.
		war.board.performTieBet();
		assertEquals(180, war.board.score);
	}

	/** Starts the game and picks New Game, in casino mode after switching the mode entry. */
	static War newGame(boolean casino) {
		War war = Phone.toMenu(Phone.start());
		// The mode entry reads "Mode: Classic" until it is picked, and picking it switches to
		// casino.
		if (casino) Phone.select(war, "Mode: Classic");
		Phone.select(war, "New Game");
		Phone.shows(war, WarBoard.class);
		return war;
	}

	/** Replaces both classic hands with cards of these ranks, the first on top. */
	private static void deal(WarBoard board, int[] player, int[] dealer) throws Exception {
		hand(board, "playerHand").removeAllElements();
		hand(board, "dealerHand").removeAllElements();
		// The dealer's cards go into the emptied hand through shoe, so they keep their given
		// order.
		shoe(board, dealer);
		for (int i = 0; i < player.length; i++) hand(board, "playerHand").addElement(new Card(board, player[i], 1));
	}

	/** Puts cards of these ranks on top of the dealer's hand, which is the casino shoe. */
	static void shoe(WarBoard board, int[] ranks) throws Exception {
		// Inserting at index i keeps ranks[0] on top, ahead of any cards already there.
		for (int i = 0; i < ranks.length; i++) hand(board, "dealerHand").insertElementAt(new Card(board, ranks[i], 1), i);
	}

	private static Vector hand(WarBoard board, String name) throws Exception {
		return (Vector) field(board, name);
	}

	private static Object field(WarBoard board, String name) throws Exception {
		// getDeclaredField finds only fields declared in WarBoard itself, and setAccessible opens
		// the private ones.
		Field field = WarBoard.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(board);
	}
}
