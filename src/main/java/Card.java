/*
 * Draws a playing card as a white rounded box with a rank glyph and a suit glyph in its centre.
 * The glyphs are cut from two shared strip images, which the first card constructed loads and
 * every later card reuses.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Card {

	public static int WIDTH = 14;
	public static int HEIGHT = 14;

	private static Image ranksImg;
	private static Image suitsImg;

	int rank;
	int suit;

	private WarBoard board;

	public Card(WarBoard board, int rank, int suit) {
		this.board = board;
		this.rank = rank;
		this.suit = suit;

		try {
			if (ranksImg == null) {
				ranksImg = Image.createImage("/ranks.png");
			}
			if (suitsImg == null) {
				suitsImg = Image.createImage("/suits.png");
			}
		} catch (Throwable t) {

		}
	}

	public void paint(Graphics g, int x, int y) {
		g.setColor(255, 255, 255);
		g.fillRoundRect(x, y, WIDTH, HEIGHT, 4, 4);
		// rank and suit glyphs are 6px-wide cells in a strip; clip to one cell
		g.setClip(x + WIDTH / 2 - 5, y + HEIGHT / 2 - 3, 5, 7);
		// Rank 2 starts the strip at the clip's left edge, and each higher rank moves it 6px
		// further left, so rank 5 draws from 18px left of the clip.
		g.drawImage(ranksImg, x + WIDTH / 2 - 5 - (rank - 2) * 6, y + HEIGHT
				/ 2 - 3, Graphics.TOP | Graphics.LEFT);
		g.setClip(x + WIDTH / 2 + 1, y + HEIGHT / 2 - 3, 5, 6);
		g.drawImage(suitsImg, x + WIDTH / 2 + 1 - (suit - 1) * 6, y + HEIGHT
				/ 2 - 3, Graphics.TOP | Graphics.LEFT);
		// Resets the clip to the whole board so the outline, and any later drawing, is not cut to
		// the suit cell.
		g.setClip(0, 0, board.getWidth(), board.getHeight());
		g.setColor(0);
		g.drawRoundRect(x, y, WIDTH, HEIGHT, 4, 4);
	}

}
