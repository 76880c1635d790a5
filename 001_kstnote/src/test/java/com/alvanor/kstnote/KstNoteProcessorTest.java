/*
 * Tests how a style file's notes are poured into a .kst template. replaceNotesPreservingStructure
 * reads the style's sections by marker, takes its tempo and time signature, remaps channels
 * through a Yamaha or Korg map, and writes each section's notes after the matching template
 * marker, leaving sections the style lacks empty. describe turns the resulting single track into
 * one line per tempo, meter, marker and note, so whole timelines can be compared as text. Other
 * tests pin the MThd search in both inputs, the bytes kept around the template's MIDI block, and
 * how break markers share notes.
 */
package com.alvanor.kstnote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KstNoteProcessorTest {

    /**
     * The path is relative to the working directory, so these tests must run from the folder that
     * holds 001_kstnote.
     */
    static final File TEMPLATE = new File("001_kstnote/Templates/template.kst");
    static final int ON = ShortMessage.NOTE_ON;
    static final int OFF = ShortMessage.NOTE_OFF;

    @Test
    void yamahaStyleFillsTheTemplateSectionsBackToBack(@TempDir Path dir) throws Exception {
        // Tempo bytes 0x0927C0 are 600000 microseconds per quarter, and meter bytes {3, 2} mean
        // 3/4 (denominator 2 to the power 2). Both show up at tick 0 of the output in place of the
        // template's.
        File sty = write(dir.resolve("style.sty"),
                meta(0x51, new byte[]{0x09, 0x27, (byte) 0xC0}, 0), meta(0x58, new byte[]{3, 2, 24, 8}, 0),
                marker("Intro A", 0), note(ON, 8, 36, 0), note(OFF, 8, 36, 240),
                marker("Main A", 1920), note(ON, 9, 38, 1920), note(ON, 10, 40, 1920),
                note(OFF, 9, 38, 2400), note(OFF, 10, 40, 2400),
                marker("Ending A", 3840), note(ON, 11, 43, 3840), note(ON, 12, 45, 3840),
                note(OFF, 11, 43, 4320), note(OFF, 12, 45, 4320));
        File kst = dir.resolve("style.kst").toFile();

        KstNoteProcessor.replaceNotesPreservingStructure(sty, TEMPLATE, kst);

        // Channels 9 to 12 come out as 3 to 6 and channel 8 stays 8. Filled sections shrink to
        // their notes here: INT2 starts at 480, right after the intro's 240 ticks of notes, and
        // ARRB comes 480 ticks after ARRA.
        assertEquals("""
                0 tempo 600000
                0 meter 3/4
                0 INT1_MAJ
                0 on 8 36
                240 off 8 36
                480 INT2_MAJ
                2400 INT3_MAJ
                4320 ARRA_MAJ
                4320 on 3 38
                4320 on 4 40
                4800 off 3 38
                4800 off 4 40
                4800 ARRB_MAJ
                6720 ARRC_MAJ
                8640 ARRD_MAJ
                10560 FILA_MAJ
                12480 FILB_MAJ
                14400 FILC_MAJ
                16320 FILD_MAJ
                20160 BRKA_MAJ
                24000 BRKB_MAJ
                27840 BRKC_MAJ
                31680 BRKD_MAJ
                33600 END1_MAJ
                33600 on 5 43
                33600 on 6 45
                34080 off 5 43
                34080 off 6 45
                34080 END2_MAJ
                36000 END3_MAJ
                """, describe(kst));
    }

    @Test
    void korgMidiTakesTheKorgMapAndKeepsMissingSectionsEmpty(@TempDir Path dir) throws Exception {
        File mid = write(dir.resolve("korg.mid"),
                meta(0x51, new byte[]{0x07, (byte) 0xA1, 0x20}, 0), meta(0x58, new byte[]{4, 2, 24, 8}, 0),
                marker("i1cv1", 0), note(ON, 13, 60, 0), note(OFF, 13, 60, 480),
                marker("v1cv1", 1920), note(ON, 14, 62, 1920), note(OFF, 14, 62, 2400),
                marker("e1cv1", 3840), note(ON, 8, 64, 3840), note(OFF, 8, 64, 4320));
        File kst = dir.resolve("korg.kst").toFile();

        // This is a second template with its own marker positions. The Korg-style markers i1cv1,
        // v1cv1 and e1cv1 land in INT1, ARRA and END1; channels 13 and 14 become 9 and 10, while 8
        // stays 8.
        KstNoteProcessor.replaceNotesPreservingStructure(mid, new File("001_kstnote/temp.kst"), kst);

        String out = describe(kst);
        assertContains(out, "0 INT1_MAJ\n0 on 9 60\n480 off 9 60\n480 INT2_MAJ\n2400 INT3_MAJ\n4320 ARRA_MAJ\n"
                + "4320 on 10 62\n4800 off 10 62\n4800 ARRB_MAJ\n");
        // The style has no break section, so BRKA is followed directly by BRKB with no notes
        // between them.
        assertContains(out, "18240 BRKA_MAJ\n20160 BRKB_MAJ\n");
        assertContains(out, "25920 END1_MAJ\n25920 on 8 64\n26400 off 8 64\n26400 END2_MAJ\n");
    }

    @Test
    void errorPathsTheWindowsLog(@TempDir Path dir) throws Exception {
        // The style only needs to be readable MIDI; it has a single marker and no notes.
        File sty = write(dir.resolve("style.sty"), marker("Main A", 0));
        File kst = dir.resolve("out.kst").toFile();
        File noMthd = dir.resolve("broken.kst").toFile();
        Files.write(noMthd.toPath(), "not a midi file".getBytes());

        IOException template = assertThrows(IOException.class,
                () -> KstNoteProcessor.replaceNotesPreservingStructure(sty, noMthd, kst));
        assertEquals("MThd nu găsit în temp.kst", template.getMessage());

        IOException style = assertThrows(IOException.class,
                () -> KstNoteProcessor.replaceNotesPreservingStructure(noMthd, TEMPLATE, kst));
        assertEquals("MIDI header (MThd) not found in .stg file", style.getMessage());
    }

    @Test
    void extractMidiSequenceSkipsBytesBeforeMthd(@TempDir Path dir) throws Exception {
        byte[] midi = midi(marker("Main A", 0), note(ON, 8, 60, 96));
        byte[] wrapped = new byte[midi.length + 5];
        System.arraycopy(midi, 0, wrapped, 5, midi.length);
        File mid = Files.write(dir.resolve("wrapped.prs"), wrapped).toFile();

        // extractMidiSequence finds MThd past the five leading zero bytes and parses from there.
        // The resolution stays 480, and event 1, the note after the marker, keeps tick 96.
        Sequence seq = KstNoteProcessor.extractMidiSequence(mid);

        assertEquals(480, seq.getResolution());
        assertEquals(96, seq.getTracks()[0].get(1).getTick());
    }

    @Test
    void prsStyleTakesTheYamahaMap(@TempDir Path dir) throws Exception {
        // A .prs file with Yamaha section names goes through the Yamaha map, so channels 9 and 10
        // become 3 and 4.
        File prs = style(dir.resolve("Ballad.prs"), marker("Intro A", 0), note(ON, 9, 60, 0), note(OFF, 9, 60, 240),
                marker("Main A", 1920), note(ON, 10, 62, 1920), note(OFF, 10, 62, 2400));
        File kst = dir.resolve("Ballad.kst").toFile();

        KstNoteProcessor.replaceNotesPreservingStructure(prs, TEMPLATE, kst);

        String out = describe(kst);
        assertContains(out, "0 INT1_MAJ\n0 on 3 60\n240 off 3 60\n");
        assertContains(out, "4320 ARRA_MAJ\n4320 on 4 62\n4800 off 4 62\n");
    }

    @Test
    void templateBytesBeforeMthdLeadTheOutput(@TempDir Path dir) throws Exception {
        // Twenty bytes of non-MIDI header that the output must keep ahead of its MThd.
        byte[] head = "KETRON HEADER 20 B..".getBytes();
        File kst = wrappedTemplate(dir, head, new byte[0]);
        File sty = style(dir.resolve("Pop.sty"), marker("Main A", 0), note(ON, 9, 60, 0), note(OFF, 9, 60, 480));
        File out = dir.resolve("Pop.kst").toFile();

        KstNoteProcessor.replaceNotesPreservingStructure(sty, kst, out);

        byte[] bytes = Files.readAllBytes(out.toPath());
        assertEquals("KETRON HEADER 20 B..MThd", new String(bytes, 0, head.length + 4));
        // The output no longer starts with MThd, so it is read through extractMidiSequence rather
        // than describe(File).
        assertContains(describe(KstNoteProcessor.extractMidiSequence(out).getTracks()[0]),
                "5760 ARRA_MAJ\n5760 on 3 60\n6240 off 3 60\n6240 ARRB_MAJ\n");
    }

    @Test
    void channelCopyKeepsTheTemplatesHeadAndTailAroundItsNewMidi(@TempDir Path dir) throws Exception {
        byte[] head = "KETRON HEADER 20 B..".getBytes();
        byte[] tail = "TAIL".getBytes();
        File kst = wrappedTemplate(dir, head, tail);
        File sty = style(dir.resolve("Pop.sty"), marker("Main A", 0), note(ON, 9, 60, 0), note(OFF, 9, 60, 480));
        File out = dir.resolve("Pop.kst").toFile();

        // Unlike KstNoteProcessor's path, this one keeps channel 9 and the notes' original ticks
        // instead of moving them into sections.
        test.replaceNotesPreservingStructure(sty, kst, out);

        byte[] bytes = Files.readAllBytes(out.toPath());
        assertEquals("KETRON HEADER 20 B..MThd", new String(bytes, 0, head.length + 4));
        assertEquals("TAIL", new String(bytes, bytes.length - tail.length, tail.length));
        Sequence seq = KstNoteProcessor.extractMidiSequence(out);
        ByteArrayOutputStream newMidi = new ByteArrayOutputStream();
        MidiSystem.write(seq, 1, newMidi);
        // Rewriting the extracted sequence as type 1 gives exactly the middle block's size, so the
        // file holds the head, one MIDI block and the tail, and nothing else.
        assertEquals(head.length + newMidi.size() + tail.length, bytes.length);
        assertContains(describe(seq.getTracks()[0]), "0 on 9 60\n480 off 9 60\n");
    }

    @Test
    void breakAndFillInBaShareOneBreakMarker(@TempDir Path dir) throws Exception {
        // Break and Fill In BA are two style sections; the expected output puts both inside every
        // BRK section.
        File sty = style(dir.resolve("style.sty"), marker("Break", 0), note(ON, 9, 60, 0), note(OFF, 9, 60, 240),
                marker("Fill In BA", 1920), note(ON, 9, 64, 1920), note(OFF, 9, 64, 2160));
        File kst = dir.resolve("style.kst").toFile();

        KstNoteProcessor.replaceNotesPreservingStructure(sty, TEMPLATE, kst);

        String out = describe(kst);
        // Each BRK section gets Break's notes first and then Fill In BA's notes, which start 480
        // ticks in even though the fill began 1920 ticks after Break in the style. Both move from
        // channel 9 to 3, and BRKB through BRKD repeat the same content.
        assertContains(out, """
                19200 FILD_MAJ
                21120 BRKA_MAJ
                21120 on 3 60
                21360 off 3 60
                21600 on 3 64
                21840 off 3 64
                22080 BRKB_MAJ
                22080 on 3 60
                22320 off 3 60
                22560 on 3 64
                22800 off 3 64
                23040 BRKC_MAJ
                """);
        assertContains(out, "24000 BRKD_MAJ\n24000 on 3 60\n24240 off 3 60\n24480 on 3 64\n24720 off 3 64\n"
                + "24960 END1_MAJ\n");
    }

    @Test
    void channelsTheSwitchDoesNotNameAreKept(@TempDir Path dir) throws Exception {
        // Channels 0, 3 and 15 pass through untouched, while the Korg map moves 9 to 3.
        File mid = style(dir.resolve("korg.mid"), marker("v1cv1", 0), note(ON, 0, 60, 0), note(ON, 3, 62, 0),
                note(ON, 15, 64, 0), note(ON, 9, 65, 0));
        File kst = dir.resolve("korg.kst").toFile();

        KstNoteProcessor.replaceNotesPreservingStructure(mid, new File("001_kstnote/temp.kst"), kst);

        assertContains(describe(kst), "5760 ARRA_MAJ\n5760 on 0 60\n5760 on 3 62\n5760 on 15 64\n5760 on 3 65\n");
    }

    @Test
    void everyBreakMarkerGetsTheMinorBreakAsWritten(@TempDir Path dir) throws Exception {
        // 62, 65 and 69 form a D minor triad. Each BRK section gets it with the keys unchanged and
        // only the channel moved from 9 to 3, even though the markers end in _MAJ.
        File sty = style(dir.resolve("style.sty"), marker("Break", 0), note(ON, 9, 62, 0), note(ON, 9, 65, 0),
                note(ON, 9, 69, 0), note(OFF, 9, 62, 480), note(OFF, 9, 65, 480), note(OFF, 9, 69, 480));
        File kst = dir.resolve("style.kst").toFile();

        KstNoteProcessor.replaceNotesPreservingStructure(sty, TEMPLATE, kst);

        assertContains(describe(kst), """
                21120 BRKA_MAJ
                21120 on 3 62
                21120 on 3 65
                21120 on 3 69
                21600 off 3 62
                21600 off 3 65
                21600 off 3 69
                23520 BRKB_MAJ
                23520 on 3 62
                23520 on 3 65
                23520 on 3 69
                24000 off 3 62
                24000 off 3 65
                24000 off 3 69
                25920 BRKC_MAJ
                25920 on 3 62
                25920 on 3 65
                25920 on 3 69
                26400 off 3 62
                26400 off 3 65
                26400 off 3 69
                28320 BRKD_MAJ
                28320 on 3 62
                28320 on 3 65
                28320 on 3 69
                28800 off 3 62
                28800 off 3 65
                28800 off 3 69
                """);
    }

    /**
     * On failure this prints both the missing part and the full text, since the timelines are
     * long.
     */
    static void assertContains(String text, String part) {
        assertTrue(text.contains(part), () -> "missing:\n" + part + "in:\n" + text);
    }

    /** The shipped template with head before its MThd and tail after its MIDI block. */
    static File wrappedTemplate(Path dir, byte[] head, byte[] tail) throws IOException {
        ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
        wrapped.writeBytes(head);
        wrapped.writeBytes(Files.readAllBytes(TEMPLATE.toPath()));
        wrapped.writeBytes(tail);
        return Files.write(dir.resolve("template.kst"), wrapped.toByteArray()).toFile();
    }

    /** A style file whose tempo and time signature take the place of the template's own. */
    static File style(Path path, MidiEvent... events) throws Exception {
        // 0x07A120 is 500000 microseconds per quarter (120 BPM) and {4, 2} is 4/4. Both sit at
        // tick 0 ahead of the caller's events.
        MidiEvent[] head = {meta(0x51, new byte[]{0x07, (byte) 0xA1, 0x20}, 0), meta(0x58, new byte[]{4, 2, 24, 8}, 0)};
        return write(path, Stream.concat(Stream.of(head), Stream.of(events)).toArray(MidiEvent[]::new));
    }

    static File write(Path path, MidiEvent... events) throws Exception {
        return Files.write(path, midi(events)).toFile();
    }

    /** A type 0 MIDI file at 480 PPQ holding the events. */
    static byte[] midi(MidiEvent... events) throws Exception {
        // Every tick value in these tests assumes 480 PPQ, so 1920 ticks make one 4/4 bar.
        Sequence seq = new Sequence(Sequence.PPQ, 480);
        Track track = seq.createTrack();
        for (MidiEvent ev : events) track.add(ev);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MidiSystem.write(seq, 0, out);
        return out.toByteArray();
    }

    static MidiEvent meta(int type, byte[] data, long tick) throws Exception {
        return new MidiEvent(new MetaMessage(type, data, data.length), tick);
    }

    static MidiEvent marker(String text, long tick) throws Exception {
        return meta(0x06, text.getBytes(), tick);
    }

    static MidiEvent note(int command, int channel, int key, long tick) throws Exception {
        // Note-ons get velocity 100 and every other command gets 0.
        return new MidiEvent(new ShortMessage(command, channel, key, command == ON ? 100 : 0), tick);
    }

    /** One line per tempo, time signature, marker and note of the .kst's only track. */
    static String describe(File kst) throws Exception {
        // MidiSystem reads the output file directly, which needs it to start with MThd. The
        // single-track check shows the processor writes one merged track.
        Track[] tracks = MidiSystem.getSequence(kst).getTracks();
        assertEquals(1, tracks.length);
        return describe(tracks[0]);
    }

    /**
     * Any short message that is not NOTE_ON prints as off, whatever its command. Meta events other
     * than marker, tempo and time signature are left out.
     */
    static String describe(Track track) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < track.size(); i++) {
            MidiEvent ev = track.get(i);
            String line = null;
            if (ev.getMessage() instanceof ShortMessage sm) {
                line = (sm.getCommand() == ON ? "on " : "off ") + sm.getChannel() + " " + sm.getData1();
            } else if (ev.getMessage() instanceof MetaMessage mm) {
                byte[] d = mm.getData();
                line = switch (mm.getType()) {
                    case 0x06 -> new String(d);
                    // Tempo data is an unsigned big-endian count of microseconds per quarter; for
                    // example, 09 27 C0 gives 600000.
                    case 0x51 -> "tempo " + new BigInteger(1, d);
                    // The second time-signature byte is the log2 of the denominator, so {3, 2}
                    // prints 3/4.
                    case 0x58 -> "meter " + d[0] + "/" + (1 << d[1]);
                    default -> null;
                };
            }
            if (line != null) sb.append(ev.getTick()).append(' ').append(line).append('\n');
        }
        return sb.toString();
    }
}
