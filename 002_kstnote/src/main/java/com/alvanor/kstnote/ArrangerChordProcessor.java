/*
 * Finds a chord for each measure of one MIDI channel and rewrites that channel's notes so they fit
 * a new chord sequence. detectChordsPerMeasure collects the pitch classes of each measure's
 * note-ons and scores them against a fixed table of chord shapes. transformChannelByMeasures walks
 * the events in order, parses the source and target chord names of each note's measure with
 * parseChord, and sends every note-on or note-off through the bass, chord or phrase transform for
 * the chosen TrackType. Each transform maps chord tones by degree index and other notes by their
 * offset from the nearest chord tone, then picks an octave inside a range fixed for that role.
 */
package com.alvanor.kstnote;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

public class ArrangerChordProcessor {

    /**
     * Picks which transform rewrites the notes and the note range the result is placed in: 24 to
     * 54 for BASS, 36 to 84 for CHORD and 36 to 96 for PHRASE.
     */
    public enum TrackType {
        BASS,
        CHORD,
        PHRASE
    }

    /**
     * One detection result: a zero-based measure index and either a chord name built from pcToName
     * plus a template suffix, "N.C." for a measure with no note-ons, or "UNKNOWN".
     */
    public static class DetectedMeasureChord {
        private final int measureIndex;
        private final String chordName;

        public DetectedMeasureChord(int measureIndex, String chordName) {
            this.measureIndex = measureIndex;
            this.chordName = chordName;
        }

        public int getMeasureIndex() {
            return measureIndex;
        }

        public String getChordName() {
            return chordName;
        }

        @Override
        public String toString() {
            return "Measure " + measureIndex + " -> " + chordName;
        }
    }

    private static class Chord {
        final int rootPc;                 // 0-11
        final List<Integer> intervals;    // ex: 0,4,7
        /**
         * The text exactly as passed to parseChord, before trimming.
         */
        final String name;

        Chord(int rootPc, List<Integer> intervals, String name) {
            this.rootPc = rootPc;
            this.intervals = intervals;
            this.name = name;
        }
    }

    /**
     * A chord shape with no root; detectBestMatchingChord tries it on all twelve roots and appends
     * the suffix to the root's name. Every suffix here is also accepted by parseChord, so detected
     * names can be fed back as chord lists.
     */
    private static class ChordTemplate {
        final String suffix;
        final List<Integer> intervals;

        ChordTemplate(String suffix, List<Integer> intervals) {
            this.suffix = suffix;
            this.intervals = intervals;
        }
    }

    // =========================================================
    // API: detectare acorduri pe masuri
    // =========================================================

    public static List<DetectedMeasureChord> detectChordsPerMeasure(
            List<MidiEvent> events,
            int targetChannel,
            int ticksPerQuarter
    ) {
        // Measures are taken as four quarter notes; a ticksPerQuarter of 0 makes the division
        // below throw ArithmeticException.
        long measureLength = (long) ticksPerQuarter * 4L;

        Map<Integer, Set<Integer>> measureToPitchClasses = new TreeMap<>();

        for (MidiEvent event : events) {
            MidiMessage msg = event.getMessage();
            if (!(msg instanceof ShortMessage sm)) {
                continue;
            }

            // A NOTE_ON with velocity 0 acts as a note-off, so only note-ons with a positive
            // velocity add pitch classes.
            boolean isNoteOn =
                    sm.getCommand() == ShortMessage.NOTE_ON &&
                            sm.getData2() > 0;

            if (!isNoteOn || sm.getChannel() != targetChannel) {
                continue;
            }

            int note = sm.getData1();
            int pc = note % 12;
            // Example: with 480 ticks per quarter a measure is 1920 ticks, so a note-on at tick
            // 4000 lands in measure 2.
            int measureIndex = (int) (event.getTick() / measureLength);

            measureToPitchClasses
                    .computeIfAbsent(measureIndex, k -> new HashSet<>())
                    .add(pc);
        }

        List<DetectedMeasureChord> result = new ArrayList<>();

        if (measureToPitchClasses.isEmpty()) {
            return result;
        }

        // The result covers every measure from 0 to the last one holding a note, so indexes line
        // up with positions in the returned list.
        int maxMeasure = measureToPitchClasses.keySet().stream()
                .max(Integer::compareTo)
                .orElse(0);

        for (int m = 0; m <= maxMeasure; m++) {
            Set<Integer> pcs = measureToPitchClasses.getOrDefault(m, Collections.emptySet());
            // Measures inside that span with no notes become "N.C.", which
            // transformChannelByMeasures copies through unchanged.
            String chord = pcs.isEmpty() ? "N.C." : detectBestMatchingChord(pcs);
            result.add(new DetectedMeasureChord(m, chord != null ? chord : "UNKNOWN"));
        }

        return result;
    }

    // =========================================================
    // API: conversie note intre acorduri pe masuri
    // =========================================================

    public static List<MidiEvent> transformChannelByMeasures(
            List<MidiEvent> events,
            int targetChannel,
            List<String> sourceChordsPerMeasure,
            List<String> targetChordsPerMeasure,
            TrackType trackType,
            int ticksPerQuarter
    ) {
        // Both lists are indexed by measure, so position i must hold the source and target chord
        // of the same measure.
        if (sourceChordsPerMeasure == null || targetChordsPerMeasure == null) {
            throw new IllegalArgumentException("Listele de acorduri nu pot fi null.");
        }
        if (sourceChordsPerMeasure.size() != targetChordsPerMeasure.size()) {
            throw new IllegalArgumentException("Listele de acorduri sursă și țintă trebuie să aibă aceeași dimensiune.");
        }

        long measureLength = (long) ticksPerQuarter * 4L;
        // The output holds one event for each input event, in the same order and at the same tick;
        // only the pitch of mapped notes changes.
        List<MidiEvent> result = new ArrayList<>();
        // Key -> measure of its sounding note-on, so its note-off is mapped by the same chords.
        Map<Integer, Integer> noteOnMeasure = new HashMap<>();

        for (MidiEvent event : events) {
            MidiMessage msg = event.getMessage();

            if (!(msg instanceof ShortMessage sm)) {
                result.add(cloneEvent(event));
                continue;
            }

            int channel = sm.getChannel();
            int command = sm.getCommand();

            boolean isNoteOn = command == ShortMessage.NOTE_ON && sm.getData2() > 0;
            boolean isNoteOff = command == ShortMessage.NOTE_OFF ||
                    (command == ShortMessage.NOTE_ON && sm.getData2() == 0);

            // Events on other channels and non-note messages such as controllers are copied
            // unchanged.
            if ((!isNoteOn && !isNoteOff) || channel != targetChannel) {
                result.add(cloneEvent(event));
                continue;
            }

            int measureIndex = (int) (event.getTick() / measureLength);
            // The measure is recorded before the range and chord checks, so a note-off follows its
            // note-on's measure even when that note-on was copied unchanged; a note-off with no
            // recorded note-on uses its own measure.
            if (isNoteOn) noteOnMeasure.put(sm.getData1(), measureIndex);
            else if (noteOnMeasure.containsKey(sm.getData1())) measureIndex = noteOnMeasure.remove(sm.getData1());
            // Notes past the end of the chord lists keep their pitch.
            if (measureIndex >= sourceChordsPerMeasure.size()) {
                result.add(cloneEvent(event));
                continue;
            }

            String srcName = sourceChordsPerMeasure.get(measureIndex);
            String dstName = targetChordsPerMeasure.get(measureIndex);

            // A measure marked "N.C." on either side, or a chord name parseChord rejects, leaves
            // the note as it is.
            if ("N.C.".equalsIgnoreCase(srcName) || "N.C.".equalsIgnoreCase(dstName)) {
                result.add(cloneEvent(event));
                continue;
            }

            Chord src = parseChord(srcName);
            Chord dst = parseChord(dstName);

            if (src == null || dst == null) {
                result.add(cloneEvent(event));
                continue;
            }

            int oldNote = sm.getData1();
            // The velocity and command are kept, so a NOTE_ON with velocity 0 stays a note-off in
            // the output.
            int velocity = sm.getData2();

            // The new pitch depends only on the old note and the two chords of its measure. A
            // note-off takes its note-on's measure, even across a barline, so both get the same key.
            int newNote = switch (trackType) {
                case BASS -> transformBassNote(oldNote, src, dst);
                case CHORD -> transformChordNote(oldNote, src, dst);
                case PHRASE -> transformPhraseNote(oldNote, src, dst);
            };

            try {
                ShortMessage newMsg = new ShortMessage();
                newMsg.setMessage(command, channel, clampMidi(newNote), velocity);
                result.add(new MidiEvent(newMsg, event.getTick()));
            } catch (InvalidMidiDataException e) {
                throw new RuntimeException("Eroare la transformarea evenimentului MIDI", e);
            }
        }

        return result;
    }

    // =========================================================
    // Transformari specifice pe rol
    // =========================================================

    private static int transformBassNote(int midiNote, Chord src, Chord dst) {
        // Chord tones keep their degree: index i in src goes to index i in dst, or to dst's last
        // tone when dst has fewer tones. Example: C7 to G, note B flat has index 3, G has three
        // tones, so index 2 gives G + 7, pitch class 2 (D).
        int pc = midiNote % 12;

        Integer degree = findMatchingDegreeIndex(pc, src);
        if (degree != null) {
            int targetInterval = dst.intervals.get(Math.min(degree, dst.intervals.size() - 1));
            int mappedPc = mod12(dst.rootPc + targetInterval);
            return chooseNearestMidiNoteInRange(midiNote, mappedPc, 24, 54);
        }

        // A note outside the source chord becomes the target's root or fifth, whichever of the
        // source root or fifth it lies closer to, with ties going to the root. Example: source C,
        // note D, distance 2 from C and 5 from G, so it maps to dst's root.
        int srcRootPc = mod12(src.rootPc);
        int srcFifthPc = mod12(src.rootPc + 7);

        int dRoot = Math.abs(shortestPitchClassDistance(srcRootPc, pc));
        int dFifth = Math.abs(shortestPitchClassDistance(srcFifthPc, pc));

        int mappedPc = dRoot <= dFifth
                ? mod12(dst.rootPc)
                : mod12(dst.rootPc + 7);

        return chooseNearestMidiNoteInRange(midiNote, mappedPc, 24, 54);
    }

    private static int transformChordNote(int midiNote, Chord src, Chord dst) {
        int pc = midiNote % 12;

        Integer degree = findMatchingDegreeIndex(pc, src);
        if (degree != null) {
            int targetInterval = dst.intervals.get(Math.min(degree, dst.intervals.size() - 1));
            int mappedPc = mod12(dst.rootPc + targetInterval);
            return chooseNearestMidiNoteInRange(midiNote, mappedPc, 36, 84);
        }

        // A note outside the source chord keeps its signed offset from the nearest source tone.
        // Example: C to Am with note D: C and E are both 2 away and the lower index wins, so the
        // anchor is C with offset +2, which moved to A gives pitch class 11 (B).
        int nearestSrcIndex = findNearestChordToneIndex(pc, src);
        int srcAnchorPc = mod12(src.rootPc + src.intervals.get(nearestSrcIndex));
        int delta = shortestPitchClassDistance(srcAnchorPc, pc);

        int dstAnchorPc = mod12(dst.rootPc + dst.intervals.get(Math.min(nearestSrcIndex, dst.intervals.size() - 1)));
        int mappedPc = mod12(dstAnchorPc + delta);

        return chooseNearestMidiNoteInRange(midiNote, mappedPc, 36, 84);
    }

    /**
     * Same mapping as transformChordNote; only the upper end of the note range is higher.
     */
    private static int transformPhraseNote(int midiNote, Chord src, Chord dst) {
        int pc = midiNote % 12;

        Integer degree = findMatchingDegreeIndex(pc, src);
        if (degree != null) {
            int targetInterval = dst.intervals.get(Math.min(degree, dst.intervals.size() - 1));
            int mappedPc = mod12(dst.rootPc + targetInterval);
            return chooseNearestMidiNoteInRange(midiNote, mappedPc, 36, 96);
        }

        int nearestSrcIndex = findNearestChordToneIndex(pc, src);
        int srcAnchorPc = mod12(src.rootPc + src.intervals.get(nearestSrcIndex));
        int delta = shortestPitchClassDistance(srcAnchorPc, pc);

        int dstAnchorPc = mod12(dst.rootPc + dst.intervals.get(Math.min(nearestSrcIndex, dst.intervals.size() - 1)));
        int mappedPc = mod12(dstAnchorPc + delta);

        return chooseNearestMidiNoteInRange(midiNote, mappedPc, 36, 96);
    }

    // =========================================================
    // Detectare acord de baza
    // =========================================================

    private static String detectBestMatchingChord(Set<Integer> pitchClasses) {
        List<ChordTemplate> templates = getChordTemplates();

        // Roots run from 0 upward and templates in table order, and only a strictly higher score
        // replaces the best, so a tie keeps the earliest candidate. Example: {0,4,7,9} scores 40
        // as both C6 and Am7, and C6 is reached first. With a non-empty set the first candidate
        // already beats MIN_VALUE, so a name is always returned.
        String bestName = null;
        int bestScore = Integer.MIN_VALUE;

        for (int root = 0; root < 12; root++) {
            for (ChordTemplate template : templates) {
                Set<Integer> candidate = new HashSet<>();
                for (int interval : template.intervals) {
                    candidate.add(mod12(root + interval));
                }

                int score = scoreChordMatch(pitchClasses, candidate);
                if (score > bestScore) {
                    bestScore = score;
                    bestName = pcToName(root) + template.suffix;
                }
            }
        }

        return bestName;
    }

    /**
     * Each note that fits is worth 10, each played note outside the candidate costs 3 and each
     * candidate note not played costs 2. Example: {0,4,7,10} against C major gives 3*10 - 1*3 - 0
     * = 27, and against C7 gives 40.
     */
    private static int scoreChordMatch(Set<Integer> actual, Set<Integer> candidate) {
        int matches = 0;
        int extras = 0;
        int missing = 0;

        for (Integer n : actual) {
            if (candidate.contains(n)) {
                matches++;
            } else {
                extras++;
            }
        }

        for (Integer n : candidate) {
            if (!actual.contains(n)) {
                missing++;
            }
        }

        return matches * 10 - extras * 3 - missing * 2;
    }

    // =========================================================
    // Parsare acord
    // =========================================================

    private static Chord parseChord(String chordText) {
        if (chordText == null || chordText.isBlank() || "N.C.".equalsIgnoreCase(chordText)) {
            return null;
        }

        String s = chordText.trim();

        String rootText;
        String suffix;

        // The root is one letter, or two when the second character is '#' or 'b'. The second
        // letter is matched without case, so "Bb" becomes "BB" in noteNameToPc and reads as 10.
        if (s.length() >= 2 && (s.charAt(1) == '#' || s.charAt(1) == 'b')) {
            rootText = s.substring(0, 2);
            suffix = s.substring(2);
        } else {
            rootText = s.substring(0, 1);
            suffix = s.substring(1);
        }

        Integer rootPc = noteNameToPc(rootText);
        if (rootPc == null) {
            return null;
        }

        // The suffix is lowercased, so "M7" and "m7" both read as a minor seventh; an unlisted
        // suffix makes the whole chord unparseable and the note is copied through.
        suffix = suffix.trim().toLowerCase(Locale.ROOT);

        List<Integer> intervals = switch (suffix) {
            case "", "maj" -> List.of(0, 4, 7);
            case "m", "min" -> List.of(0, 3, 7);
            case "7" -> List.of(0, 4, 7, 10);
            case "maj7" -> List.of(0, 4, 7, 11);
            case "m7", "min7" -> List.of(0, 3, 7, 10);
            case "dim" -> List.of(0, 3, 6);
            case "aug" -> List.of(0, 4, 8);
            case "sus2" -> List.of(0, 2, 7);
            case "sus4" -> List.of(0, 5, 7);
            case "6" -> List.of(0, 4, 7, 9);
            case "m6" -> List.of(0, 3, 7, 9);
            default -> null;
        };

        if (intervals == null) {
            return null;
        }

        return new Chord(rootPc, intervals, chordText);
    }

    private static List<ChordTemplate> getChordTemplates() {
        return List.of(
                new ChordTemplate("", List.of(0, 4, 7)),
                new ChordTemplate("m", List.of(0, 3, 7)),
                new ChordTemplate("7", List.of(0, 4, 7, 10)),
                new ChordTemplate("maj7", List.of(0, 4, 7, 11)),
                new ChordTemplate("m7", List.of(0, 3, 7, 10)),
                new ChordTemplate("dim", List.of(0, 3, 6)),
                new ChordTemplate("aug", List.of(0, 4, 8)),
                new ChordTemplate("sus2", List.of(0, 2, 7)),
                new ChordTemplate("sus4", List.of(0, 5, 7)),
                new ChordTemplate("6", List.of(0, 4, 7, 9)),
                new ChordTemplate("m6", List.of(0, 3, 7, 9))
        );
    }

    /**
     * Returns the position in chord.intervals whose pitch class equals pitchClass, or null when
     * the note is not a chord tone.
     */
    private static Integer findMatchingDegreeIndex(int pitchClass, Chord chord) {
        for (int i = 0; i < chord.intervals.size(); i++) {
            int chordPc = mod12(chord.rootPc + chord.intervals.get(i));
            if (chordPc == pitchClass) {
                return i;
            }
        }
        return null;
    }

    /**
     * Ties keep the lower index because only a strictly smaller distance replaces the best.
     */
    private static int findNearestChordToneIndex(int pitchClass, Chord chord) {
        int bestIndex = 0;
        int bestDistance = Integer.MAX_VALUE;

        for (int i = 0; i < chord.intervals.size(); i++) {
            int chordPc = mod12(chord.rootPc + chord.intervals.get(i));
            int d = Math.abs(shortestPitchClassDistance(chordPc, pitchClass));
            if (d < bestDistance) {
                bestDistance = d;
                bestIndex = i;
            }
        }

        return bestIndex;
    }

    /**
     * Returns the signed step from fromPc to toPc in the range -5 to 6; a tritone stays +6.
     * Example: from 0 to 10 gives mod12 10, which is over 6, so -2.
     */
    private static int shortestPitchClassDistance(int fromPc, int toPc) {
        int diff = mod12(toPc - fromPc);
        if (diff > 6) {
            diff -= 12;
        }
        return diff;
    }

    // =========================================================
    // Clonare si helper MIDI
    // =========================================================

    private static MidiEvent cloneEvent(MidiEvent event) {
        // ShortMessages are rebuilt as new objects; any other message, such as a meta or
        // system-exclusive message, is reused by reference in the new event.
        MidiMessage original = event.getMessage();
        if (original instanceof ShortMessage sm) {
            try {
                ShortMessage copy = new ShortMessage();
                copy.setMessage(sm.getCommand(), sm.getChannel(), sm.getData1(), sm.getData2());
                return new MidiEvent(copy, event.getTick());
            } catch (InvalidMidiDataException e) {
                throw new RuntimeException("Eroare la clonarea evenimentului MIDI", e);
            }
        }
        return new MidiEvent(original, event.getTick());
    }

    /**
     * Scans the range upward for notes of the target pitch class and keeps the closest to the
     * original, with ties going to the lower note. Example: original 60, pitch class 7, range 24
     * to 54 gives candidates 31 and 43, so 43. Every range used here spans at least 12 notes, so a
     * match is always found for a pitch class from 0 to 11.
     */
    private static int chooseNearestMidiNoteInRange(int originalMidi, int targetPc, int minNote, int maxNote) {
        int best = clampMidi(originalMidi);
        int bestDistance = Integer.MAX_VALUE;

        for (int note = minNote; note <= maxNote; note++) {
            if (note % 12 != targetPc) {
                continue;
            }

            int d = Math.abs(note - originalMidi);
            if (d < bestDistance) {
                bestDistance = d;
                best = note;
            }
        }

        return clampMidi(best);
    }

    private static int clampMidi(int note) {
        return Math.max(0, Math.min(127, note));
    }

    /**
     * Java's % keeps the sign of the dividend, so a negative remainder is shifted up; example: -3
     * becomes 9.
     */
    private static int mod12(int v) {
        int m = v % 12;
        return m < 0 ? m + 12 : m;
    }

    private static Integer noteNameToPc(String note) {
        return switch (note.toUpperCase(Locale.ROOT)) {
            case "C" -> 0;
            case "C#", "DB" -> 1;
            case "D" -> 2;
            case "D#", "EB" -> 3;
            case "E" -> 4;
            case "F" -> 5;
            case "F#", "GB" -> 6;
            case "G" -> 7;
            case "G#", "AB" -> 8;
            case "A" -> 9;
            case "A#", "BB" -> 10;
            // "H" is accepted as another name for pitch class 11.
            case "B", "H" -> 11;
            default -> null;
        };
    }

    /**
     * Names are always spelled with sharps, and each one is accepted again by noteNameToPc.
     */
    private static String pcToName(int pc) {
        return switch (mod12(pc)) {
            case 0 -> "C";
            case 1 -> "C#";
            case 2 -> "D";
            case 3 -> "D#";
            case 4 -> "E";
            case 5 -> "F";
            case 6 -> "F#";
            case 7 -> "G";
            case 8 -> "G#";
            case 9 -> "A";
            case 10 -> "A#";
            case 11 -> "B";
            default -> "?";
        };
    }
}
