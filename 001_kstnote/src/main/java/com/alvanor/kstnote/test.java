/*
 * Builds a KST file by keeping the template's bytes around its embedded MIDI block and swapping
 * that block for a newly written Standard MIDI File. Each template track keeps its meta events and
 * is filled with the note and controller events of one channel from the style file, with tracks
 * and channels paired in ascending channel order. readAllBytes and findMidiHeaderOffset locate the
 * splice point. The original block's header and chunk lengths then give where the kept tail
 * starts.
 */
package com.alvanor.kstnote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class test {
    /**
     * The bytes before the first MThd and the bytes after that MIDI block are kept from sourceKst.
     * Only the MIDI in between is regenerated.
     */
    public static void replaceNotesPreservingStructure(File styleFile, File sourceKst, File outputKst) throws Exception {
        byte[] original = readAllBytes(sourceKst);
        int midiStart = findMidiHeaderOffset(original);
        // Without an MThd there is no splice point, so the method stops before it reads the style
        // file.
        if (midiStart == -1) throw new IOException("MThd nu găsit în temp.kst");

        Sequence inputSeq = MidiSystem.getSequence(styleFile);
        Sequence sourceSeq = KstNoteProcessor.extractMidiSequence(sourceKst);

        // The resolution comes from the style file, so its event ticks stay in time without
        // rescaling.
        Sequence resultSeq = new Sequence(Sequence.PPQ, inputSeq.getResolution());

        // The TreeMap sorts channels in ascending order. Within a channel, events keep
        // track-then-index order rather than a merged tick order. Program changes, pitch bend and
        // other message types are dropped.
        Map<Integer, List<MidiEvent>> eventsByChannel = new TreeMap<>();
        for (Track track : inputSeq.getTracks()) {
            for (int i = 0; i < track.size(); i++) {
                MidiEvent ev = track.get(i);
                MidiMessage msg = ev.getMessage();
                if (msg instanceof ShortMessage sm) {
                    int cmd = sm.getCommand();
                    if (cmd == ShortMessage.NOTE_ON || cmd == ShortMessage.NOTE_OFF || cmd == ShortMessage.CONTROL_CHANGE) {
                        eventsByChannel.computeIfAbsent(sm.getChannel(), k -> new ArrayList<>()).add(new MidiEvent(sm, ev.getTick()));
                    }
                }
            }
        }

        List<Integer> sortedChannels = new ArrayList<>(eventsByChannel.keySet());

        // The template decides the track count. Style channels beyond it are discarded, and
        // surplus tracks get only meta events. Example: channels 0, 2, 9 with four template tracks
        // give track 0 channel 0, track 1 channel 2, track 2 channel 9, and track 3 meta only.
        for (int i = 0; i < sourceSeq.getTracks().length; i++) {
            Track newTrack = resultSeq.createTrack();
            Track originalTrack = sourceSeq.getTracks()[i];

            // Copiază MetaMessage
            for (int j = 0; j < originalTrack.size(); j++) {
                MidiEvent ev = originalTrack.get(j);
                MidiMessage msg = ev.getMessage();
                if (msg instanceof MetaMessage) {
                    // The template's own event objects are added as they are, not copied.
                    newTrack.add(ev);
                }
            }

            // Adaugă ShortMessage din style-ul original
            if (i < sortedChannels.size()) {
                int sourceChannel = sortedChannels.get(i);
                for (MidiEvent ev : eventsByChannel.get(sourceChannel)) {
                    MidiMessage msg = ev.getMessage();
                    if (msg instanceof ShortMessage sm) {
                        ShortMessage newMsg = new ShortMessage();
                        // The channel number is kept, so a track may carry a channel other than
                        // the template's.
                        newMsg.setMessage(sm.getCommand(), sm.getChannel(), sm.getData1(), sm.getData2());
                        newTrack.add(new MidiEvent(newMsg, ev.getTick()));
                    }
                }
            }
        }

        // Scrie noua secvență ca byte[]
        ByteArrayOutputStream midiOut = new ByteArrayOutputStream();
        // Writes a type 1 file; MidiSystem.write throws if no installed writer supports that type
        // for this sequence.
        MidiSystem.write(resultSeq, 1, midiOut);
        byte[] midiData = midiOut.toByteArray();

        // Adaugă structura inițială A.b.c
        ByteArrayOutputStream finalOut = new ByteArrayOutputStream();
        finalOut.write(original, 0, midiStart); // A.b
        finalOut.write(midiData);              // MIDI modificat
        // The tail resumes where the original MIDI block ends: after its MThd chunk and as many
        // chunks as the header counts tracks. If that block reaches the end, no tail is written.
        ByteBuffer header = ByteBuffer.wrap(original);
        // Chunk lengths are read big-endian, ByteBuffer's default. Example: midiStart 100, header
        // length 6 and tracks of 40 and 20 bytes give 114, then 162, then 190.
        int midiEnd = midiStart + 8 + header.getInt(midiStart + 4);
        // The mask reads the track count as unsigned, so counts above 32767 do not turn negative.
        for (int t = header.getShort(midiStart + 10) & 0xFFFF; t > 0; t--) midiEnd += 8 + header.getInt(midiEnd + 4);
        if (midiEnd < original.length)
            finalOut.write(original, midiEnd, original.length - midiEnd); // .c

        try (FileOutputStream fos = new FileOutputStream(outputKst)) {
            finalOut.writeTo(fos);
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1.
     */
    private static byte[] readAllBytes(File file) throws IOException {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             FileInputStream fis = new FileInputStream(file)) {
            byte[] buf = new byte[4096];
            int r;
            while ((r = fis.read(buf)) != -1) bos.write(buf, 0, r);
            return bos.toByteArray();
        }
    }

    private static int findMidiHeaderOffset(byte[] data) {
        byte[] MThd = new byte[]{'M', 'T', 'h', 'd'};
        // The bound keeps i + 3 inside the array, so data shorter than four bytes returns -1 at
        // once.
        for (int i = 0; i < data.length - 3; i++) {
            if (data[i] == MThd[0] && data[i + 1] == MThd[1] &&
                    data[i + 2] == MThd[2] && data[i + 3] == MThd[3]) {
                // The first occurrence wins, so a later embedded MThd is never chosen.
                return i;
            }
        }
        return -1;
    }
}
