/*
 * Shows an image on a solid background until a key press or pointer press ends it, or until a
 * timer thread does when the given time is positive. It then waits for the War object to finish
 * initializing, switches to the next screen and notifies War. The dismissTime field holds the
 * delay and also marks, with -1, that dismissal already happened.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends Canvas implements Runnable {
	private Display display;
	private Displayable next;
	private Image image;
	private int dismissTime = -1;
	private int bgColor;
	private War war;

	public SplashScreen(Display display, Displayable next, Image image,
			String text[], int time, int bgColor, War war) {
		this.display = display;
		this.next = next;
		this.image = image;
		dismissTime = time;
		this.bgColor = bgColor;
		this.war = war;
	}
	
	protected void paint(Graphics g) {
		g.setColor(bgColor);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		// A smaller image is centred on each axis, while a wider image is anchored at the right
		// edge and a taller one at the top.
		boolean midx = this.getWidth() > image.getWidth();
		boolean midy = this.getHeight() > image.getHeight();
		g.drawImage(image, midx ? this.getWidth() / 2 : this.getWidth(),
				midy ? this.getHeight() / 2 : 0, (midx ? Graphics.HCENTER
						: Graphics.RIGHT)
						| (midy ? Graphics.VCENTER : Graphics.TOP));
	}

	protected void showNotify() {
		if (dismissTime > 0)
			new Thread(this).start();
	}

	private void dismiss() {
		// The check and reset sit under one lock, so a key press racing the timer thread runs the
		// rest of dismiss only once.
		synchronized (this) {
			if (dismissTime == -1)
				return;
			dismissTime = -1;
		}
		
		// Polls every 250ms and blocks whichever thread called dismiss until War is ready.
		while(!war.initialized){
			try{
				Thread.currentThread().sleep(250);
			}catch(Throwable th){}
		}
		display.setCurrent(next);
		war.splashScreenShown();
	}

	protected void keyPressed(int code) {
		dismiss();
	}

	protected void pointerPressed(int x, int y) {
		dismiss();
	}

	public void run() {
		if (dismissTime > 0)
			try {
				Thread.currentThread().sleep(dismissTime);
			} catch (Throwable t) {
			}
		// Checked again after the sleep because a key press may already have dismissed the screen
		// and set the field to -1.
		if (dismissTime > 0)
			dismiss();
	}
}
