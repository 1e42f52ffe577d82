/*
 * MIDlet entry point that builds the game canvas and each menu and form once, then switches the
 * Display between them on request. The show methods set one screen current; showHighScores first
 * rebuilds its form so the scores are read again. startApp starts the canvas thread, pauseApp and
 * destroyApp stop it, and quit stops it before telling the platform the MIDlet has finished.
 */
package stone;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RollerMIDlet extends MIDlet {

	
	private GameCanvas gameCanvas; 
	private InstructionsForm instructionsForm;
	private HighScoresForm highScoresForm;
	private SettingsForm settingsForm;
	private AboutForm aboutForm;
	private MainMenu mainMenu;
	private PauseMenu pauseMenu;
	/**
	 * Static, set once in the constructor and reused by every show method.
	 */
	static Display display;
	
	public RollerMIDlet() {
		
		// Built first because the menus and forms receive it; the canvas is shown and its thread
		// started here and again in startApp, where the null check in startThread keeps a running
		// thread from being duplicated.
		this.gameCanvas = new GameCanvas(this);
		this.mainMenu = new MainMenu(this, gameCanvas);
		this.settingsForm = new SettingsForm(this, gameCanvas);
		this.highScoresForm = new HighScoresForm(this, gameCanvas);
		this.instructionsForm = new InstructionsForm(this);
		this.aboutForm = new AboutForm(this);
		this.pauseMenu = new PauseMenu(this, gameCanvas);
		display = Display.getDisplay(this);
		
		if (gameCanvas != null) {
			display.setCurrent(gameCanvas);
			gameCanvas.startThread();
		}
		
	}
	
	protected void startApp() throws MIDletStateChangeException {
		
		if (gameCanvas != null) {
			display.setCurrent(gameCanvas);
			gameCanvas.startThread();
		}
		
	}

	protected void pauseApp() {
		
		if (gameCanvas != null)
			gameCanvas.stopThread();
	}

	protected void destroyApp(boolean unconditional) {
		
		if (gameCanvas != null)
			gameCanvas.stopThread();
	}

	void resetGame() {
		
		if (gameCanvas != null)
			gameCanvas.resetGame();
	}

	void quit() { 
		
		// destroyApp(false) stops the game thread first, since notifyDestroyed does not call
		// destroyApp itself.
		destroyApp(false);
		notifyDestroyed();
	}
	
	public void showMainMenu() {
		
		if (mainMenu != null)
			display.setCurrent(mainMenu);
	}
	
	public void showSettings() {
		
	    if (settingsForm != null)
	    	display.setCurrent(settingsForm);
	}
	
	public void showHighScores() {
	  		
		// The high scores form is rebuilt each time it is shown
		highScoresForm = null;
		highScoresForm = new HighScoresForm(this, gameCanvas);
	    if (highScoresForm != null)
	    	display.setCurrent(highScoresForm);
	}
	
	public void showInstructions() {
		if (instructionsForm != null)
			display.setCurrent(instructionsForm);
	}
	
	public void showAbout() {
			
		if (aboutForm != null)
			display.setCurrent(aboutForm);
	}

	public void showPauseMenu() {
			
		if (pauseMenu != null)
			display.setCurrent(pauseMenu);
	}

	public void showGame() {
		
		if (gameCanvas != null)
			display.setCurrent(gameCanvas);
	}
	
	
	

}
