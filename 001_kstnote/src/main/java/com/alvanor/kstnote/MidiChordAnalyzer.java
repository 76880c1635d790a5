/*
 * Reads the chord type from a list of MIDI events, and rebuilds one chord in a fixed shape.
 * detectChordType names the largest group of notes struck at once as major, minor or seventh.
 * toMinor, toMajor and toSeven each find the fullest struck chord and replace it with new note-on
 * events built on its first note. Both paths count only note-on messages with velocity above zero,
 * grouped by tick.
 */
package com.alvanor.kstnote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

public class MidiChordAnalyzer {

    /**
     * Returns "MAJ", "MIN", "SEV" or "unknown". Pitches fold to pitch classes, so octave doublings
     * collapse, and the lowest pitch class, not the bass note, becomes the root. Example: D3, F3,
     * A3 give classes 2, 5, 9, so intervals [3, 7] and "MIN".
     */
    public static String detectChordType(List<MidiEvent> events) {
        Map<Long, List<Integer>> tickToNotes = new HashMap<>();

        for (MidiEvent ev : events) {
            MidiMessage msg = ev.getMessage();
            if (msg instanceof ShortMessage sm && sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                long tick = ev.getTick();
                tickToNotes.computeIfAbsent(tick, k -> new ArrayList<>()).add(sm.getData1() % 12);
            }
        }

        List<Integer> bestChord = new ArrayList<>();
        for (List<Integer> notes : tickToNotes.values()) {
            Set<Integer> unique = new TreeSet<>(notes); // sort and deduplicate
            // The strict comparison keeps the first of equally large groups, and HashMap iteration
            // order decides which group that is.
            if (unique.size() > bestChord.size()) {
                bestChord = new ArrayList<>(unique);
            }
        }

        // Empty input, a single note, or unisons and octaves leave fewer than two classes, which
        // cannot form a chord.
        if (bestChord.size() < 2) return "unknown";

        int root = bestChord.get(0);
        List<Integer> intervals = new ArrayList<>();
        for (int i = 1; i < bestChord.size(); i++) {
            intervals.add((bestChord.get(i) - root + 12) % 12);
        }

        // A match needs the exact set. A major triad with an added ninth gives [2, 4, 7] and falls
        // through to "unknown".
        if (intervals.equals(List.of(4, 7))) return "MAJ";
        if (intervals.equals(List.of(3, 7))) return "MIN";
        if (intervals.equals(List.of(4, 7, 10))) return "SEV";
        return "unknown";
    }

    public static List<MidiEvent> toMinor(List<MidiEvent> events) throws Exception {
        return transposeSimultaneousChord(events, Arrays.asList(0, 3, 7)); // root, m3, P5
    }

    public static List<MidiEvent> toMajor(List<MidiEvent> events) throws Exception {
        return transposeSimultaneousChord(events, Arrays.asList(0, 4, 7));
    }

    public static List<MidiEvent> toSeven(List<MidiEvent> events) throws Exception {
        return transposeSimultaneousChord(events, Arrays.asList(0, 4, 7, 10));
    }

    /**
     * Picks the tick with the most note-ons, and the TreeMap makes the earliest tick win ties. It
     * then emits one NOTE_ON per target interval at that tick, reusing the first note's channel
     * and velocity. Example: a first note of 60 with toMinor gives 60, 63, 67. Only note-ons are
     * produced, and no other input event is carried over.
     */
    private static List<MidiEvent> transposeSimultaneousChord(List<MidiEvent> events, List<Integer> targetIntervals) throws Exception {
        Map<Long, List<ShortMessage>> tickToNotes = new TreeMap<>();

        for (MidiEvent ev : events) {
            MidiMessage msg = ev.getMessage();
            if (msg instanceof ShortMessage sm && sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                tickToNotes.computeIfAbsent(ev.getTick(), k -> new ArrayList<>()).add(sm);
            }
        }

        long bestTick = 0;
        List<ShortMessage> bestChord = new ArrayList<>();
        for (Map.Entry<Long, List<ShortMessage>> entry : tickToNotes.entrySet()) {
            if (entry.getValue().size() > bestChord.size()) {
                bestTick = entry.getKey();
                bestChord = entry.getValue();
            }
        }

        // Input with no sounding note-on yields an empty list.
        if (bestChord.size() < 1) return new ArrayList<>();

        // The root is the first note-on in event order at that tick, which need not be the lowest
        // pitch.
        int rootNote = bestChord.get(0).getData1();
        int channel = bestChord.get(0).getChannel();
        int velocity = bestChord.get(0).getData2();

        List<MidiEvent> result = new ArrayList<>();

        for (int interval : targetIntervals) {
            int note = rootNote + interval;
            ShortMessage msg = new ShortMessage();
            // A sum above 127 makes setMessage throw, and the exception propagates to the caller.
            msg.setMessage(ShortMessage.NOTE_ON, channel, note, velocity);
            result.add(new MidiEvent(msg, bestTick));
        }

        return result;
    }
}
