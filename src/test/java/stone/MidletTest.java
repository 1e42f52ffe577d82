package stone;

import org.junit.After;
import org.junit.Before;

/** A fresh start of the MIDlet for each test, ended after it. */
public abstract class MidletTest {

	protected Phone phone;
	protected RollerCanvas game;

	@Before
	public void start() {
		phone = Phone.start();
		game = phone.game;
	}

	@After
	public void stop() {
		phone.stop();
	}
}
