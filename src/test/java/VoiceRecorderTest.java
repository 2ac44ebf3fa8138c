/*
 * Tests drive the VoiceRecorder sketch through its own event queue and then check pixels, the
 * current word, the saved index in data/word.txt and the WAV files under recordings. Each test
 * gets a fresh temporary sketch folder. start() launches the sketch in that folder and waits until
 * the line-in hears a tone. post() blocks until two frames have passed after each event, so every
 * assertion sees a finished draw. The last test instead runs the program as its own process and
 * presses the mouse on the screen with a Robot.
 */
import static org.junit.Assert.*;
import static processing.event.KeyEvent.*;

import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioSystem;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

// The sketch runs in a folder of its own, with a word list of three lines,
// and gets its events as its window would post them.

public class VoiceRecorderTest {

	/**
	 * Fresh per test, so the saved index and recordings never carry over between tests.
	 */
	File dir;
	/**
	 * Stays null until start() runs, which quit() checks for.
	 */
	VoiceRecorder app;

	@Before
	public void sketchFolder() throws Exception {
		dir = Files.createTempDirectory("sketch").toFile();
		new File(dir, "recordings").mkdir();
		// The sketch is expected to show only the first word of a line ("apple"), and three lines
		// make wordsLeft() start at 3.
		PApplet.saveStrings(new File(dir, "data/words.txt"), new String[] { "apple fruit", "banana", "cherry" });
		// The saved word index, starting at the first word.
		PApplet.saveStrings(new File(dir, "data/word.txt"), new String[] { "0" });
		// Copied from the working directory, so the first test can compare one of its pixels with
		// the sketch's.
		Files.copy(new File("data/shelby.png").toPath(), new File(dir, "data/shelby.png").toPath());
	}

	void start() throws Exception {
		app = new VoiceRecorder();
		PApplet.runSketch(new String[] { "--sketch-path=" + dir, "VoiceRecorder" }, app);
		// Waiting two frames with no event makes sure setup has run before the audio objects are
		// touched.
		post(null);
		// a tone into the line-in, once it delivers
		app.minim.getLineOut().playNote(0, 3, 440);
		// The test timeout is the only bound on this wait.
		while (app.in.mix.level() == 0) {
			Thread.sleep(10);
		}
	}

	@After
	public void quit() {
		// quit() is also called in the middle of resumesAtSavedWord; @After then disposes the
		// second sketch that start() put in app.
		if (app != null) {
			app.dispose();
			app.frame.dispose();
		}
	}

	// posts the event and waits for the sketch to draw after it
	void post(Event e) throws Exception {
		if (e != null) {
			app.postEvent(e);
		}
		// A frame may already be under way when the event arrives, so two are awaited: from
		// frameCount 10 this returns at 12.
		for (int frame = app.frameCount + 2; app.frameCount < frame;) {
			Thread.sleep(10);
		}
	}

	void key(int action, char key) throws Exception {
		post(new KeyEvent(null, 0, action, 0, key, 0));
	}

	void mouse(int action, int hold) throws Exception {
		// Sleeping after the press sets how long a recording runs before the release.
		post(new MouseEvent(null, 0, action, 0, 100, 100, PApplet.LEFT, 1));
		Thread.sleep(hold);
	}

	int wordsLeft() {
		// With three words and index 0 this gives 3; at the end it gives 0.
		return app.words.length - app.wordIndex;
	}

	String saved() {
		return PApplet.loadStrings(new File(dir, "data/word.txt"))[0];
	}

	File recording(String word) {
		return new File(dir, "recordings/" + word + ".wav");
	}

	@Test(timeout = 20000)
	public void startShowsWordPictureAndWaveforms() throws Exception {
		start();
		// a whole frame to look at, not one being drawn
		app.noLoop();
		Thread.sleep(100);
		assertEquals(512, app.width);
		assertEquals(200, app.height);
		assertEquals(app.shelby.get(5, 5), app.get(5, 5));
		assertEquals("apple", app.currentWord);
		assertEquals(3, wordsLeft());
		assertTrue(app.in.left.level() > 0 && app.in.right.level() > 0);
	}

	@Test(timeout = 20000)
	public void spaceGoesToNextWordAndSavesIt() throws Exception {
		start();
		key(PRESS, ' ');
		assertEquals(app.color(0, 255, 0), app.get(500, 190));
		assertEquals("banana", app.currentWord);
		assertEquals(2, wordsLeft());
		assertEquals("1", saved());
		// Two more presses move the index to 3, past the last word, while the saved value stays at
		// 2.
		for (int i = 0; i < 2; i++) {
			key(RELEASE, ' ');
			key(PRESS, ' ');
		}
		assertEquals(0, wordsLeft());
		assertEquals("2", saved());
		key(RELEASE, ' ');
		key(PRESS, ' ');
		// Space and a click past the end must leave the count at 0 and not fail.
		mouse(PRESS, 0);
		assertEquals(0, wordsLeft());
	}

	@Test(timeout = 20000)
	public void resumesAtSavedWord() throws Exception {
		start();
		key(PRESS, ' ');
		quit();
		start();
		assertEquals("banana", app.currentWord);
	}

	@Test(timeout = 20000)
	public void holdKeepsAndLoopsRecordingClickDeletesIt() throws Exception {
		start();
		mouse(PRESS, 500);
		assertEquals(app.color(255, 0, 0), app.get(500, 190));
		mouse(RELEASE, 0);
		// Frame count over 44100 gives seconds, so a 500 ms hold of 22050 frames yields 0.5.
		float seconds = AudioSystem.getAudioInputStream(recording("apple")).getFrameLength() / 44100f;
		assertEquals(0.5, seconds, 0.15);
		assertTrue(app.recording.isLooping());
		// A press and release with no hold deletes the looping recording.
		mouse(PRESS, 0);
		mouse(RELEASE, 0);
		assertFalse(recording("apple").exists());
	}

	@Test(timeout = 20000)
	public void typedWordIsRecordedUnderItsName() throws Exception {
		start();
		key(PRESS, 'n');
		Window[] dialogs;
		// The sketch opens its input dialog with the frame as owner, so the test waits until that
		// window shows.
		while ((dialogs = app.frame.getOwnedWindows()).length == 0 || !dialogs[0].isShowing()) {
			Thread.sleep(10);
		}
		JOptionPane pane = (JOptionPane) ((JDialog) dialogs[0]).getContentPane().getComponent(0);
		// The answer is set again every 100 ms until the sketch takes the typed word.
		while (!"zebra".equals(app.currentWord)) {
			SwingUtilities.invokeLater(() -> {
				pane.setInputValue("zebra");
				pane.setValue(JOptionPane.OK_OPTION);
			});
			Thread.sleep(100);
		}
		mouse(PRESS, 500);
		mouse(RELEASE, 0);
		assertTrue(recording("zebra").exists());
		// A typed word leaves the saved index unchanged, so space still goes on to banana.
		assertEquals("0", saved());
		key(PRESS, ' ');
		assertEquals("banana", app.currentWord);
	}

	// the program runs on its own, and quits with the mouse held on its window, or let go if asked
	boolean keptAfterQuit(boolean release) throws Exception {
		// Same classpath, with the sketch folder as working directory, so it finds the words and
		// writes into recordings.
		Process program = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "VoiceRecorder")
				.directory(dir).start();
		Robot robot = new Robot();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		robot.mouseMove(screen.width / 2, screen.height / 2);
		// Clicks again every second until the file passes 100000 bytes.
		while (recording("apple").length() < 100000) {
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			Thread.sleep(1000);
		}
		if (release) {
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			Thread.sleep(1000);
		}
		program.destroy();
		// Waiting for exit lets the shutdown finish before the file is checked.
		program.waitFor();
		// Releases the button in case it is still held.
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		return recording("apple").exists();
	}

	@Test(timeout = 60000)
	public void quitDeletesOnlyUnfinishedRecording() throws Exception {
		// Held while quitting, the recording is discarded; released first, it is kept.
		assertFalse(keptAfterQuit(false));
		assertTrue(keptAfterQuit(true));
	}
}
