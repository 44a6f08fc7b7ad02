/*
 * Runs and draws a game of War on a MIDP Canvas in two modes. In classic mode the 52 cards are
 * split into two 26-card hands that trade cards until one side is empty. In casino mode a
 * 208-entry shoe is cycled and the score moves by the current bet. The constructor loads images
 * and sounds, sizes cards and the score bar from the screen, and builds the deck; startClassic or
 * startCasino must run before painting, because only they set the score bar label images. Key and
 * pointer input call the round methods, which change the hands, current cards, stack, score and
 * bet, then show each result by repainting and sleeping. A casino tie hands control to
 * war.tieForm, and performTieWar, performTieSurrender or performTieBet then settle it.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class WarBoard extends Canvas {

    /**
     * Values of mode. The mode picks the background, title and score bar labels, and decides
     * whether the bar shows hand sizes or score and bet.
     */
    public static final int MODE_CLASSIC = 0;
    public static final int MODE_CASINO = 1;

    /**
     * One generator shared by every call to shuffle.
     */
    private final static Random RANDOM = new Random();

    private War war;

    /**
     * Set by showGameOver and cleared by reset. While it is true, pointerPressed, keyPressed,
     * playClassicRound and playCasinoRound return at once.
     */
    private boolean gameOver;

    /**
     * True only when key code -50 reports the name "PTT". It makes bottomMargin 12 instead of 1
     * and adds one row to the border height.
     */
    private boolean isIden = false;
    
    /**
     * When false, the bonus and warning sounds are skipped, and so are the vibration and lights at
     * game over.
     */
    boolean soundEnabled = true;
    /**
     * Non-null only when the SoundListener class resolves and the Sound is built. Otherwise the
     * sound methods fall back to AlertType sounds.
     */
    private Sound nokiaSound;
    private byte[] bonusSound;
    private byte[] warningSound;
    
    /**
     * Pixels kept free below the player row. Every vertical layout value subtracts it from
     * getHeight().
     */
    private int bottomMargin;
    private int scoreBarWidth;
    private int scoreBarHeight;

    /**
     * Whole-canvas buffer, sized once in the constructor. paint draws a complete frame into it and
     * then copies it to the screen in one call.
     */
    private Image offscreen;

    /**
     * Strip of digit glyphs, 6 px wide and 7 px tall, with digit d at x = 6*d. drawBoard shows one
     * digit by clipping a 6x7 window and shifting the strip left by 6*d.
     */
    private Image fontImg;
    private Image bgClassicImg;
    private Image bgCasinoImg;
    private Image titleClassicImg;
    private Image titleCasinoImg;
    private Image youImg;
    private Image dealerImg;
    private Image betImg;
    private Image dollarImg;
    /**
     * Left and right score bar labels. startClassic sets them to you/dealer and startCasino to
     * dollar/bet.
     */
    private Image scoreBarImg1;
    private Image scoreBarImg2;
    /**
     * Loaded only when showGameOver is passed a win, and cleared by reset.
     */
    private Image winImg;
    private Image cardBackImg;
    
    private Font font = Font.getFont(Font.getDefaultFont().getFace(),
                                     Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * When non-null, drawn in a boxed label at the middle of the board.
     */
    private String boardMessage;

    /**
     * The 52 Card objects are built once and reused by every start call. startClassic shuffles
     * this vector in place.
     */
    private Vector fullHand = new Vector(52);
    /**
     * Classic-mode cards at stake: both face-up cards of each round plus the face-down war cards.
     * The winner of the round takes all of them.
     */
    private Vector warStackCards = new Vector(2);
    /**
     * In classic mode the dealer's hand, with index 0 as the top card. In casino mode the shoe
     * that supplies both sides' cards.
     */
    private Vector dealerHand = new Vector(26);
    /**
     * Filled only by startClassic. After reset, casino mode leaves it empty.
     */
    private Vector playerHand = new Vector(26);

    private Card currentDealerCard;
    private Card currentPlayerCard;
    /**
     * Number of consecutive wars in classic mode, or face-down cards shown during a casino tie.
     * drawBoard uses it to size the casino stacks.
     */
    private int warCounter;
    
    int mode = MODE_CLASSIC;
    /**
     * Reset to 10 by reset. keyPressed raises it by 10 only while it stays at or below score, and
     * lowers it by 10 only while it is above 10.
     */
    private int currentBet;
    
    /**
     * Kept across games. reset only restores it to 100 when it is zero or below.
     */
    int score;
    
    /**
     * Read from the Display. When false, the background and card backs are filled white and no
     * images are drawn on the cards.
     */
    private boolean isColor;
    
    public WarBoard(War war) {
        this.war = war;
        isColor = Display.getDisplay(war).isColor();
        try {
            // getKeyName can throw for a code the device does not know. The catch leaves isIden
            // false.
            isIden = "PTT".equals(getKeyName(-50));
        } catch (Throwable t) {
        }
        bottomMargin = isIden ? 12 : 1;

        // Sized to the canvas once. Later size changes are not followed.
        offscreen = Image.createImage(getWidth(), getHeight());
        
        try {
            // Probes for the Nokia sound API. If the class is absent, the catch leaves nokiaSound
            // null. If a tone fails to load after the Sound is built, nokiaSound stays set and
            // playSound returns silently for the null tone.
            Class.forName("com.nokia.mid.sound.SoundListener");
            nokiaSound = new Sound(0, 1);
            bonusSound = loadSound("/bonus.ott");
            warningSound = loadSound("/warning.ott");
        } catch (Throwable t) {
        }

        // Each image loads in its own try, so one missing resource leaves only that field null.
        // clear handles null backgrounds and titles.
        try { bgClassicImg = Image.createImage("/bg_classic.png"); } catch (Throwable t) { }
        try { bgCasinoImg = Image.createImage("/bg_casino.png"); } catch (Throwable t) { }
        try { titleClassicImg = Image.createImage("/title_classic.png"); } catch (Throwable t) { }
        try { titleCasinoImg = Image.createImage("/title_casino.png"); } catch (Throwable t) { }
        try { fontImg = Image.createImage("/font.png"); } catch (Throwable t) { }
        try { youImg = Image.createImage("/you.png"); } catch (Throwable t) { }
        try { dealerImg = Image.createImage("/dealer.png"); } catch (Throwable t) { }
        try { betImg = Image.createImage("/bet.png"); } catch (Throwable t) { }
        try { dollarImg = Image.createImage("/dollar.png"); } catch (Throwable t) { }
        try { cardBackImg = Image.createImage("/card_back.png"); } catch (Throwable t) { }

        // Card.WIDTH and Card.HEIGHT are static and shared by every card. Heights above 140 get
        // 20x24, heights from 91 to 140 get 18x22, and smaller screens keep Card's own values.
        if (getHeight() > 140) {
            Card.WIDTH = 20;
            Card.HEIGHT = 24;
        } else if (getHeight() > 90) {
            Card.WIDTH = 18;
            Card.HEIGHT = 22;
        }
        
        // computeDimensions reads the width and height of the you, dollar, dealer and bet images,
        // so those four must be loaded before this call.
        computeDimensions();
        // For example, with label widths 30 and 40 the bar needs 30+5+30+2+40+5+12 = 124 px. On a
        // 120 px wide screen, or one under 90 px tall, the small labels are loaded and the bar is
        // measured again.
        if (scoreBarWidth > getWidth() ||
            getHeight() < 90) {
            try { youImg = Image.createImage("/you_sm.png"); } catch (Throwable t) { }
            try { dealerImg = Image.createImage("/dealer_sm.png"); } catch (Throwable t) { }
            try { betImg = Image.createImage("/bet_sm.png"); } catch (Throwable t) { }
            try { dollarImg = Image.createImage("/dollar_sm.png"); } catch (Throwable t) { }
            computeDimensions();
        }
        
        // Ranks 2 through 14 times suits 1 through 4 give 13 × 4 = 52 cards.
        for (int i = 2; i < 15; ++i) {
            for (int j = 1; j < 5; ++j) {
                fullHand.addElement(new Card(this, i, j));
            }
        }
    }
    
    private void computeDimensions() {
        // Room for a 5-digit left counter (5 × 6 px) and a 2-digit right counter (2 × 6 px), each
        // after its wider label and a 5 px margin. drawBoard places its digits with the same 5, 30
        // and 2 offsets.
        scoreBarWidth =
            Math.max(youImg.getWidth(), dollarImg.getWidth()) +
            5 + // margin
            6*5 + // digits
            2 + // gap
            Math.max(dealerImg.getWidth(), betImg.getWidth()) +
            5 + // margin
            6*2; // digits
            
        // The tallest label plus one pixel above and one below. Every row below the bar starts at
        // scoreBarHeight + 1.
        scoreBarHeight =
            2 + // margins
            Math.max(
                Math.max(youImg.getHeight(), dollarImg.getHeight()),
                Math.max(dealerImg.getHeight(), betImg.getHeight()));
    }

    public void startClassic() {
        // reset runs first so both hands are empty before dealing. The dealt entries are the same
        // Card objects held in fullHand.
        reset();
        mode = MODE_CLASSIC;
        scoreBarImg1 = youImg;
        scoreBarImg2 = dealerImg;

        shuffle(fullHand);
        for (int i = 0; i < 26; ++i) dealerHand.addElement(fullHand.elementAt(i));
        for (int i = 26; i < 52; ++i) playerHand.addElement(fullHand.elementAt(i));
    }

    public void startCasino() {
        reset();
        mode = MODE_CASINO;
        scoreBarImg1 = dollarImg;
        scoreBarImg2 = betImg;

        // Each of the 52 cards is added four times, giving 208 entries that share Card objects.
        // fullHand itself is not shuffled here; only the shoe is.
        for (int i = 0; i < 52; ++i)
            for (int j = 0; j < 4; ++j)
                dealerHand.addElement(fullHand.elementAt(i));
        
        shuffle(dealerHand);
    }

    private void reset() {
        gameOver = false;
        winImg = null;
        boardMessage = null;
        warCounter = 0;
        currentBet = 10;
        // Keeps a positive score from the last game, so casino winnings carry over between starts.
        if (score <= 0) score = 100;
        dealerHand.removeAllElements();
        playerHand.removeAllElements();
        warStackCards.removeAllElements();
        currentDealerCard = null;
        currentPlayerCard = null;
    }

    /**
     * Chooses the Nokia tone when nokiaSound exists, otherwise the platform confirmation sound.
     */
    private void playBonusSound() {
        if (!soundEnabled) return;
        if (nokiaSound != null) {
            playSound(bonusSound);
        } else {
            AlertType.CONFIRMATION.playSound(Display.getDisplay(war));
        }
    }

    private void playWarningSound() {
        if (!soundEnabled) return;
        if (nokiaSound != null) {
            playSound(warningSound);
        } else {
            AlertType.WARNING.playSound(Display.getDisplay(war));
        }
    }
    
    protected void playSound(final byte[] snd) {
        try {
            // Returns without playing when either the player or the tone is absent. Any failure in
            // init or play is ignored, so a sound never interrupts a round.
            if (nokiaSound == null || snd == null) return;
            nokiaSound.init(snd, Sound.FORMAT_TONE);
            // The argument 1 plays the tone once.
            nokiaSound.play(1);
        } catch (Throwable t) {
            // ignore
        }
    }
    
    /**
     * Takes only what a single read returns, at most 256 bytes. It copies exactly n bytes so the
     * tone passed to init has the real length. An exception here goes to the constructor's catch.
     */
    protected byte[] loadSound(String name) throws Exception {
        InputStream is = getClass().getResourceAsStream(name);
        byte[] buf = new byte[256];
        int n = is.read(buf);
        is.close();
        byte[] snd = new byte[n];
        System.arraycopy(buf, 0, snd, 0, n);
        return snd;
    }
    
    public void paint(Graphics g) {
        Graphics dg = g;
        // offscreen is created in the constructor, so dg is normally the buffer. If it were null,
        // drawing would go straight to the screen.
        if (offscreen != null) dg = offscreen.getGraphics();
        
        dg.setFont(font);

        // clean background
        clear(dg);

        // board
        drawBoard(dg);

        // draw border
        dg.setColor(0x000000);
        // drawRect covers height+1 rows. On a 128 px screen with margin 1, that is rows 0 to 127;
        // with the 12 px margin and the +1 it is rows 0 to 117.
        dg.drawRect(0, 0, getWidth() - 1, getHeight() - bottomMargin + (isIden ? 1 : 0));

        if (offscreen != null) g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void clear(Graphics g) {
        if (isColor) {
            // tile background image
            Image bg = mode == MODE_CLASSIC ? bgClassicImg : bgCasinoImg;
            if (bg != null) {
                for (int i = 0; i < getWidth(); i += bg.getWidth()) {
                    for (int j = 0; j < getHeight(); j += bg.getHeight()) {
                        g.drawImage(bg,
                                    i, j,
                                    Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                g.setColor(0x00FF00);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        } else {
            g.setColor(0xffffff);
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        // paint game over title image
        if (winImg != null) {
            // Centers on the middle of the area between the score bar and the bottom margin. For
            // height 128, margin 1 and bar 12, the y is (128-1+12)/2 = 69.
            g.drawImage(winImg,
                        getWidth() / 2,
                        (getHeight() - bottomMargin + scoreBarHeight) / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
        }

        // paint title image
        Image titleImg = mode == MODE_CLASSIC ? titleClassicImg : titleCasinoImg;
        if (titleImg != null) {
            g.drawImage(titleImg,
                        getWidth() / 2,
                        (getHeight() - bottomMargin + scoreBarHeight) / 2 + (mode == MODE_CASINO ? 3 : 0),
                        Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    private void drawBoard(Graphics g) {
        // divider color
        if (isColor) {
            g.setColor(0x40FFFF);
            g.fillRect(1, 1, getWidth() - 2, scoreBarHeight);
        }

        // draw scorebar
        g.drawImage(scoreBarImg1, 1, 1, Graphics.TOP | Graphics.LEFT);
        // Classic mode shows the player's card count and casino mode shows the score. Each
        // character is mapped to a glyph by subtracting '0'.
        String text = Integer.toString((mode == MODE_CLASSIC ? playerHand.size() : score));
        for (int i = 0; i < text.length(); ++i) {
            int digit = text.charAt(i) - '0';
            // For score 150 at i = 1 (digit 5), the clip starts at w1+5+6 and the strip is drawn
            // 30 px further left, so only glyph 5 shows in the window.
            g.setClip(scoreBarImg1.getWidth() + 5 + i*6, 2, 6, 7);
            g.drawImage(fontImg,
                        scoreBarImg1.getWidth() + 5 + i*6 - digit*6,
                        2,
                        Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full clip. Without it, everything drawn later would be limited to the last
        // digit window.
        g.setClip(0, 0, getWidth(), getHeight());

        // Starts right after the 5-digit field: the label width, a 5 px margin, 30 px of digits
        // and a 2 px gap.
        g.drawImage(scoreBarImg2,
                    scoreBarImg1.getWidth() + 5 + 30 + 2,
                    1,
                    Graphics.TOP | Graphics.LEFT);
        // Classic mode shows the dealer's card count and casino mode shows the bet.
        text = Integer.toString((mode == MODE_CLASSIC ? dealerHand.size() : currentBet));
        for (int i = 0; i < text.length(); ++i) {
            int digit = text.charAt(i) - '0';
            g.setClip(scoreBarImg1.getWidth() + 5 + 30 + 2 + scoreBarImg2.getWidth() + 5 + i*6, 2, 6, 7);
            g.drawImage(fontImg,
                        scoreBarImg1.getWidth() + 5 + 30 + 2 + scoreBarImg2.getWidth() + 5 + i*6 - digit*6,
                        2,
                        Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(0, 0, getWidth(), getHeight());

        // draw dealer hand
        for (int i = 0; i < dealerHand.size(); ++i) {
            if (isColor) {
                g.setColor(0x6b6bff);
            } else {
                g.setColor(0xffffff);
            }
            // One card back per dealer card in a row under the score bar, at x = WIDTH*i. In
            // casino mode the 208 entries run far past the right edge and fall outside the canvas.
            g.fillRoundRect(Card.WIDTH * i, scoreBarHeight + 1, Card.WIDTH, Card.HEIGHT, 4, 4);
            if (isColor) {
                g.drawImage(cardBackImg, Card.WIDTH * i + Card.WIDTH / 2, scoreBarHeight + 1 + Card.HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            g.setColor(0x000000);
            g.drawRoundRect(Card.WIDTH * i, scoreBarHeight + 1, Card.WIDTH, Card.HEIGHT, 4, 4);
        }

        int warStackSize = 0;
        if (mode == MODE_CLASSIC) {
            // The stack holds two face-up cards plus face-down pairs, so this counts the pairs.
            // After one full war it holds 8 cards, giving 3. An empty stack gives (0-2)/2 = -1,
            // and no card is drawn.
            warStackSize = (warStackCards.size() - 2) / 2;
        } else if (warCounter > 0) {
            // In casino mode the tie methods raise warCounter from 1 to 3 to show the face-down
            // cards one at a time.
            warStackSize = warCounter;
        }
        
        // dealer stack
        for (int i = 0; i < warStackSize; ++i) {
            if (isColor) {
                g.setColor(0x6b6bff);
            } else {
                g.setColor(0xffffff);
            }
            // Each dealer stack card sits a further HEIGHT/4 lower, and min keeps it above the
            // player row. With HEIGHT 24 and bar 12, i = 0 lands at 13+6 = 19 and i = 1 at 13+12 =
            // 25.
            g.fillRoundRect(getWidth() / 2 - Card.WIDTH / 2, Math.min(scoreBarHeight + 1 + (i + 1) * Card.HEIGHT / 4, getHeight() - bottomMargin - Card.HEIGHT), Card.WIDTH, Card.HEIGHT, 4, 4);
            if (isColor) {
                g.drawImage(cardBackImg, getWidth() / 2, Math.min(scoreBarHeight + 1 + (i + 1) * Card.HEIGHT / 4, getHeight() - bottomMargin - Card.HEIGHT) + Card.HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            g.setColor(0x000000);
            g.drawRoundRect(getWidth() / 2 - Card.WIDTH / 2, Math.min(scoreBarHeight + 1 + (i + 1) * Card.HEIGHT / 4, getHeight() - bottomMargin - Card.HEIGHT), Card.WIDTH, Card.HEIGHT, 4, 4);
        }

        // draw player hand
        for (int i = 0; i < playerHand.size(); ++i) {
            if (isColor) {
                g.setColor(0x6b6bff);
            } else {
                g.setColor(0xffffff);
            }
            // The player's row sits on the bottom edge, just above bottomMargin.
            g.fillRoundRect(Card.WIDTH * i, getHeight() - bottomMargin - Card.HEIGHT, Card.WIDTH, Card.HEIGHT, 4, 4);
            if (isColor) {
                g.drawImage(cardBackImg, Card.WIDTH * i + Card.WIDTH / 2, getHeight() - bottomMargin - Card.HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            g.setColor(0x000000);
            g.drawRoundRect(Card.WIDTH * i, getHeight() - bottomMargin - Card.HEIGHT, Card.WIDTH, Card.HEIGHT, 4, 4);
        }

        // player stack
        for (int i = 0; i < warStackSize; ++i) {
            if (isColor) {
                g.setColor(0x6b6bff);
            } else {
                g.setColor(0xffffff);
            }
            // The player stack grows upward by HEIGHT/4 per card, and max keeps it below the score
            // bar.
            g.fillRoundRect(getWidth() / 2 - Card.WIDTH / 2, Math.max(getHeight() - bottomMargin - Card.HEIGHT - (i + 1) * Card.HEIGHT / 4, scoreBarHeight + 1), Card.WIDTH, Card.HEIGHT, 4, 4);
            if (isColor) {
                g.drawImage(cardBackImg, getWidth() / 2, Math.max(getHeight() - bottomMargin - Card.HEIGHT - (i + 1) * Card.HEIGHT / 4, scoreBarHeight + 1) + Card.HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            g.setColor(0x000000);
            g.drawRoundRect(getWidth() / 2 - Card.WIDTH / 2, Math.max(getHeight() - bottomMargin - Card.HEIGHT - (i + 1) * Card.HEIGHT / 4, scoreBarHeight + 1), Card.WIDTH, Card.HEIGHT, 4, 4);
        }

        // current cards
        if (currentDealerCard != null)
            currentDealerCard.paint(g, getWidth() / 2 - Card.WIDTH / 2, scoreBarHeight + 1);
        // The face-up cards are drawn after the stacks, in the center column, so they cover the
        // nearest stacked backs.
        if (currentPlayerCard != null)
            currentPlayerCard.paint(g, getWidth() / 2 - Card.WIDTH / 2, getHeight() - bottomMargin - Card.HEIGHT);

        // board message
        if (boardMessage != null) {
            int stringWidth = g.getFont().stringWidth(boardMessage);
            g.setColor(0x202020);
            // A dark box offset 2 px right and down from the white box behind the text, which
            // gives a shadow.
            g.fillRoundRect(getWidth() / 2 - stringWidth / 2 - 1,
                            (getHeight() - bottomMargin + scoreBarHeight) / 2 - g.getFont().getHeight() / 2 - 1,
                            stringWidth + 6,
                            g.getFont().getHeight() + 6,
                            4, 4);
            g.setColor(0xffffff);
            // The box spans stringWidth+6, from 3 px left of the text to 3 px right of it, and 3
            // px above and below the font height.
            g.fillRoundRect(getWidth() / 2 - stringWidth / 2 - 3,
                            (getHeight() - bottomMargin + scoreBarHeight) / 2 - g.getFont().getHeight() / 2 - 3,
                            stringWidth + 6,
                            g.getFont().getHeight() + 6,
                            4, 4);
            g.setColor(0x000000);
            g.drawString(boardMessage,
                         getWidth() / 2,
                         (getHeight() - bottomMargin + scoreBarHeight) / 2 - g.getFont().getHeight() / 2,
                         Graphics.HCENTER | Graphics.TOP);
        }
    }
    
    
    
    private void showBoardMessage(String text) {
        // Repaints and services the queue before sleeping, so the message is on screen during the
        // 1.5 s pause. The caller is blocked for that time, and so is an input callback that led
        // here.
        boardMessage = text;
        repaint();
        serviceRepaints();
        try { Thread.currentThread().sleep(1500); } catch (Throwable t) { }
        boardMessage = null;
        repaint();
        serviceRepaints();
    }
    
    // lets touch screen devices play a round with a tap
    protected void pointerPressed(int x, int y){
        // if there is no game over dialog, then we are playing a round
        if (gameOver) return;

        // A tap anywhere plays one round. The coordinates are ignored.
        if (mode == MODE_CLASSIC) {
            playClassicRound();
        } else if (mode == MODE_CASINO) {
            playCasinoRound();
        }
    }
    
    protected void keyPressed(int keyCode) {
        if (gameOver) return;
        // UP and DOWN change the bet in both modes. With score 25 and bet 20, UP is refused
        // because 30 is over 25.
        if (getGameAction(keyCode) == Canvas.UP) {
            if (currentBet + 10 <= score) currentBet += 10;
        } else if (getGameAction(keyCode) == Canvas.DOWN) {
            if (currentBet > 10) currentBet -= 10;
        } else if ((getGameAction(keyCode) == Canvas.FIRE)) {
            if (mode == MODE_CLASSIC) {
                playClassicRound();
            } else if (mode == MODE_CASINO) {
                playCasinoRound();
            }
        }
        // Repaints after any key, so a bet change shows at once.
        this.repaint();
        this.serviceRepaints();
    }

    private void showGameOver(boolean win) {
        // Set first, so input arriving during the sounds below is ignored.
        gameOver = true;
        
        if (win) {
            try {
                winImg = Image.createImage(mode == MODE_CLASSIC ? "/win_classic.png" : "/win_casino.png");
            } catch (Throwable t) { }
        }

        // play warning sound
        if (soundEnabled) {
            try {
                // Vibration and lights run only with the Nokia API present and sound on. Any
                // failure is swallowed.
                if (nokiaSound != null) {
                    playWarningSound();
                    DeviceControl.startVibra(75, 250);
                    DeviceControl.flashLights(200);
                }
            } catch(Throwable t) { }
        }
        // Unlike showBoardMessage, this message is never cleared here. It stays until reset.
        boardMessage = War.rb.getString("gameover.title");
        repaint();
        serviceRepaints();
    }

    /**
     * Both face-up cards join warStackCards before the comparison, so the winner collects them
     * together with any war cards. Only the loser's hand can empty, and only that hand is checked.
     */
    public void playClassicRound() {
        if (gameOver) return;
        
        // Each call consumes one card from each hand at position 0 and expects both hands
        // non-empty; the war branch checks sizes before every draw and before the recursive call
        // so that holds there.
        currentPlayerCard = (Card)playerHand.elementAt(0);
        playerHand.removeElementAt(0);
        warStackCards.addElement(currentPlayerCard);
        currentDealerCard = (Card)dealerHand.elementAt(0);
        dealerHand.removeElementAt(0);
        warStackCards.addElement(currentDealerCard);

        // rank comes from Card, where the constructor passed 2 to 14. The higher rank takes the
        // stack.
        if (currentPlayerCard.rank > currentDealerCard.rank) {
            // Player wins war stack
            for (int i = 0; i < warStackCards.size(); ++i) {
                // The cards go to the bottom of the winner's hand in stack order: player card,
                // dealer card, then the war pairs.
                playerHand.addElement(warStackCards.elementAt(i));
            }
            warStackCards.removeAllElements();
            warCounter = 0;

            // play success sound
            playBonusSound();
            
            showBoardMessage(War.rb.getString("play.youWin"));

            if (dealerHand.size() == 0) {
                showGameOver(true);
            }
        } else if (currentPlayerCard.rank < currentDealerCard.rank) {
            // Dealer wins war stack
            for (int i = 0; i < warStackCards.size(); ++i) {
                dealerHand.addElement(warStackCards.elementAt(i));
            }
            warStackCards.removeAllElements();
            warCounter = 0;
            
            // play warning sound
            playWarningSound();
            
            showBoardMessage(War.rb.getString("play.youLose"));
            
            if (playerHand.size() == 0) {
                showGameOver(false);
            }
        } else {
            // WAR!
            warCounter++;
            // Fills "{0}" in the message with the war count, so a second tie in a row shows 2.
            showBoardMessage(replace(War.rb.getString("play.warRound"), "{0}", Integer.toString(warCounter)));
            // Three cards per side go face down; if either hand empties before or after them, the
            // other side wins at once.
            for (int i = 0; i < 3; ++i) {
                if (dealerHand.size() == 0) {
                    showBoardMessage(War.rb.getString("play.youWin"));
                    showGameOver(true);
                    return;
                }
                Card dealerWar = (Card)dealerHand.elementAt(0);
                dealerHand.removeElementAt(0);
                warStackCards.addElement(dealerWar);
                if (playerHand.size() == 0) {
                    showBoardMessage(War.rb.getString("play.youLose"));
                    showGameOver(false);
                    return;
                }
                Card playerWar = (Card)playerHand.elementAt(0);
                playerHand.removeElementAt(0);
                warStackCards.addElement(playerWar);

                // slight delay
                this.repaint();
                this.serviceRepaints();
                // Pauses half a second per pair so the stack grows on screen.
                try { Thread.currentThread().sleep(500); } catch (Throwable t) { }
            }
            
            // The next round needs one card on each side. If both hands are empty, win is true.
            if (dealerHand.size() == 0 || playerHand.size() == 0) {
                boolean win = dealerHand.size() == 0;
                showBoardMessage(War.rb.getString(win ? "play.youWin" : "play.youLose"));
                showGameOver(win);
                return;
            }

            // find out who wins the war
            playClassicRound();
        }
        
        this.repaint();
        this.serviceRepaints();
    }

    public void playCasinoRound() {
        // if there is no game over dialog, then we are playing a round
        if (gameOver) return;

        // Each card is taken from the front of the shoe and appended at the back, so the shoe
        // never shrinks. The player gets the next entry and the dealer the one after. Without a
        // reshuffle, the order comes round again once every entry has been dealt.
        currentPlayerCard = (Card)dealerHand.elementAt(0);
        dealerHand.removeElementAt(0);
        dealerHand.addElement(currentPlayerCard);
        currentDealerCard = (Card)dealerHand.elementAt(0);
        dealerHand.removeElementAt(0);
        dealerHand.addElement(currentDealerCard);

        if (currentPlayerCard.rank > currentDealerCard.rank) {

            // play success sound
            playBonusSound();

            showBoardMessage(War.rb.getString("play.youWin"));
            // A win pays even money on the bet.
            score += currentBet;

        } else if (currentPlayerCard.rank < currentDealerCard.rank) {

            // play warning sound
            playWarningSound();

            showBoardMessage(War.rb.getString("play.youLose"));
            score -= currentBet;
            // Caps the bet at what is left. With score 100 and bet 60, a loss leaves score 40 and
            // bet 40.
            currentBet = Math.min(score, currentBet);
            if (score <= 0) {
                showGameOver(false);
            }

        } else {
            showBoardMessage(War.rb.getString("tie.title"));
            // The round ends here with the score unchanged. The form that is now shown then leads
            // to one of the three tie methods.
            Display.getDisplay(war).setCurrent(war.tieForm);
        }

        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Has no gameOver check of its own. The loop shows the three face-down cards on each side,
     * because drawBoard uses warCounter for the casino stacks.
     */
    public void performTieWar() {
        for (int i = 0; i < 3; ++i) {
            warCounter++;
            this.repaint();
            this.serviceRepaints();
            try { Thread.currentThread().sleep(500); } catch (Throwable t) { }
        }
        // Rotating four entries skips three and leaves the fourth at the back for the player. With
        // a shoe starting A..H, the player gets D and the dealer H.
        for (int i = 0; i < 4; ++i) {
            Card c = (Card)dealerHand.elementAt(0);
            dealerHand.removeElementAt(0);
            dealerHand.addElement(c);
        }
        currentPlayerCard = (Card)dealerHand.elementAt(dealerHand.size() - 1);
        for (int i = 0; i < 4; ++i) {
            Card c = (Card)dealerHand.elementAt(0);
            dealerHand.removeElementAt(0);
            dealerHand.addElement(c);
        }
        currentDealerCard = (Card)dealerHand.elementAt(dealerHand.size() - 1);

        // A repeated tie goes to the player here. A win pays the bet and a loss costs twice the
        // bet.
        if (currentPlayerCard.rank >= currentDealerCard.rank) {
            playBonusSound();
            showBoardMessage(War.rb.getString("play.youWin"));
            score += currentBet;
        } else if (currentPlayerCard.rank < currentDealerCard.rank) {
            playWarningSound();
            showBoardMessage(War.rb.getString("play.youLose"));
            score -= 2*currentBet;
            currentBet = Math.min(score, currentBet);
            if (score <= 0) {
                showGameOver(false);
            }
        }
        // Cleared last so the stacks disappear on the final repaint.
        warCounter = 0;
        this.repaint();
        this.serviceRepaints();
    }

    public void performTieSurrender() {
        // Costs half the bet with integer division, so bet 25 costs 12. No cards are dealt and no
        // game-over check is made.
        score -= currentBet/2;
        currentBet = Math.min(score, currentBet);
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Deals like performTieWar but pays only on another tie, at ten times the bet. With score 300
     * and bet 20, a win gives 500 and a loss gives 100.
     */
    public void performTieBet() {
        for (int i = 0; i < 3; ++i) {
            warCounter++;
            this.repaint();
            this.serviceRepaints();
            try { Thread.currentThread().sleep(500); } catch (Throwable t) { }
        }
        for (int i = 0; i < 4; ++i) {
            Card c = (Card)dealerHand.elementAt(0);
            dealerHand.removeElementAt(0);
            dealerHand.addElement(c);
        }
        currentPlayerCard = (Card)dealerHand.elementAt(dealerHand.size() - 1);
        for (int i = 0; i < 4; ++i) {
            Card c = (Card)dealerHand.elementAt(0);
            dealerHand.removeElementAt(0);
            dealerHand.addElement(c);
        }
        currentDealerCard = (Card)dealerHand.elementAt(dealerHand.size() - 1);

        if (currentPlayerCard.rank == currentDealerCard.rank) {
            playBonusSound();
            showBoardMessage(War.rb.getString("play.youWin"));
            score += 10*currentBet;
        } else {
            playWarningSound();
            showBoardMessage(War.rb.getString("play.youLose"));
            score -= 10*currentBet;
            currentBet = Math.min(score, currentBet);
            if (score <= 0) {
                showGameOver(false);
            }
        }
        warCounter = 0;
        this.repaint();
        this.serviceRepaints();
    }


    /**
     * Returns text with every occurrence of oldText replaced. For example, replace("War {0}!",
     * "{0}", "2") gives "War 2!".
     */
    public static String replace(
            String text,
            String oldText,
            String newText) {

        // A null argument returns the text unchanged. An empty oldText would match forever, as
        // indexOf finds it at 0 each time.
        if ((text == null) || (oldText == null) || (newText == null)) {
            return text;
        }

        // Returns early when there is no match, so no buffer is built.
        if (text.indexOf(oldText) == -1) {
            return text;
        }

        StringBuffer sb = new StringBuffer(text.length());
        int offset = 0;

        while (true) {
            offset = text.indexOf(oldText);

            if (offset == -1) {
                break;
            }

            // Every occurrence is replaced left to right; text inserted is never rescanned because
            // the rest of text starts after the match.
            sb.append(text.substring(0, offset));
            sb.append(newText);
            // Drops the matched part, so the next search starts after it.
            text = text.substring(offset + oldText.length());
        }

        sb.append(text);

        return sb.toString();
    }

    /**
     * Shuffles in place by swapping each slot i-1, from the end down, with a random index from 0
     * to i-1. For size 3: first index 2 swaps with one of 0..2, then index 1 with one of 0..1. A
     * vector of zero or one element is left as it is.
     */
    public static void shuffle(Vector items) {
        int size = items.size();
        for (int i = size; i > 1; --i) {
            // The modulus keeps rand in the range 0 to i-1.
            int rand = Math.abs(RANDOM.nextInt()) % i;
            Object tmp = items.elementAt(i-1);
            items.setElementAt(items.elementAt(rand), i-1);
            items.setElementAt(tmp, rand);
        }
    }
        
}
