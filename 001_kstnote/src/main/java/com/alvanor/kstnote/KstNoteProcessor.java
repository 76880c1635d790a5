/*
 * Turns a style file into a Ketron .kst by combining it with a template .kst. The output keeps the
 * template's bytes before its MThd header and every non-note event of the template's MIDI tracks,
 * and it drops the template's notes. For each template section marker, sectionMap names the style
 * sections whose notes are copied in. These sections are laid end to end and each is padded up to
 * a whole quarter note. The template's tempo, key and time signature events are replaced in order
 * by the style's. sectionMap is static state that each call to replaceNotesPreservingStructure
 * refills before use.
 */
package com.alvanor.kstnote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

public class KstNoteProcessor {

    /**
     * Keys are marker texts of one format, and values are candidate marker texts of another, tried
     * in list order. The map is never cleared. Both maps that replaceNotesPreservingStructure
     * chooses write the same 18 Ketron keys, so switching between them overwrites every entry.
     */
    private static final Map<String,List<String>> sectionMap = new HashMap<>();
    /**
     * Maps Yamaha section names to Ketron names. "Break" and "Fill in BA" both lead to BRKA_MAJ.
     */
    private static void setMapYamahaToKetron(){
        sectionMap.put("Main A", List.of("ARRA_MAJ"));
        sectionMap.put("Main B",List.of("ARRB_MAJ"));
        sectionMap.put("Main C",List.of("ARRC_MAJ"));
        sectionMap.put("Main D",List.of("ARRD_MAJ"));
        sectionMap.put("Fill In AA",List.of("FILA_MAJ"));
        sectionMap.put("Fill In BB",List.of("FILB_MAJ"));
        sectionMap.put("Fill In CC",List.of("FILC_MAJ"));
        sectionMap.put("Fill In DD",List.of("FILD_MAJ"));
        sectionMap.put("Intro A",List.of("INT1_MAJ"));
        sectionMap.put("Intro B",List.of("INT2_MAJ"));
        sectionMap.put("Intro C",List.of("INT3_MAJ"));
        sectionMap.put("Ending A",List.of("END1_MAJ"));
        sectionMap.put("Ending B",List.of("END2_MAJ"));
        sectionMap.put("Ending C",List.of("END3_MAJ"));
        sectionMap.put("Break",List.of("BRKA_MAJ"));
        sectionMap.put("Fill in BA",List.of("BRKA_MAJ"));
    }
    /**
     * The four break sections each try "Break" first and then "Fill In BA". When both exist in the
     * style, both sets of notes are copied, one after the other.
     */
    private static void setMapKetronToYamaha(){
        sectionMap.put("ARRA_MAJ", List.of("Main A"));
        sectionMap.put("ARRB_MAJ", List.of("Main B"));
        sectionMap.put("ARRC_MAJ", List.of("Main C"));
        sectionMap.put("ARRD_MAJ", List.of("Main D"));
        sectionMap.put("FILA_MAJ", List.of("Fill In AA"));
        sectionMap.put("FILB_MAJ", List.of("Fill In BB"));
        sectionMap.put("FILC_MAJ", List.of("Fill In CC"));
        sectionMap.put("FILD_MAJ", List.of("Fill In DD"));
        sectionMap.put("INT1_MAJ", List.of("Intro A"));
        sectionMap.put("INT2_MAJ", List.of("Intro B"));
        sectionMap.put("INT3_MAJ", List.of("Intro C"));
        sectionMap.put("END1_MAJ", List.of("Ending A"));
        sectionMap.put("END2_MAJ", List.of("Ending B"));
        sectionMap.put("END3_MAJ", List.of("Ending C"));
        sectionMap.put("BRKA_MAJ", List.of("Break","Fill In BA"));
        sectionMap.put("BRKB_MAJ", List.of("Break","Fill In BA"));
        sectionMap.put("BRKC_MAJ", List.of("Break","Fill In BA"));
        sectionMap.put("BRKD_MAJ", List.of("Break","Fill In BA"));
    }
    /**
     * Each Ketron section has one Korg name, which is the section code followed by "cv1". All four
     * breaks share "brcv1".
     */
    private static void setMapKetronToKorg()
    {
        sectionMap.put("ARRA_MAJ", List.of("v1cv1"));
        sectionMap.put("ARRB_MAJ", List.of("v2cv1"));
        sectionMap.put("ARRC_MAJ", List.of("v3cv1"));
        sectionMap.put("ARRD_MAJ", List.of("v4cv1"));
        sectionMap.put("FILA_MAJ", List.of("f1cv1"));
        sectionMap.put("FILB_MAJ", List.of("f2cv1"));
        sectionMap.put("FILC_MAJ", List.of("f3cv1"));
        sectionMap.put("FILD_MAJ", List.of("f4cv1"));
        sectionMap.put("INT1_MAJ", List.of("i1cv1"));
        sectionMap.put("INT2_MAJ", List.of("i2cv1"));
        sectionMap.put("INT3_MAJ", List.of("i3cv1"));
        sectionMap.put("END1_MAJ", List.of("e1cv1"));
        sectionMap.put("END2_MAJ", List.of("e2cv1"));
        sectionMap.put("END3_MAJ", List.of("e3cv1"));
        sectionMap.put("BRKA_MAJ", List.of("brcv1"));
        sectionMap.put("BRKB_MAJ", List.of("brcv1"));
        sectionMap.put("BRKC_MAJ", List.of("brcv1"));
        sectionMap.put("BRKD_MAJ", List.of("brcv1"));
    }
    /**
     * Notes come from styleFile, while sourceKst supplies the header bytes and the track layout.
     * outputKst is written only at the end, so an exception before then leaves it untouched.
     */
    public static void replaceNotesPreservingStructure(File styleFile, File sourceKst, File outputKst) throws Exception {

        // A name ending in "sty"/"STY" or "prs"/"PRS" takes the Yamaha map. Any other name, also
        // one ending in another case such as "x.Sty", takes the Korg map.
        if(!styleFile.getName().endsWith("STY") && !styleFile.getName().endsWith("sty")
                && !styleFile.getName().endsWith("PRS") && !styleFile.getName().endsWith("prs"))
        {
            setMapKetronToKorg();
        }
        else {
            setMapKetronToYamaha();
        }

        // The whole template is kept in memory because its bytes before MThd are copied to the
        // output unchanged.
        byte[] original = readAllBytes(sourceKst);


        int midiStart = findMidiHeaderOffset(original);
        if (midiStart == -1) throw new IOException("MThd nu găsit în temp.kst");

        Sequence inputSeq;

        // A plain Standard MIDI File is parsed directly. If the library cannot parse the file, for
        // example because other data comes before MThd, the fallback parses from the first MThd
        // onward.
        try {
            inputSeq = MidiSystem.getSequence(styleFile);
        } catch (Exception ex) {
            inputSeq = extractMidiSequence(styleFile);
        }


        Sequence sourceSeq = extractMidiSequence(sourceKst);

        // The result uses the style's resolution, while the template's non-note events keep their
        // own ticks.
        Sequence resultSeq = new Sequence(Sequence.PPQ, inputSeq.getResolution());

        // === Parse input MIDI ===
        Map<String,List<MidiEvent>> inputMarkerMap = new HashMap<>();
        // Holds the style's tempo, key signature and time signature events in tick order. They are
        // taken one at a time as the template's matching events are met.
        List<MidiEvent> inputControlList = new ArrayList<>();

        // Collects, for each 0x06 marker text, the marker event followed by the note events after
        // it. The events of all tracks are read in tick order, so markers kept in one track head
        // the notes of the others. Notes before the first marker are dropped. A repeated marker
        // text starts no new list, so its notes join the most recent list. A marker with no notes
        // is removed when the next marker begins.
        String markerText = "";
        List<MidiEvent> midiEventList = new ArrayList<>();
        List<MidiEvent> inputEvents = new ArrayList<>();
        for (Track track : inputSeq.getTracks()) {
            for (int i = 0; i < track.size(); i++) inputEvents.add(track.get(i));
        }
        // List.sort is stable, so at one tick the events keep their track order.
        inputEvents.sort(Comparator.comparingLong(MidiEvent::getTick));
        for (MidiEvent ev : inputEvents) {
            MidiMessage msg = ev.getMessage();
            if (msg instanceof ShortMessage sm) {
                int cmdInput = sm.getCommand();
                if (cmdInput == ShortMessage.NOTE_ON || cmdInput == ShortMessage.NOTE_OFF) {
                    midiEventList.add(ev);
                }
            } else if (msg instanceof MetaMessage meta) {
                if (meta.getType() == 0x06) {  // META marker
                    if (!markerText.isEmpty() && inputMarkerMap.get(markerText).size() == 1)
                        inputMarkerMap.remove(markerText);
                    // The marker text is decoded with the platform's default charset, and it must
                    // match the sectionMap values exactly.
                    markerText = new String(meta.getData());
                    if(inputMarkerMap.get(markerText)==null)
                    {
                        midiEventList=new ArrayList<>();
                        midiEventList.add(ev);
                        inputMarkerMap.put(markerText,midiEventList);
                    }
                } else if ( meta.getType() == 0x51 || meta.getType() == 0x59 || meta.getType() == 0x58 ) {
                    // reține SetTempo, KeySignature și TimeSignature
                    inputControlList.add(ev);
                }
            }
        }

        // position is the next free tick in the output. relativeTick is the style tick of the last
        // copied event. unit is the style's ticks per quarter note.
        long relativeTick = 0L;
        long position = 0L;
        long unit=inputSeq.getResolution();

        int index=0;

            // position is not reset between tracks, so sections met in a later template track are
            // placed after those already placed.
            for (Track track : sourceSeq.getTracks())
            {
                Track newTrack = resultSeq.createTrack();
                for (int i =0; i < track.size(); i++) {
                    MidiEvent ev=track.get(i);
                    MidiMessage msg = ev.getMessage();
                    // The template's notes are dropped. Its other channel messages, such as
                    // program changes and controllers, keep their original ticks.
                    if (msg instanceof ShortMessage sm)
                    {
                        int cmd = sm.getCommand();
                        if(cmd==ShortMessage.NOTE_ON || cmd==ShortMessage.NOTE_OFF)
                        {
                            continue;
                        }
                        else
                        {
                            newTrack.add(ev);
                        }
                    }
                    else if(msg instanceof MetaMessage meta)
                    {
                        if (meta.getType()==0x06) {
                            String templateMarkerText=new String(meta.getData());
                            // A marker text with no map entry is kept and followed by a silent
                            // span, as in the last branch below.
                            List<String> styleMarkers= sectionMap.get(templateMarkerText);
                                if(styleMarkers!=null )
                                {
                                    // Set once a candidate has written notes after the template
                                    // marker. Later candidates then leave the marker where it is.
                                    boolean notesWritten=false;
                                    for(String styleMarker:styleMarkers)
                                    {
                                        List<MidiEvent> midiEvents=inputMarkerMap.get(styleMarker);
                                        if(midiEvents!=null)
                                        {
                                            // The first list element is the style's marker. The
                                            // template marker is placed at position in its place,
                                            // unless an earlier candidate's notes already follow it,
                                            // and relativeTick anchors note offsets to the style
                                            // marker's tick.
                                            boolean marker=true;
                                            for(MidiEvent inputMidiEvent:midiEvents)
                                            {
                                                if(marker)
                                                {
                                                    if(!notesWritten) {
                                                        ev.setTick(position);
                                                        newTrack.add(ev);
                                                    }
                                                    marker=false;
                                                    relativeTick=inputMidiEvent.getTick();
                                                    continue;
                                                }
                                                ShortMessage newMsg=new ShortMessage();
                                                // Only note events follow the first list element, so
                                                // this cast holds.
                                                ShortMessage sm1=(ShortMessage) inputMidiEvent.getMessage();
                                                int channel=sm1.getChannel();
                                                // Written channel = mapped value - 2. This maps 9→3,
                                                // 10→4, 11→5, 12→6, 13→9 and 14→10. Channels 0 to 8
                                                // and 15 are unchanged; the default branch keeps
                                                // those the cases do not name.
                                                switch (channel + 2) {
                                                    case 9 ->
                                                            channel = 9;
                                                    case 10 ->
                                                            channel = 10;
                                                    case 11 ->
                                                            channel = 5;
                                                    case 12 ->
                                                            channel = 6;
                                                    case 13 ->
                                                            channel = 7;
                                                    case 14 ->
                                                            channel = 8;
                                                    case 15 ->
                                                            channel = 11;
                                                    case 16 ->
                                                            channel = 12;
                                                    default ->
                                                            channel += 2;
                                                }


                                                // Each note is placed at the same distance from the
                                                // previous one as in the style. With the style
                                                // marker at 1920 and notes at 1920 and 2160,
                                                // starting from position 0, the notes land at 0 and
                                                // 240.
                                                position+=inputMidiEvent.getTick()-relativeTick;
                                                relativeTick=inputMidiEvent.getTick();
                                                // The command and both data bytes are kept, so a
                                                // note-on with velocity 0 stays one.
                                                newMsg.setMessage(sm1.getCommand(),channel-2,sm1.getData1(),sm1.getData2());
                                                MidiEvent midiEvent=new MidiEvent(newMsg,position);
                                                newTrack.add(midiEvent);
                                                notesWritten=true;
                                            }
                                            // Rounds position up to the next multiple of unit.
                                            // With unit 480, 2500 becomes 6 * 480 = 2880, while
                                            // 2880 stays as it is.
                                            long units=position/unit;
                                            if(position%unit!=0)
                                            {
                                                position+=(units+1)*unit-(position);
                                            }
                                        }
                                        else
                                        {
                                            // The style lacks this section, so a silent span of 4 *
                                            // unit ticks is reserved. The marker is placed at its
                                            // start unless an earlier candidate's notes follow it.
                                            if(!notesWritten) {
                                                ev.setTick(position);
                                                newTrack.add(ev);
                                            }
                                            // 4 * unit is four quarter notes at the style's
                                            // resolution.
                                            position+=4*unit;
                                        }

                                    }

                                }
                                else
                                {
                                    // The marker is moved to position, and four quarter notes of
                                    // silence follow it.
                                    ev.setTick(position);
                                    newTrack.add(ev);
                                    position+=4*unit;
                                }



                        }
                        else if ( meta.getType() == 0x51 || meta.getType() == 0x59 || meta.getType() == 0x58 )
                        {
                            // The style's control events replace the template's in order and bring
                            // their own style ticks. A template with more such events than the
                            // style makes get throw IndexOutOfBoundsException.
                            newTrack.add(inputControlList.get(index++));
                        }
                        else {
                            // Other meta events, such as track names, stay at their template
                            // ticks.
                            newTrack.add(ev);
                        }
                    }
                    else {
                        newTrack.add(ev);
                    }

            }
        }
        ByteArrayOutputStream midiOut = new ByteArrayOutputStream();
        // Type 0 is the single-track MIDI file format, so the library writes this only when the
        // template has exactly one track.
        MidiSystem.write(resultSeq, 0, midiOut);
        byte[] midiData = midiOut.toByteArray();

        ByteArrayOutputStream finalOut = new ByteArrayOutputStream();
        // The template's bytes before MThd are kept. Everything from MThd to the end is replaced
        // by the new MIDI data.
        finalOut.write(original, 0, midiStart);
        finalOut.write(midiData);

        try (FileOutputStream fos = new FileOutputStream(outputKst)) {
            finalOut.writeTo(fos);
        }
    }

    /**
     * Reads the file in 4096-byte chunks until read returns -1. Both streams close on exit.
     */
    private static byte[] readAllBytes(File file) throws IOException
    {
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

    /**
     * Returns the index of the first "MThd", for example 128 if the header follows a 128-byte
     * prefix. It returns -1 when the text is absent or the array is shorter than four bytes.
     */
    private static int findMidiHeaderOffset(byte[] data) {
        for (int i = 0; i < data.length - 3; i++) {
            if (data[i] == 'M' && data[i+1] == 'T' && data[i+2] == 'h' && data[i+3] == 'd') {
                return i;
            }
        }
        return -1;
    }
    /**
     * Any bytes before the first MThd are skipped, so a MIDI file inside another container can be
     * parsed. Everything from MThd to the end of the file goes to the parser.
     */
    public static Sequence extractMidiSequence (File stgFile) throws Exception
    {
        byte[] allBytes = readAllBytes(stgFile);
        int offset = findMidiHeaderOffset(allBytes);
        if (offset == -1) throw new IOException("MIDI header (MThd) not found in .stg file");

        byte[] midiData = new byte[allBytes.length - offset];
        System.arraycopy(allBytes, offset, midiData, 0, midiData.length);
        return MidiSystem.getSequence(new ByteArrayInputStream(midiData));
    }

    /**
     * Scans the events whose ticks fall in the closed range from tickStart to tickEnd. Open notes
     * are tracked by key number only, so the same key on two channels counts as one. Each key
     * still open at the end gets a note-off at tickEnd on the channel of its last note-on.
     */
    public static void closeUnfinishedNotes(Track track, long tickStart, long tickEnd) throws InvalidMidiDataException {
        // Map: notă (0-127) → MidiEvent de tip NOTE_ON activ
        Map<Integer, MidiEvent> openNotes = new HashMap<>();

        for (int i = 0; i < track.size(); i++) {
            MidiEvent event = track.get(i);
            long tick = event.getTick();

            if (tick < tickStart || tick > tickEnd) continue;

            MidiMessage msg = event.getMessage();
            if (msg instanceof ShortMessage sm) {
                int cmd = sm.getCommand();
                int note = sm.getData1();
                int velocity = sm.getData2();

                if (cmd == ShortMessage.NOTE_ON && velocity > 0) {
                    // A later note-on of the same key replaces the earlier one, so one note-off
                    // closes both.
                    openNotes.put(note, event);
                } else if (cmd == ShortMessage.NOTE_OFF || (cmd == ShortMessage.NOTE_ON && velocity == 0)) {
                    openNotes.remove(note);
                }
            }
        }

        for (Map.Entry<Integer, MidiEvent> entry : openNotes.entrySet()) {
            int note = entry.getKey();
            ShortMessage noteOff = new ShortMessage();
            noteOff.setMessage(ShortMessage.NOTE_OFF, ((ShortMessage) entry.getValue().getMessage()).getChannel(), note, 0);
            MidiEvent offEvent = new MidiEvent(noteOff, tickEnd);
            track.add(offEvent);
            System.out.println("Închis forțat nota " + note + " la tick " + tickEnd);
        }
    }
    /**
     * Adds 16 * 128 = 2048 note-off events, all at the same tick.
     */
    public static void forceAllNotesOffAllChannels(Track track, long tick) throws InvalidMidiDataException {
        for (int channel = 0; channel < 16; channel++) {
            for (int note = 0; note < 128; note++) {
                ShortMessage noteOff = new ShortMessage();
                noteOff.setMessage(ShortMessage.NOTE_OFF, channel, note, 0);
                track.add(new MidiEvent(noteOff, tick));
            }
        }
    }
}
