/*
 * Runs the extractor end to end. It writes a sample map with three zones and a 300-byte PCM file
 * into a temporary folder, starts the extractor's main class in a child JVM with that folder as
 * its working directory, and then checks the WAV files and CSV left in extracted_wavs. Each zone
 * whose bytes fit inside the PCM gives one WAV and one CSV row, and the zone that overruns it
 * gives neither.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KorgPCMExtractorTest {

    @Test
    void writesOneWavAndOneCsvRowPerGoodZoneAndSkipsAZonePastThePcm(@TempDir Path dir) throws Exception {
        // There are 512 bytes before the zone records, then room for 17 records of 32 bytes; only
        // the first three are filled.
        ByteBuffer kmp = ByteBuffer.allocate(512 + 17 * 32).order(ByteOrder.LITTLE_ENDIAN);
        zone(kmp, 0, 48, 0, 200);
        zone(kmp, 1, 60, 200, 100);
        zone(kmp, 2, 72, 250, 100); // 250 + 100 runs past the 300-byte PCM
        Files.write(dir.resolve("RAM.KMP"), kmp.array());
        Files.write(dir.resolve("RAM01.PCM"), new byte[300]);

        // The child JVM gets this test's classpath and uses the temp folder holding RAM.KMP and
        // RAM01.PCM as its working directory.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "KorgPCMExtractor")
                .directory(dir.toFile()).inheritIO().start();
        assertEquals(0, p.waitFor());

        File out = dir.resolve("extracted_wavs").toFile();
        // The frame count is half the byte length: 200 bytes give 100 frames and 100 bytes give
        // 50.
        assertEquals(100, AudioSystem.getAudioFileFormat(new File(out, "sample_00_48.wav")).getFrameLength());
        assertEquals(50, AudioSystem.getAudioFileFormat(new File(out, "sample_01_60.wav")).getFrameLength());
        assertFalse(new File(out, "sample_02_72.wav").exists());
        List<String> csv = Files.readAllLines(new File(out, "samples_metadata.csv").toPath());
        assertEquals(List.of("Index,RootKey,LoKey,HiKey,LoVel,HiVel,Start,Length,FileName",
                "0,48,36,84,1,127,0,200,sample_00_48.wav",
                "1,60,36,84,1,127,200,100,sample_01_60.wav"), csv);
        assertEquals(3, out.list().length);
    }

    /**
     * Fills record i at 512 + i * 32. Key range 36 to 84 and velocity range 1 to 127 go in its
     * first four bytes, the root key at +4, and little-endian start and length at +12 and +16; the
     * CSV echoes these values back.
     */
    private static void zone(ByteBuffer kmp, int i, int rootKey, int start, int length) {
        int offset = 512 + i * 32;
        kmp.put(offset, (byte) 36).put(offset + 1, (byte) 84).put(offset + 2, (byte) 1).put(offset + 3, (byte) 127);
        kmp.put(offset + 4, (byte) rootKey).putInt(offset + 12, start).putInt(offset + 16, length);
    }
}
