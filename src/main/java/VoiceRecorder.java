import ddf.minim.AudioInput;
import ddf.minim.AudioPlayer;
import ddf.minim.AudioRecorder;
import ddf.minim.Minim;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import processing.core.PApplet;
import processing.core.PImage;

/**
 * VoiceRecorder
 * 
 * A program to facilitate the saving of spoken audio files into ".wav" format,
 * one file per word from a word list.
 */

public class VoiceRecorder extends PApplet {

	Minim minim;
	AudioInput in;
	AudioRecorder recorder;
	AudioPlayer recording;

	String[] words;
	int wordIndex;

	String currentWord;
	String newWord;

	PImage shelby;

	boolean space;
	boolean isRecording;

	public void setup() {
		size(512, 200, JAVA2D);
		textMode(SCREEN);
		textFont(createFont("Serif", 24));
		textAlign(CENTER, CENTER);

		fill(0);
		stroke(0, 0, 255);

		// image drawn in the top-left corner
		shelby = loadImage("data/shelby.png");

		// This makes sure that if the program is not properly quit,
		// we can delete the offending recording.
		prepareExitHandler();

		minim = new Minim(this);

		// Use a stereo reader. Set Line-in device appropriately
		in = minim.getLineIn(Minim.STEREO, 2048);

		words = loadStrings("words.txt");

		// The first line holds the list index to resume from.
		wordIndex = parseInt(loadStrings("data/word.txt")[0]);

		// find the current word in the list and prepare the recorder
		getWord();
	}

	/**
	 * Chooses the word to record: the word typed in by the user if there is
	 * one, otherwise the first word of the current line of the word list.
	 * 
	 * Any existing recording of that word is silently deleted and a new
	 * recorder is prepared. When working through the list, the word index is
	 * saved so the session can be resumed.
	 */

	public void getWord() {
		boolean hasNewWord = newWord != null;

		// extract meaty word from line
		if (hasNewWord) {
			// if user typed in a new word, we jump to that instead.
			currentWord = newWord;

		} else {

			currentWord = split(words[wordIndex], ' ')[0];
		}

			// handle existing recordings. delete.

			File file = new File(sketchPath("recordings/" + currentWord + ".wav"));

			if (file.exists()) {
				file.delete();
			}

			// prepare the recorder
			recorder = minim.createRecorder(in, "recordings/" + file.getName(), false);

			// Typed words leave the saved index alone, so resuming returns to the list position.
			if (!hasNewWord) {

				// save the word index away.
				saveStrings("data/word.txt", new String[] { str(wordIndex) });
			}
	}

	public void draw() {
		if (space) {
			background(0, 255, 0);
		} else if (isRecording) {
			background(255, 0, 0);
		} else {
			background(255);
		}

		image(shelby, 0, 0);

		// draw the waveforms
		// the values returned by left.get() and right.get() will be between -1
		// and 1,
		// so we need to scale them up to see the waveform
		for (int i = 0; i < in.bufferSize() - 1; i++) {
			line(i, 50 + in.left.get(i) * 50, i + 1, 50 + in.left.get(i + 1) * 50);
			line(i, 150 + in.right.get(i) * 50, i + 1, 150 + in.right.get(i + 1) * 50);
		}

		text(currentWord, width / 2, height / 2);

		// show the number of remaining phrases to be recorded
		if (newWord != null) {
			text("\u221E", width / 2, height - 25);
		} else {
			text(nfc(words.length - wordIndex), width / 2, height - 25);
		}

		if (recorder.isRecording()) {
			fill(255, 0, 0);
			text("R", 15, 18);
			fill(0);
		}
	}

	public void keyPressed() {
		// The space flag stays set until the key is released, so key repeat cannot skip several
		// words.
		if (key == ' ' && space == false && wordIndex < words.length) {
			space = true;
			wordIndex++;
			
			newWord = null;
			
			// Past the last line there is no word to read, so the last word stays shown and the
			// mouse no longer records.
			if (wordIndex == words.length) {
				return;
			}
			
			getWord();
		}

		if (key == 'n') {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					// Cancelling the dialog gives null, which keeps working through the list.
					newWord = JOptionPane.showInputDialog(frame, "Which word would you like to record?", "");
					if (newWord != null) {
						getWord();
					}
				}
			});
		}
	}

	public void keyReleased() {
		if (key == ' ') {
			space = false;

		}
	}

	public void mousePressed() {
		// start the sample recording
		if (newWord == null && wordIndex == words.length) {
			return;
		}
		// Called again so any earlier take of this word is deleted and a fresh recorder is made,
		// since the previous one was already saved.
		getWord();
		
		// Stops the looping playback of the last take before a new one starts.
		if (recording != null) {
			recording.close();
		}
		
		recorder.beginRecord();
		isRecording = true;
	}

	public void mouseReleased() {
		// end recording and save the file
		if (recorder.isRecording()) {
			recorder.endRecord();
			
			isRecording = false;
			recorder.save().close();
			recording = minim.loadFile("recordings/" + currentWord + ".wav");
			// Minim reports length in milliseconds, so a take of 100 ms or less is treated as an
			// accidental click and its file deleted.
			if(recording.length() > 100) {
				recording.loop();
			} else {
				File file = new File( sketchPath( "recordings/" + currentWord + ".wav" ) );

				if ( file.exists() ) {
					file.delete();
				}
			}
		}
	}

	private void prepareExitHandler() {
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {

			public void run() {
				File file = new File(sketchPath("recordings/" + currentWord + ".wav"));
				// Only a take still in progress or a zero-length file is removed on exit, so
				// finished recordings survive an unclean quit.
				if (file.exists() && (isRecording || file.length() == 0)) {
					file.delete();
				}
			}
		}));
	}

	static public void main(String[] passedArgs) {
		PApplet.main(new String[] { "--bgcolor=#FFFFFF", "VoiceRecorder" });
	}
}
