/*
 * Builds a MIDI sequence at 480 ticks per quarter note from fixed names. The first track gets a
 * marker for each of the twelve section and variation names, spaced one bar apart. The second
 * track gets three short notes under each marker. A closing End marker follows the last bar.
 */
package com.alvanor.kstnote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class KorgStyParser {

    /**
     * Sections are the outer loop, so the markers come in the order i1cv1, i1cv2, i1cv3, v1cv1 and
     * so on.
     */
    private final static String[] sections = new String[]{"i1","v1","f1","e1"};
    private final static String[] cv_types = new String[]{"cv1","cv2","cv3"};
    public static Sequence extractSequence(File styFile) throws Exception {
        readAllBytes(styFile);

        // At 480 ticks per quarter, the 1920-tick step is four quarter notes.
        Sequence seq = new Sequence(Sequence.PPQ, 480);
        Track markerTrack = seq.createTrack();  // secțiunile
        Track musicTrack = seq.createTrack();   // notele

        long tick = 0;

        for (String section : sections) {
            for (String cv : cv_types) {
                String markerName = section + cv;  // Ex: "i1cv1"

                // scrie un meta-eveniment de tip 0x06 (marker) pe markerTrack
                addMarker(markerTrack, markerName, tick);

                // Pune note aici
                for (int note = 60; note < 63; note++) {
                    // Notes 60, 61 and 62 all start at the marker tick with velocity 100 and end
                    // 240 ticks later, which is an eighth note.
                    ShortMessage on = new ShortMessage();
                    on.setMessage(ShortMessage.NOTE_ON, 0, note, 100);
                    musicTrack.add(new MidiEvent(on, tick));

                    ShortMessage off = new ShortMessage();
                    off.setMessage(ShortMessage.NOTE_OFF, 0, note, 0);
                    musicTrack.add(new MidiEvent(off, tick + 240));
                }

                // Avans 1 măsură (480*4)
                tick += 1920;
            }

        }
         // After the twelve bars, tick is 12 * 1920 = 23040, so End lands at 23280.
         addMarker(markerTrack, "End", tick + 240);

        return seq;
    }

    /**
     * The length passed is the label's character count, which equals its byte count for ASCII
     * labels such as these.
     */
    private static void addMarker(Track track, String label, long tick) throws Exception {
        MetaMessage marker = new MetaMessage();
        marker.setMessage(0x06, label.getBytes(), label.length());
        track.add(new MidiEvent(marker, tick));
    }

    /**
     * Reads the whole file into memory in 4096-byte chunks until read returns -1. Both streams are
     * closed on exit.
     */
    private static byte[] readAllBytes(File file) throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             FileInputStream fis = new FileInputStream(file)) {
            byte[] buf = new byte[4096];
            int r;
            while ((r = fis.read(buf)) != -1) {
                bos.write(buf, 0, r);
            }
            return bos.toByteArray();
        }
    }
}
