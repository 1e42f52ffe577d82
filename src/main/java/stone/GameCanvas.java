/*
 * Full-screen canvas that runs the game loop: a background thread repaints the whole screen and
 * waits so each frame lasts at least 15 ms, while painting and key events are passed to the
 * renderer. Menus enter through resetGame, restartGame, backToTitle and startGame, which each
 * start the thread, and leave through pauseGame and showPauseMenu, which switch the display and
 * stop it. The thread ends once gameThread no longer refers to it, so stopping only clears the
 * field and the loop finishes its current frame. Screen size is stored in static fields at
 * construction and used for every repaint.
 */
package stone;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Canvas class
public class GameCanvas extends FullCanvas implements Runnable {
	
	/**
	 * Static counter set to 0 whenever a canvas is built.
	 */
	public static int tick;
	public static final int VALUE_0 = 0;
	public static final int VALUE_10 = 10;
	public static final int VALUE_50 = 50;
	private static final int VALUE_MINUS_1 = -1;
	private static final int VALUE_MINUS_2 = -2;
	private static final int VALUE_MINUS_3 = -3;
	private static final int VALUE_MINUS_4 = -4;
	private static final int VALUE_MINUS_5 = -5;
	private static final int VALUE_MINUS_6 = -6;
	private static final int VALUE_MINUS_7 = -7;
	private static final int VALUE_50_B = 50;
	private static final int VALUE_56 = 56;
	private static final int VALUE_52 = 52;
	private static final int VALUE_54 = 54;
	
	private static final Random random = new Random(System.currentTimeMillis()); //init the random
	private Thread gameThread = null;
	public RollerMIDlet midlet;
	public RollerCanvas renderer;
	private RecordStorage storage;
	public SoundPlayer sound;
// GAME VARIABLES
	private static final int VALUE_4 = 4;
	private static final int VALUE_40 = 40;
	
	public static int screenWidth;
	public static int screenHeight;
	private static String label;
	public boolean soundOn;
	public boolean active;
	public int counter;
	int phase;
	int imageCount = 5;
	/**
	 * Sized from imageCount, which must stay declared above this field because field initializers
	 * run in order.
	 */
	Image[] images = new Image[imageCount];
	
	
	
	GameCanvas(RollerMIDlet midlet) {
		this.midlet = midlet;

		screenWidth = getWidth();
		screenHeight = getHeight();
		
		renderer = new RollerCanvas(this, midlet);
		sound = new SoundPlayer();

		tick = 0;
		soundOn = true;
		active = true;
		
	}

	/**
	 * The null check means repeated calls never start a second loop; being synchronized with
	 * stopThread keeps the check and the assignment from interleaving.
	 */
	public synchronized void startThread() {
		if (gameThread == null) {
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public synchronized void stopThread() {
		
		gameThread = null;
	}

	public void run() {
				
		Thread t = Thread.currentThread();
		// The field is compared on every frame, so after stopThread the loop exits, and if
		// startThread runs again before it notices, the old thread still exits because gameThread
		// now refers to the new one.
		while (t == gameThread) {
			
			long start = System.currentTimeMillis();			
			System.out.println("run");
			repaint(0,0,screenWidth,screenHeight);
			// serviceRepaints blocks until paint has run, so the measured time includes drawing.
			// Example: a 9 ms frame sleeps 6 ms, and a 20 ms frame does not sleep.
			serviceRepaints();
			long time = System.currentTimeMillis() - start;			
			// keep each frame at least 15 ms long
			if (time < 15) { 
				try 
				{					
					synchronized (this) 
					{						
						Thread.sleep(15 - time);
					}
				} 
				catch (InterruptedException ex) 
				{
					System.out.println("error=" + ex);
				}
			}
		}		
	}

	public void paint(Graphics g) {

	renderer.paint(g);
		
	System.out.println("paint");



	}



	public void keyPressed(int keyCode) {
		
		renderer.keyPressed(keyCode);

	}


	protected void hideNotify() {
		renderer.hideNotify();
	}

	public void keyReleased(int keyCode) {
				
		renderer.keyReleased(keyCode);
	
	}
	
	/**
	 * Returns a value from 0 to range-1: nextInt can be negative and the remainder keeps its sign,
	 * so it is negated, e.g. -17 % 5 = -2 becomes 2. A range of 0 throws ArithmeticException.
	 */
	static int randomInt(int range)
	{
		int ret = random.nextInt() % range;
		if (ret < 0)
			ret = -ret;
		return ret;
	}

	public void resetGame() {
		
		startThread();
		renderer.startStage(1);
	}
	
	/**
	 * Beyond starting stage 1, switches the renderer to the game screen and stops and drops any
	 * title music.
	 */
	public void restartGame() {
		resetGame();
		renderer.screen = RollerCanvas.SCREEN_GAME;
		if (renderer.titleMusic != null) {
			renderer.titleMusic.stopPlayer();
			renderer.titleMusic = null;
		}
	}
	
	/**
	 * resetGame starts stage 1 on the renderer, while backToTitle calls renderer.resetGame instead.
	 * Both start the thread first.
	 */
	public void backToTitle() {
		startThread();
		renderer.resetGame();
	}
	
	
	public void startGame() {
		
		startThread();
	}

	/**
	 * pauseGame shows the main menu, while showPauseMenu shows the pause menu. Both stop the
	 * thread afterwards.
	 */
	public void pauseGame() {
	
		midlet.showMainMenu();
		this.stopThread();
	}

	public void showPauseMenu() {
	
		midlet.showPauseMenu();
		this.stopThread();
	}

	/**
	 * Returns the renderer's screen value; SettingsForm treats values above 0 as the main menu
	 * case.
	 */
	public int getStatus() {
		return renderer.screen;
	}

	public void quit() {
	
		midlet.quit(); 
		
	}

}
