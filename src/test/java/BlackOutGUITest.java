/*
 * Tests run BlackOutGUI.main on a daemon thread while a SecurityManager records any System.exit
 * status and throws instead of ending the JVM, and standard output and error go into buffers that
 * the tests inspect. start() waits for the board to show, then reads the game object behind it by
 * reflection, so tests can read its board state and call its move methods. mouse() turns 1-based
 * tiles into pixel events sent on the event thread. tearDown restores the streams, kills the
 * submission and disposes every frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BlackOutGUITest
{
	static final String STUB = "java stubs/B.java";

	/** Records the status that System.exit is called with and keeps it from ending the test JVM. */
	static class ExitTrap extends SecurityManager
	{
		/**
		 * Null means System.exit was never called; volatile because the exit happens on the game
		 * or event thread and the test thread reads it.
		 */
		volatile Integer status;
		/**
		 * Allowing every other permission lets setUp and tearDown swap streams and remove this
		 * manager.
		 */
		@Override public void checkPermission(Permission p) {}
		@Override public void checkExit(int s) { status = s; throw new SecurityException("exit "+s); }
	}

	ExitTrap trap = new ExitTrap();
	PrintStream out0 = System.out, err0 = System.err;
	ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
	Thread game;
	BlackOutGUI gui;
	BlackOutGUI.Vis vis;
	int tw, th;

	@Before
	public void setUp()
	{
		System.setSecurityManager(trap);
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
	}

	@After
	public void tearDown()
	{
		System.setSecurityManager(null);
		System.setOut(out0);
		System.setErr(err0);
		// Stops a submission that is still running so it does not outlive the test.
		if (BlackOutGUI.proc!=null) BlackOutGUI.proc.destroy();
		for (Frame f : Frame.getFrames()) f.dispose();
	}

	/** Starts main() with the command on its own thread and waits for the board to be shown. */
	void start(String cmd) throws Exception
	{
		game = new Thread(() -> BlackOutGUI.main(new String[] {cmd}));
		game.setDaemon(true);
		game.start();
		// A width of 0 means the panel is not laid out yet, which would make the tile sizes below
		// 0.
		while (vis==null||vis.getWidth()==0) {
			Thread.sleep(20);
			for (Frame f : Frame.getFrames())
				if (f.isShowing()) vis = (BlackOutGUI.Vis) ((JFrame) f).getContentPane().getComponent(0);
		}
		// Reads the enclosing BlackOutGUI instance that the inner Vis panel holds.
		Field outer = BlackOutGUI.Vis.class.getDeclaredField("this$0");
		outer.setAccessible(true);
		gui = (BlackOutGUI) outer.get(vis);
		// Integer division, for example a 605-pixel panel with W=6 gives tw=100 and 5 spare
		// pixels.
		tw = vis.getWidth()/gui.W;
		th = vis.getHeight()/gui.H;
	}

	void waitForUserMove() throws InterruptedException
	{
		while (!gui.inUserMove) Thread.sleep(20);
	}

	/** Dispatches the event on the event thread; a trapped System.exit ends the dispatch. */
	static void send(Component c, AWTEvent e) throws Exception
	{
		// A SecurityException is what the trap throws on exit, so it just ends the dispatch.
		try { EventQueue.invokeAndWait(() -> c.dispatchEvent(e)); }
		catch (InvocationTargetException x) { if (!(x.getCause() instanceof SecurityException)) throw x; }
	}

	/** A mouse event at the middle of tile (r,c), 1-based. */
	void mouse(int id, int r, int c) throws Exception
	{
		// With tw=100 and th=80, tile (2,3) maps to x=250 and y=120, the tile's centre.
		send(vis, new MouseEvent(vis, id, 0, 0, c*tw-tw/2, r*th-th/2, 1, false));
	}

	@Test
	public void usageWithoutOneArgument()
	{
		BlackOutGUI.main(new String[0]);
		assertTrue(out.toString().startsWith("Usage: java -jar BlackOutGUI.jar <solution>"));
	}

	@Test(timeout=60000)
	public void wholeGameAgainstTheStandIn() throws Exception
	{
		start(STUB);
		while (game.isAlive()) {
			if (!gui.inUserMove) { Thread.sleep(20); continue; }
			// the first white tile, then the rest of its row, picked from the row's end
			int r = 0, c = 0;
			// Scanning backwards leaves r and c at the first white tile in row-major order.
			for (int i=gui.H;i>=1;i--) for (int j=gui.W;j>=1;j--)
				if (!gui.black[i-1][j-1]) { r = i; c = j; }
			// The row's last tile is the first corner, and moving over (r,c) should show the
			// preview.
			mouse(MouseEvent.MOUSE_CLICKED, r, gui.W);
			mouse(MouseEvent.MOUSE_MOVED, r, c);
			assertTrue("red preview", gui.curmove[r-1][c-1]);
			assertFalse("the preview does not blacken", gui.black[r-1][c-1]);
			mouse(MouseEvent.MOUSE_CLICKED, r, c);
			assertFalse("the preview is cleared", gui.curmove[r-1][c-1]);
		}
		String o = out.toString();
		assertTrue(o, o.contains("Received move 1 1 1 1\n")&&o.contains("Received move 1 2 1 6\n"));
		assertTrue(o, o.contains("Received move 5 1 5 1\n")&&o.endsWith("Player won, waiting for submission to finish...\nSubmission finished succesfully.\n"));
		// A won game must finish without calling System.exit.
		assertNull(trap.status);
		// the stand-in's error output is copied to this program's
		while (!err.toString().contains("B blackens 5 1")) Thread.sleep(20);
	}

	@Test(timeout=60000)
	public void invalidMoveFromTheSubmissionEndsWithOne() throws Exception
	{
		// The echoed "1" is not a four-number move.
		start("head -n 1"); // reads the "1" and sends it back
		game.join();
		assertTrue(out.toString().contains("Invalid move received: 1\n"));
		assertEquals(Integer.valueOf(1), trap.status);
	}

	@Test(timeout=60000)
	public void invalidUserMoveEndsWithOneAndSparePixelsAreIgnored() throws Exception
	{
		start(STUB);
		waitForUserMove();
		// x=W*tw lies past the last whole column, so this click must not count as a corner.
		send(vis, new MouseEvent(vis, MouseEvent.MOUSE_CLICKED, 0, 0, gui.W*tw, th/2, 1, false));
		mouse(MouseEvent.MOUSE_CLICKED, 2, 2);
		// With the ignored click above, the two corners form a diagonal move.
		mouse(MouseEvent.MOUSE_CLICKED, 3, 3);
		assertTrue(out.toString().contains("Invalid move done: 2 2 3 3\n"));
		assertEquals(Integer.valueOf(1), trap.status);
	}

	@Test(timeout=60000)
	public void closingTheWindowKillsTheSubmission() throws Exception
	{
		start(STUB);
		waitForUserMove();
		Process p = BlackOutGUI.proc;
		send(gui.frame, new WindowEvent(gui.frame, WindowEvent.WINDOW_CLOSING));
		// Closing the window exits with 0.
		assertEquals(Integer.valueOf(0), trap.status);
		assertTrue(p.waitFor(10, TimeUnit.SECONDS));
	}

	@Test(timeout=60000)
	public void nonNumericSubmissionMoveEndsWithOneAndDoMoveRules() throws Exception
	{
		// Each "x x x x" line it prints is non-numeric.
		start("yes x x x x"); // never exits by itself
		game.join();
		assertEquals(Integer.valueOf(1), trap.status);
		assertTrue("the submission is killed", BlackOutGUI.proc.waitFor(10, TimeUnit.SECONDS));
		BlackOutGUI g = gui;
		assertFalse("diagonal", g.DoMove(1,1,2,2));
		assertFalse("off the board", g.DoMove(0,1,0,1)||g.DoMove(5,6,6,6)||g.DoMove(1,5,1,7)||g.DoMove(1,3,1,2));
		// The string form takes the same four numbers.
		assertTrue(g.DoMove("1 1 1 3"));
		// Every tile of this move is already black.
		assertFalse("all black", g.DoMove(1,2,1,3));
		assertTrue(g.DoMove(1,3,2,3));
		// 1 1 1 3 blackens 3 tiles and 1 3 2 3 adds only (2,3), so 4.
		assertEquals("each tile counted once", 4, g.numBlack);
		// With the last argument false, the move only marks curmove and leaves black and numBlack
		// unchanged.
		assertTrue("the preview may cover black tiles", g.DoMove(1,1,1,6,false));
		assertTrue(g.curmove[0][5]);
		assertFalse(g.black[0][5]);
		assertEquals(4, g.numBlack);
	}
}
