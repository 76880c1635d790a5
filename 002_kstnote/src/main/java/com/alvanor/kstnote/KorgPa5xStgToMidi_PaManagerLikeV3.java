/*
 * Converts an input file that holds a run of embedded Standard MIDI File chunks into one
 * multi-track Sequence. extractEmbeddedMidis cuts each MThd header and its MTrk chunks out of the
 * raw bytes. convert parses each chunk with MidiSystem and treats every nine consecutive pieces as
 * a block: the first piece is metadata and the other eight are music. Blocks are laid end to end
 * on a shared tick offset. Each block gets a renumbered marker in track 0, its music is shifted so
 * the earliest note-on falls on the block start, and short messages are rewritten onto channels 9
 * to 16.
 */
package com.alvanor.kstnote;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Track;

/**
 * STG -> ONE MIDI with N blocks:
 *  - Each block = 9 embedded MIDI streams: META + 8 music streams
 *  - Output MIDI has 9 tracks:
 *      T0: META with markers/tempo/timesig + EOT
 *      T1..T8: MUSIC -> forced to channels 9..16
 *
 * META NOTES:
 *  - Tempo: copies the first Set Tempo meta (0x51) found into T0 at tick 0.
 *  - Time signature: copies the first Time Signature meta (0x58) found into T0 at tick 0.
 *  - Writes one marker (0x06) per block into T0 at the block start.
 *
 * Additional:
 *  - Reads CV number from the existing marker (preferred) or detects from SysEx (fallback).
 *  - Renumbers CV indices starting at 1 for EVERY section prefix (i1, v2, f1, etc.)
 *    based on the originals it sees (example: cv3 -> cv1, cv4 -> cv2).
 *  - Alignment per block: shift so the block's first NOTE-ON lands at the block start.
 */
public class KorgPa5xStgToMidi_PaManagerLikeV3 {

    /**
     * Group size for parsed pieces: piece 0 of each group is scanned for marker text and copied as
     * meta, and pieces 1 to 8 feed output tracks 1 to 8. The output Sequence also gets exactly
     * this many tracks.
     */
    private static final int TRACKS_PER_BLOCK = 9; // META + 8 music (channels 9..16)
    private static final int MUSIC_TRACKS = 8;

    // Used ONLY if we can't extract the marker from the STG meta
    private static final String[] SECTION_PREFIX_FALLBACK = {
            "i1","i2","i3","v1","v2","v3","v4","f1","f2","f3","f4","br","e1","e2","e3"
    };

    // Detect markers like: v3cv2 / i1cv1 / brcv1 / etc.
    private static final Pattern CV_MARKER_PATTERN =
            Pattern.compile("\\b((i[1-3])|(v[1-4])|(f[1-4])|(br)|(e[1-3]))cv(\\d+)\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Assigns compact CV numbers in the order originals are first seen: the first distinct
     * original gets 1, the next gets 2, and a repeat reuses its earlier number. Example for one
     * prefix: originals 3, 4, 3 give 1, 2, 1. Originals of zero or below are folded to 1 before
     * lookup, so 0 and 1 share a number.
     */
    private static class CvRenumber {
        final Map<Integer,Integer> map = new HashMap<>();
        /**
         * Next compact number to hand out; it only grows.
         */
        int next = 1;
        int toNew(int original) {
            if (original <= 0) original = 1;
            Integer v = map.get(original);
            if (v == null) {
                v = next++;
                map.put(original, v);
            }
            return v;
        }
    }

    /**
     * Runs one conversion between two fixed paths. It writes with the first file type the platform
     * reports as writable for the sequence, and falls back to type 1 when none is reported.
     */
    public static void main(String[] args) throws Exception {
        File stg = new File("D:\\001 VIRTUAL ORCHESTRA\\test korg\\Sarba x abx.stg");
        File out = new File("D:\\001 VIRTUAL ORCHESTRA\\test korg\\Sarba x abx.mid");

        Sequence seq = convert(stg);

        int type = pickWritableMidiFileType(seq);
        if (type < 0) type = 1;
        MidiSystem.write(seq, type, out);

        System.out.println("Done.");
    }

    /**
     * Parses every extracted chunk, then walks whole groups of nine pieces. A trailing group of
     * fewer than nine is counted in the log line but not copied. Any chunk MidiSystem cannot parse
     * throws and ends the whole conversion, and input with no MThd chunk fails before any parsing.
     */
    public static Sequence convert(File stgFile) throws Exception {
        byte[] data = readAllBytes(stgFile);
        List<byte[]> blobs = extractEmbeddedMidis(data);
        if (blobs.isEmpty()) throw new IllegalStateException("Nu am gasit blocuri MIDI embedded (MThd) in STG.");

        List<Sequence> parts = new ArrayList<>();
        for (byte[] b : blobs) {
            try (ByteArrayInputStream bais = new ByteArrayInputStream(b)) {
                parts.add(MidiSystem.getSequence(bais));
            }
        }

        int fullBlocks = parts.size() / TRACKS_PER_BLOCK;
        int remainder = parts.size() % TRACKS_PER_BLOCK;
        System.out.println("Pieces=" + parts.size() + " fullBlocks=" + fullBlocks + " remainder=" + remainder);

        // The output takes its division type and resolution from the first piece only; ticks from
        // other pieces are copied without rescaling.
        Sequence out = new Sequence(parts.get(0).getDivisionType(), parts.get(0).getResolution());
        Track[] outTracks = new Track[TRACKS_PER_BLOCK];
        for (int i = 0; i < outTracks.length; i++) outTracks[i] = out.createTrack();

        addTrackName(outTracks[0], 0, "META");
        // Names run from T1_CH9 to T8_CH16, matching the 1-based channel each music track is
        // forced to.
        for (int t = 1; t <= MUSIC_TRACKS; t++) addTrackName(outTracks[t], 0, "T"+t+"_CH"+(8+t));

        // Preserve tempo + time signature from the file (copied into T0)
        copyFirstTempoAndTimeSig(parts, outTracks[0]);

        // Per-section CV renumbering map (so cv3 -> cv1 if a section starts at cv3)
        Map<String, CvRenumber> cvRenumberBySection = new HashMap<>();

        // Start tick of the current block in the output. It advances by each copied block's
        // length, so skipped empty blocks take no time.
        long tickOffset = 0L;
        // Latest tick of any copied music event; text events and markers in track 0 do not raise
        // it.
        long globalMaxTick = 0L;

        for (int block = 0; block < fullBlocks; block++) {
            int base = block * TRACKS_PER_BLOCK;
            // Blocks holding only meta events are dropped before marker detection, so they get no
            // marker and use up no CV number.
            if (isBlockTrulyEmpty(parts, base)) continue;

            // Read ORIGINAL marker / CV from STG
            MarkerParts mp = detectMarkerPartsFromMeta(parts, base);

            String sectionPrefix;
            int cvOriginal;
            if (mp != null) {
                sectionPrefix = mp.sectionPrefix;
                cvOriginal = mp.cv;
            } else {
                // The fallback prefix is chosen by block index, which counts skipped empty blocks,
                // and it cycles after fifteen blocks.
                sectionPrefix = SECTION_PREFIX_FALLBACK[block % SECTION_PREFIX_FALLBACK.length];
                cvOriginal = detectCvIndexFromSysex(parts, base); // fallback (defaults to 1)
            }

            // Renumber per section, starting from 1 even if original starts at cv3
            CvRenumber ren = cvRenumberBySection.computeIfAbsent(sectionPrefix, k -> new CvRenumber());
            // Renumber state is shared by all blocks with the same prefix, in file order, so the
            // first block for a prefix always becomes cv1.
            int cvNew = ren.toNew(cvOriginal);
            String markerName = sectionPrefix + "cv" + cvNew;

            // compute shift (based on first NOTE-ON of the block)
            long shift = findMusicStartShift(parts, base);

            // Marker at block start
            addMarker(outTracks[0], tickOffset, markerName);

            // Determine block length based on shifted ticks
            long blockLen = computeBlockLength(parts, base, shift);

            // Copy each source track into its output track (preserve internal structure)
            for (int t = 0; t < TRACKS_PER_BLOCK; t++) {
                Sequence piece = parts.get(base + t);

                if (t == 0) {
                    copySelectedMeta(piece, outTracks[0], tickOffset);
                } else {
                    // Zero-based channel: t=1 gives 8, which is channel 9, and t=8 gives 15, which
                    // is channel 16.
                    int forcedCh = 8 + t - 1; // t=1..8 -> ch=9..16
                    Track outTr = outTracks[t];

                    for (Track inTr : piece.getTracks()) {
                        for (int i = 0; i < inTr.size(); i++) {
                            MidiEvent ev = inTr.get(i);
                            MidiMessage msg = ev.getMessage();

                            // End-of-track and every other meta event from the music pieces is
                            // dropped; one end-of-track is added to each output track after the
                            // loop.
                            if (isEndOfTrack(msg)) continue;
                            if (msg instanceof MetaMessage) continue; // keep META only in T0

                            // Example: with offset 1921 and shift 480, an event at 500 lands at
                            // 1941. Events earlier than the shift, such as setup messages before
                            // the first note, are clamped to the block start so they don't spill
                            // into the previous block.
                            long dstTick = tickOffset + (ev.getTick() - shift);
                            if (dstTick < tickOffset) dstTick = tickOffset;

                            MidiMessage outMsg = cloneAndForceChannelIfShort(msg, forcedCh);
                            outTr.add(new MidiEvent(outMsg, dstTick));
                            globalMaxTick = Math.max(globalMaxTick, dstTick);
                        }
                    }
                }
            }

            // blockLen is taken over all nine pieces, including short or SysEx events in the meta
            // piece, so the next block never starts before this block's last shifted event.
            tickOffset += blockLen;
        }

        // One tick past the last music event, used for all nine tracks so they end together.
        long eotTick = globalMaxTick + 1;
        for (Track tr : outTracks) addEndOfTrack(tr, eotTick);
        return out;
    }

    /** Parsed marker text like "v3cv2". */
    private static class MarkerParts {
        final String sectionPrefix; // e.g. "v3"
        final int cv;               // e.g. 2
        MarkerParts(String sectionPrefix, int cv) {
            this.sectionPrefix = sectionPrefix;
            this.cv = cv;
        }
    }

    /** Scan the block's pieces for text/track name/marker events matching CV_MARKER_PATTERN. */
    private static MarkerParts detectMarkerPartsFromMeta(List<Sequence> parts, int base) {
        // Checks text (0x01), track name (0x03) and marker (0x06) events across the nine pieces in
        // order and returns the first match. Data is decoded as ISO-8859-1, one character per
        // byte, and matched without regard to case. The result is lowercased, so "V3CV2" yields
        // prefix v3 and cv 2. Returns null when nothing matches.
        for (int t = 0; t < TRACKS_PER_BLOCK; t++) {
            Sequence piece = parts.get(base + t);
            for (Track tr : piece.getTracks()) {
                for (int i = 0; i < tr.size(); i++) {
                    MidiMessage msg = tr.get(i).getMessage();
                    if (msg instanceof MetaMessage) {
                        MetaMessage mm = (MetaMessage) msg;
                        int type = mm.getType();
                        if (type == 0x01 || type == 0x03 || type == 0x06) {
                            String text = new String(mm.getData(), StandardCharsets.ISO_8859_1);
                            Matcher m = CV_MARKER_PATTERN.matcher(text);
                            if (m.find()) {
                                String full = m.group(0).toLowerCase(Locale.ROOT); // e.g. v3cv2
                                int idx = full.indexOf("cv");
                                // Every prefix alternative in the pattern is two characters long,
                                // so idx is 2 on any match; the digits after cv can be of any
                                // length.
                                if (idx > 0) {
                                    String prefix = full.substring(0, idx);
                                    int cv = Integer.parseInt(full.substring(idx + 2));
                                    return new MarkerParts(prefix, cv);
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Fallback: Korg CV selection SysEx (F0 42 ?? 78 06 01 00 pp ... F7). */
    private static int detectCvIndexFromSysex(List<Sequence> parts, int base) {
        // Returns the first positive value decoded from any SysEx in the block, scanning pieces
        // and tracks in order, and returns 1 when none decodes.
        for (int t = 0; t < TRACKS_PER_BLOCK; t++) {
            Sequence piece = parts.get(base + t);
            for (Track tr : piece.getTracks()) {
                for (int i = 0; i < tr.size(); i++) {
                    MidiMessage msg = tr.get(i).getMessage();
                    if (msg instanceof SysexMessage) {
                        int cv = decodeCvFromKorgSysex((SysexMessage) msg);
                        if (cv > 0) return cv;
                    }
                }
            }
        }
        return 1;
    }

    /**
     * Accepts only messages of at least nine bytes that start with F0 and end with F7, and whose
     * bytes 1 and 3 to 6 equal fixed values; byte 2 is not checked. The result is byte 7 plus one,
     * so a match always gives at least 1 and 0 means no match.
     */
    private static int decodeCvFromKorgSysex(SysexMessage sx) {
        byte[] m = sx.getMessage();
        int len = sx.getLength();
        if (len < 9) return 0;

        if ((m[0] & 0xFF) != 0xF0) return 0;
        if ((m[len - 1] & 0xFF) != 0xF7) return 0;

        if ((m[1] & 0xFF) != 0x42) return 0;
        if ((m[3] & 0xFF) != 0x78) return 0;
        if ((m[4] & 0xFF) != 0x06) return 0;
        if ((m[5] & 0xFF) != 0x01) return 0;
        if ((m[6] & 0xFF) != 0x00) return 0;

        return (m[7] & 0xFF) + 1; // 00->cv1, 01->cv2, 02->cv3
    }

    // ---------------------------
    // Alignment
    // ---------------------------

    private static long findMusicStartShift(List<Sequence> parts, int base) {
        // Returns the tick to subtract from the block's events. That is the earliest note-on with
        // nonzero velocity in any of the nine pieces, else the earliest short message of any kind,
        // else 0. Note-ons with velocity 0 act as note-offs and are skipped. Example: a program
        // change at 0 and the first note at 480 give 480.
        Long minNote = null;

        // First: find first NOTE-ON
        for (int t = 0; t < TRACKS_PER_BLOCK; t++) {
            Sequence piece = parts.get(base + t);
            for (Track tr : piece.getTracks()) {
                for (int i = 0; i < tr.size(); i++) {
                    MidiEvent ev = tr.get(i);
                    MidiMessage msg = ev.getMessage();
                    if (msg instanceof ShortMessage) {
                        ShortMessage sm = (ShortMessage) msg;
                        if (sm.getCommand() == ShortMessage.NOTE_ON && sm.getData2() > 0) {
                            long tick = ev.getTick();
                            if (minNote == null || tick < minNote) minNote = tick;
                        }
                    }
                }
            }
        }
        if (minNote != null) return minNote;

        // Fallback: first short message (CC/PC/etc.)
        Long minAny = null;
        for (int t = 0; t < TRACKS_PER_BLOCK; t++) {
            Sequence piece = parts.get(base + t);
            for (Track tr : piece.getTracks()) {
                for (int i = 0; i < tr.size(); i++) {
                    MidiEvent ev = tr.get(i);
                    MidiMessage msg = ev.getMessage();
                    if (msg instanceof ShortMessage) {
                        long tick = ev.getTick();
                        if (minAny == null || tick < minAny) minAny = tick;
                    }
                }
            }
        }
        return (minAny == null) ? 0L : minAny;
    }

    /**
     * Length is the largest shifted tick over every non-meta event in the nine pieces, clamped at
     * 0, plus one, so even a block with nothing after its shift advances by 1 tick. Example: shift
     * 480 with the last event at 2400 gives 1921.
     */
    private static long computeBlockLength(List<Sequence> parts, int base, long shift) {
        long max = 0L;
        for (int t = 0; t < TRACKS_PER_BLOCK; t++) {
            Sequence piece = parts.get(base + t);
            for (Track tr : piece.getTracks()) {
                for (int i = 0; i < tr.size(); i++) {
                    MidiEvent ev = tr.get(i);
                    MidiMessage msg = ev.getMessage();

                    if (isEndOfTrack(msg)) continue;
                    if (msg instanceof MetaMessage) continue; // META doesn't affect music length

                    long outTick = ev.getTick() - shift;
                    if (outTick < 0) outTick = 0;
                    if (outTick > max) max = outTick;
                }
            }
        }
        return max + 1;
    }

    /**
     * A block counts as empty when none of its nine pieces holds a short message or SysEx; names,
     * tempo and other meta events alone don't keep it.
     */
    private static boolean isBlockTrulyEmpty(List<Sequence> parts, int base) {
        for (int t = 0; t < TRACKS_PER_BLOCK; t++) {
            Sequence piece = parts.get(base + t);
            for (Track tr : piece.getTracks()) {
                for (int i = 0; i < tr.size(); i++) {
                    MidiMessage msg = tr.get(i).getMessage();
                    if (msg instanceof ShortMessage) return false;
                    if (msg instanceof SysexMessage) return false;
                }
            }
        }
        return true;
    }

    // ---------------------------
    // META: tempo + time signature + markers
    // ---------------------------

    /** Find FIRST tempo (0x51) + FIRST time signature (0x58) in file and copy into META track (tick 0). */
    private static void copyFirstTempoAndTimeSig(List<Sequence> parts, Track metaOut) throws Exception {
        // Searches every parsed piece in extraction order, including the trailing remainder. The
        // labeled break stops once both are found, and a value that is never found is simply not
        // written.
        MetaMessage tempo = null;
        MetaMessage ts = null;

        outer:
        for (Sequence s : parts) {
            for (Track tr : s.getTracks()) {
                for (int i = 0; i < tr.size(); i++) {
                    MidiMessage msg = tr.get(i).getMessage();
                    if (msg instanceof MetaMessage) {
                        MetaMessage mm = (MetaMessage) msg;
                        if (tempo == null && mm.getType() == 0x51) tempo = mm;
                        if (ts == null && mm.getType() == 0x58) ts = mm;
                        if (tempo != null && ts != null) break outer;
                    }
                }
            }
        }

        // Both go at tick 0, so the first values found apply to the whole output even where later
        // blocks carried different ones.
        if (tempo != null) metaOut.add(new MidiEvent(cloneMeta(tempo), 0));
        if (ts != null) metaOut.add(new MidiEvent(cloneMeta(ts), 0));
    }

    /**
     * Copy META that we want in the final file:
     * - text/track name (0x01/0x03)
     * Do NOT copy END_OF_TRACK (0x2F), TEMPO (0x51), TIMESIG (0x58) for every block, nor the
     * original marker (0x06): the block's renumbered marker is already written at its start.
     */
    private static void copySelectedMeta(Sequence piece, Track metaOut, long tickOffset) throws Exception {
        // Any meta type other than text and track name is dropped, including types not listed
        // above. Kept events are offset by the block start but not by the note shift, unlike the
        // music events.
        for (Track tr : piece.getTracks()) {
            for (int i = 0; i < tr.size(); i++) {
                MidiEvent ev = tr.get(i);
                MidiMessage msg = ev.getMessage();
                if (!(msg instanceof MetaMessage)) continue;

                MetaMessage mm = (MetaMessage) msg;
                int type = mm.getType();

                if (type == 0x2F) continue;   // ignore EOT
                if (type == 0x51 || type == 0x58) continue; // already copied once at tick 0

                // Keep text/track names
                if (type == 0x01 || type == 0x03) {
                    metaOut.add(new MidiEvent(cloneMeta(mm), tickOffset + ev.getTick()));
                }
            }
        }
    }

    // ---------------------------
    // MIDI helpers
    // ---------------------------

    private static MidiMessage cloneAndForceChannelIfShort(MidiMessage msg, int forcedChannel) throws InvalidMidiDataException {
        // Short messages are rebuilt from command, data1 and data2 on the given channel, which
        // replaces the original one. SysEx gets a new message over a copy of its bytes, and
        // anything else is returned as the same object.
        if (msg instanceof ShortMessage) {
            ShortMessage sm = (ShortMessage) msg;
            ShortMessage out = new ShortMessage();
            out.setMessage(sm.getCommand(), forcedChannel, sm.getData1(), sm.getData2());
            return out;
        }
        if (msg instanceof SysexMessage) {
            SysexMessage sx = new SysexMessage();
            byte[] raw = Arrays.copyOf(msg.getMessage(), msg.getLength());
            sx.setMessage(raw, raw.length);
            return sx;
        }
        return msg;
    }

    /**
     * Builds a new meta message with the same type and data, so the output track gets its own
     * event object.
     */
    private static MetaMessage cloneMeta(MetaMessage mm) throws InvalidMidiDataException {
        MetaMessage copy = new MetaMessage();
        byte[] d = mm.getData();
        copy.setMessage(mm.getType(), d, d.length);
        return copy;
    }

    private static boolean isEndOfTrack(MidiMessage msg) {
        return (msg instanceof MetaMessage) && (((MetaMessage) msg).getType() == 0x2F);
    }

    /**
     * Zero-length end-of-track meta at the given tick.
     */
    private static void addEndOfTrack(Track track, long tick) throws InvalidMidiDataException {
        MetaMessage eot = new MetaMessage();
        eot.setMessage(0x2F, new byte[0], 0);
        track.add(new MidiEvent(eot, tick));
    }

    private static void addMarker(Track track, long tick, String text) throws InvalidMidiDataException {
        MetaMessage marker = new MetaMessage();
        // ISO-8859-1 matches the decoding used in marker detection, one byte per character.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        marker.setMessage(0x06, bytes, bytes.length);
        track.add(new MidiEvent(marker, tick));
    }

    private static void addTrackName(Track track, long tick, String name) throws InvalidMidiDataException {
        MetaMessage tn = new MetaMessage();
        byte[] bytes = name.getBytes(StandardCharsets.ISO_8859_1);
        tn.setMessage(0x03, bytes, bytes.length);
        track.add(new MidiEvent(tn, tick));
    }

    /**
     * Returns the first file type MidiSystem reports it can write for this sequence, or -1 when
     * none is reported.
     */
    private static int pickWritableMidiFileType(Sequence sequence) {
        int[] types = MidiSystem.getMidiFileTypes(sequence);
        if (types == null || types.length == 0) return -1;
        return types[0];
    }

    // ---------------------------
    // Embedded MIDI extraction (copy tracks as chunks)
    // ---------------------------

    private static final byte[] MTHD = {'M','T','h','d'};
    private static final byte[] MTRK = {'M','T','r','k'};

    /**
     * Scans byte by byte for MThd. A candidate needs 14 bytes available, a declared header length
     * of at least 6 that fits in the data, and at least one complete MTrk chunk. On success the
     * bytes from MThd to the end of the last complete track are copied out and scanning resumes
     * after them, so chunks never overlap. Otherwise scanning continues at the next byte.
     */
    public static List<byte[]> extractEmbeddedMidis(byte[] data) {
        List<byte[]> out = new ArrayList<>();
        int i = 0;
        int n = data.length;

        while (i <= n - 4) {
            if (!matchAt(data, i, MTHD)) { i++; continue; }

            int start = i;
            if (i + 14 > n) { i++; continue; }

            int headerLen = readIntBE(data, i + 4);
            int headerTotal = 8 + headerLen;
            if (i + headerTotal > n || headerLen < 6) { i++; continue; }

            // Declared track count, read as big-endian unsigned 16 bits at offset 10; the loop
            // stops after this many tracks even if more MTrk chunks follow.
            int ntrks = readU16BE(data, i + 10);

            int pos = i + headerTotal;
            int tracksFound = 0;

            while (tracksFound < ntrks && pos <= n - 8) {
                // When the next chunk is not an MTrk, the walk jumps ahead to the next MTrk
                // signature, and the skipped bytes stay inside the copied range.
                if (!matchAt(data, pos, MTRK)) {
                    int next = indexOf(data, MTRK, pos + 1);
                    if (next < 0) break;
                    pos = next;
                    if (pos > n - 8 || !matchAt(data, pos, MTRK)) break;
                }

                int trkLen = readIntBE(data, pos + 4);
                int trkTotal = 8 + trkLen;
                // A track whose declared length runs past the data ends the walk; tracks already
                // found are kept.
                if (pos + trkTotal > n) break;

                pos += trkTotal;
                tracksFound++;
            }

            // Fewer tracks than declared are accepted as long as at least one was found.
            if (tracksFound > 0) {
                out.add(Arrays.copyOfRange(data, start, pos));
                i = pos;
                continue;
            }

            i++;
        }
        return out;
    }

    private static boolean matchAt(byte[] data, int off, byte[] pat) {
        // Out-of-range offsets return false instead of throwing.
        if (off < 0 || off + pat.length > data.length) return false;
        for (int i = 0; i < pat.length; i++) if (data[off + i] != pat[i]) return false;
        return true;
    }

    /**
     * Plain forward search from the given start, which is clamped to 0; returns -1 when the
     * pattern does not occur.
     */
    private static int indexOf(byte[] data, byte[] pat, int from) {
        int i = Math.max(0, from);
        outer:
        for (; i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * Reads four bytes big-endian as a signed int; the masks stop sign extension of each byte.
     */
    private static int readIntBE(byte[] data, int off) {
        return ((data[off] & 0xFF) << 24) | ((data[off + 1] & 0xFF) << 16) |
               ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
    }

    /**
     * Reads two bytes big-endian, giving a value from 0 to 65535.
     */
    private static int readU16BE(byte[] data, int off) {
        return ((data[off] & 0xFF) << 8) | (data[off + 1] & 0xFF);
    }

    /**
     * Reads the whole file into memory in 64 KiB pieces until read returns -1; try-with-resources
     * closes both streams.
     */
    private static byte[] readAllBytes(File f) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(f));
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[64 * 1024];
            int r;
            while ((r = in.read(buf)) >= 0) bos.write(buf, 0, r);
            return bos.toByteArray();
        }
    }
}
