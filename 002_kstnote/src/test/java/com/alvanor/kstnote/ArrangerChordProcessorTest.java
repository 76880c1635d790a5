/*
 * Tests the arranger chord logic on hand-built event lists at 480 PPQ, where one measure is 1920
 * ticks. detectChordsPerMeasure names the chord of one channel's note-ons in each measure.
 * transformChannelByMeasures moves that channel's notes from one chord per measure to another,
 * with each track type placing the new note at its own pitch. Other channels, controllers and meta
 * events come through as they were.
 */
package com.alvanor.kstnote;

import static com.alvanor.kstnote.KstNoteProcessorTest.OFF;
import static com.alvanor.kstnote.KstNoteProcessorTest.ON;
import static com.alvanor.kstnote.KstNoteProcessorTest.marker;
import static com.alvanor.kstnote.KstNoteProcessorTest.note;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.ShortMessage;

import org.junit.jupiter.api.Test;

class ArrangerChordProcessorTest {

    @Test
    void detectChordsPerMeasureNamesEachMeasureOfOneChannel() throws Exception {
        // Measure 0 spreads C, E and G over three beats. Measure 1 holds only channel 1 notes,
        // which are not counted for channel 0. Measure 2 strikes A, C and E at once.
        List<MidiEvent> events = List.of(
                note(ON, 0, 60, 0), note(ON, 0, 64, 480), note(ON, 0, 67, 960),
                note(ON, 1, 62, 1920), note(ON, 1, 66, 1920),
                note(ON, 0, 57, 3840), note(ON, 0, 60, 3840), note(ON, 0, 64, 3840));

        List<String> chords = new ArrayList<>();
        for (ArrangerChordProcessor.DetectedMeasureChord c : ArrangerChordProcessor.detectChordsPerMeasure(events, 0, 480))
            chords.add(c.toString());

        assertEquals(List.of("Measure 0 -> C", "Measure 1 -> N.C.", "Measure 2 -> Am"), chords);
    }

    @Test
    void transformChannelByMeasuresMovesTheChannelsNotesFromCToAm() throws Exception {
        MidiEvent markerEvent = marker("v1cv1", 0);
        // Key 91 is G, the fifth of C, and each track type turns it into E, the fifth of Am: 52
        // for bass, 76 for chord and 88 for phrase. The controller's value 91 and the channel 1
        // note 91 must not move.
        List<MidiEvent> events = List.of(note(ON, 0, 91, 0), new MidiEvent(new ShortMessage(ShortMessage.CONTROL_CHANGE, 0, 7, 91), 0),
                note(ON, 1, 91, 0), markerEvent, note(OFF, 0, 91, 240));
        Map<ArrangerChordProcessor.TrackType, Integer> expected = Map.of(
                ArrangerChordProcessor.TrackType.BASS, 52,
                ArrangerChordProcessor.TrackType.CHORD, 76,
                ArrangerChordProcessor.TrackType.PHRASE, 88);

        for (Map.Entry<ArrangerChordProcessor.TrackType, Integer> e : expected.entrySet()) {
            List<MidiEvent> out = ArrangerChordProcessor.transformChannelByMeasures(
                    events, 0, List.of("C"), List.of("Am"), e.getKey(), 480);
            int key = e.getValue();
            assertEquals(List.of(ON + " " + key, ShortMessage.CONTROL_CHANGE + " 7", ON + " 91", OFF + " " + key),
                    List.of(keyOf(out.get(0)), keyOf(out.get(1)), keyOf(out.get(2)), keyOf(out.get(4))), e.getKey().name());
            // The marker keeps its place in the list and is the same message object.
            assertSame(markerEvent.getMessage(), out.get(3).getMessage());
        }

        // Each measure needs one source chord and one target chord; two source chords against one
        // target is refused.
        assertThrows(IllegalArgumentException.class, () -> ArrangerChordProcessor.transformChannelByMeasures(
                events, 0, List.of("C", "F"), List.of("Am"), ArrangerChordProcessor.TrackType.CHORD, 480));
    }

    @Test
    void aNoteHeldToTheBarlineIsReleasedOnTheKeyItStruck() throws Exception {
        // The note-off sits on the barline at 1920, which belongs to measure 1, where C maps to F
        // rather than Am.
        List<MidiEvent> events = List.of(note(ON, 0, 60, 0), note(OFF, 0, 60, 1920));

        List<MidiEvent> out = ArrangerChordProcessor.transformChannelByMeasures(
                events, 0, List.of("C", "C"), List.of("Am", "F"), ArrangerChordProcessor.TrackType.CHORD, 480);

        // The release uses 57, the key the note-on was moved to, so no note is left sounding.
        assertEquals(List.of(ON + " 57", OFF + " 57"), List.of(keyOf(out.get(0)), keyOf(out.get(1))));
    }

    private static String keyOf(MidiEvent ev) {
        ShortMessage sm = (ShortMessage) ev.getMessage();
        return sm.getCommand() + " " + sm.getData1();
    }
}
