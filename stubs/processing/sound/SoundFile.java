//Stand-in for the Processing Sound library's SoundFile and for the audio device: no registry serves the library here.
//It loads the file for real and plays it where the machine has an audio line; where none can be opened
//the file plays to no device, and isPlaying() holds for the file's own length all the same.
package processing.sound;

import java.io.BufferedInputStream;
import java.io.IOException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import processing.core.PApplet;

public class SoundFile {

    PApplet parent; //Sketch whose clock and file lookup we use
    AudioFormat format; //Format of the decoded samples
    byte[] samples; //Decoded samples of the whole file
    int lengthMillis; //Length of the file, its frame count over its frame rate
    int startedAt = -1; //Millis at which play() was last called, -1 before the first
    Clip clip; //Line the file last played on, if the machine has one

    //Load and decode the file, found the way the sketch finds its own files (data/ first)
    public SoundFile(PApplet parent, String path) {
        this.parent = parent;
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(parent.createInput(path)))) {
            format = in.getFormat();
            samples = in.readAllBytes();
            lengthMillis = (int) (in.getFrameLength() * 1000 / format.getFrameRate());
        } catch (IOException | UnsupportedAudioFileException e) {
            throw new RuntimeException("Could not load " + path, e);
        }
    }

    //Play the file from its start, on the audio output when a line can be opened
    public void play() {
        startedAt = parent.millis();
        try {
            if (clip != null) {
                clip.close();
            }
            clip = AudioSystem.getClip();
            clip.open(format, samples, 0, samples.length);
            clip.start();
        } catch (LineUnavailableException | IllegalArgumentException e) {
            //No audio device: the file plays to no device
        }
    }

    //True from play() until the file's length has passed
    public boolean isPlaying() {
        return startedAt >= 0 && parent.millis() - startedAt < lengthMillis;
    }
}
