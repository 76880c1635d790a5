/*
 * Checks that detectChordType names the chord formed by note-ons struck at the same tick. Major,
 * minor and dominant seventh sets get MAJ, MIN and SEV, while an octave or a diminished triad gets
 * unknown.
 */
package com.alvanor.kstnote;

import static com.alvanor.kstnote.KstNoteProcessorTest.ON;
import static com.alvanor.kstnote.KstNoteProcessorTest.note;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;

import org.junit.jupiter.api.Test;

class MidiChordAnalyzerTest {

    @Test
    void detectChordTypeNamesTheLargestSetStruckAtOnce() throws Exception {
        assertEquals("MAJ", MidiChordAnalyzer.detectChordType(chord(60, 64, 67)));
        assertEquals("MIN", MidiChordAnalyzer.detectChordType(chord(62, 65, 69)));
        assertEquals("SEV", MidiChordAnalyzer.detectChordType(chord(60, 64, 67, 70)));
        assertEquals("unknown", MidiChordAnalyzer.detectChordType(chord(60, 72)));
        assertEquals("unknown", MidiChordAnalyzer.detectChordType(chord(60, 63, 66)));

        // A note-on at velocity 0 is not counted as sounding, so adding 70 leaves the triad as MAJ
        // rather than SEV.
        List<MidiEvent> withSilentSeventh = chord(60, 64, 67);
        withSilentSeventh.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 70, 0), 0));
        assertEquals("MAJ", MidiChordAnalyzer.detectChordType(withSilentSeventh));
    }

    /**
     * Every key is struck on channel 0 at tick 0 with velocity 100.
     */
    private static List<MidiEvent> chord(int... keys) throws Exception {
        List<MidiEvent> events = new ArrayList<>();
        for (int key : keys) events.add(note(ON, 0, key, 0));
        return events;
    }
}
