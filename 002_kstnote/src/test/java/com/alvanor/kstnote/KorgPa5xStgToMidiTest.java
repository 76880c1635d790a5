/*
 * Tests the conversion of a Korg .stg file, built here as header bytes followed by embedded MIDI
 * files, into one sequence of nine tracks. One track holds tempo, meter and section markers, and
 * eight hold music on channels 8 to 15. Each block of nine pieces becomes one section placed after
 * the previous one. The last test feeds the converted MIDI through KstNoteProcessor to check that
 * each section's notes reach the matching template marker.
 */
package com.alvanor.kstnote;

import static com.alvanor.kstnote.KstNoteProcessorTest.OFF;
import static com.alvanor.kstnote.KstNoteProcessorTest.ON;
import static com.alvanor.kstnote.KstNoteProcessorTest.describe;
import static com.alvanor.kstnote.KstNoteProcessorTest.meta;
import static com.alvanor.kstnote.KstNoteProcessorTest.midi;
import static com.alvanor.kstnote.KstNoteProcessorTest.note;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KorgPa5xStgToMidiTest {

    @Test
    void convertJoinsTheBlocksIntoNineTracks(@TempDir Path dir) throws Exception {
        // The section name stands in a text event or in the meta piece's own marker.
        for (int type : new int[]{0x01, 0x06}) {
            Sequence seq = KorgPa5xStgToMidi_PaManagerLikeV3.convert(stg(dir, type, "v1cv3", "v1cv4"));

            Track[] tracks = seq.getTracks();
            assertEquals(9, tracks.length);
            // Markers v1cv3 and v1cv4 come out as v1cv1 and v1cv2. Block one starts at 0, and
            // block two starts at 481, one tick after block one's last note-off at 480.
            assertEquals("0 tempo 500000\n0 meter 4/4\n0 v1cv1\n481 v1cv2\n", describe(tracks[0]));
            for (int t = 1; t <= 8; t++) {
                // Track t carries channel 7 + t, so the eight channel-0 pieces spread over
                // channels 8 to 15. Each piece's notes, written at 480 to 960, move back to start
                // at their block's start.
                int ch = 7 + t;
                assertEquals("0 on " + ch + " 60\n480 off " + ch + " 60\n481 on " + ch + " 61\n961 off " + ch + " 61\n",
                        describe(tracks[t]));
            }
        }
    }

    @Test
    void convertRefusesAnStgWithoutMthd(@TempDir Path dir) throws Exception {
        File stg = dir.resolve("empty.stg").toFile();
        // Sixty-four zero bytes contain no MThd at all.
        Files.write(stg.toPath(), new byte[64]);

        assertThrows(IllegalStateException.class, () -> KorgPa5xStgToMidi_PaManagerLikeV3.convert(stg));
    }

    @Test
    void convertedStgFillsEachKetronSectionWithItsOwnBlock(@TempDir Path dir) throws Exception {
        File mid = dir.resolve("style.mid").toFile();
        // Type 1 keeps the nine converted tracks apart in the file.
        MidiSystem.write(KorgPa5xStgToMidi_PaManagerLikeV3.convert(stg(dir, 0x01, "i1cv1", "v1cv1", "e1cv1")), 1, mid);
        File kst = dir.resolve("style.kst").toFile();

        KstNoteProcessor.replaceNotesPreservingStructure(mid, KstNoteProcessorTest.TEMPLATE, kst);

        Map<String, List<String>> keysBySection = new HashMap<>();
        List<String> keys = null;
        // A line whose second field ends in _MAJ opens that section's list, and each later line
        // adds its key, the fourth field. Tempo and meter lines before the first marker are
        // skipped because no list is open yet.
        for (String line : describe(kst).split("\n")) {
            String[] f = line.split(" ");
            if (f[1].endsWith("_MAJ")) keysBySection.put(f[1], keys = new ArrayList<>());
            else if (keys != null) keys.add(f[3]);
        }
        // Each filled section has 16 keys: a note-on and a note-off from each of the eight tracks.
        assertEquals(Collections.nCopies(16, "60"), keysBySection.get("INT1_MAJ"));
        assertEquals(Collections.nCopies(16, "61"), keysBySection.get("ARRA_MAJ"));
        assertEquals(Collections.nCopies(16, "62"), keysBySection.get("END1_MAJ"));
        // INT2 has no block in the .stg, so its marker is present with nothing after it.
        assertEquals(List.of(), keysBySection.get("INT2_MAJ"));
    }

    /**
     * Header bytes, then one block of nine embedded MIDI pieces per marker text: a meta piece with
     * tempo, time signature and the text in a meta event of the given type, then eight music
     * pieces with one note each on channel 0.
     */
    private static File stg(Path dir, int type, String... markers) throws Exception {
        // The header bytes mean the file does not start with MThd, and three stray bytes after
        // every piece mean no piece begins right where the previous one ends.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("STG HEADER".getBytes());
        for (int block = 0; block < markers.length; block++) {
            piece(out, meta(0x51, new byte[]{0x07, (byte) 0xA1, 0x20}, 0), meta(0x58, new byte[]{4, 2, 24, 8}, 0),
                    meta(type, markers[block].getBytes(), 0));
            // The block number raises the key (60, 61, 62), so each section's notes can be told
            // apart after conversion.
            for (int t = 1; t <= 8; t++) piece(out, note(ON, 0, 60 + block, 480), note(OFF, 0, 60 + block, 960));
        }
        File stg = dir.resolve("style.stg").toFile();
        Files.write(stg.toPath(), out.toByteArray());
        return stg;
    }

    private static void piece(ByteArrayOutputStream out, MidiEvent... events) throws Exception {
        out.write(midi(events));
        out.write(new byte[]{1, 2, 3});
    }
}
