/*
 * Reads 17 zone records from the key map file and uses them to cut the sample file into separate
 * WAV files. Each record is 32 bytes, and the records start at byte 512. A record gives a key
 * range, a velocity range, a root key and a little-endian start and length that point into the
 * sample file. main reads each record, copies that byte range out of the sample file, hands it to
 * saveAsWav and adds one row per zone to a CSV file.
 */
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class KorgPCMExtractor {

    public static void main(String[] args) throws Exception {
        File pcmFile = new File("RAM01.PCM");
        File kmpFile = new File("RAM.KMP");
        File outputDir = new File("extracted_wavs");
        outputDir.mkdirs();

        File csvFile = new File(outputDir, "samples_metadata.csv");
        PrintWriter csvWriter = new PrintWriter(new FileWriter(csvFile));
        csvWriter.println("Index,RootKey,LoKey,HiKey,LoVel,HiVel,Start,Length,FileName");

        FileInputStream kmpStream = new FileInputStream(kmpFile);
        byte[] kmpData = kmpStream.readAllBytes();
        kmpStream.close();

        // The zone count is fixed, not read from the map file. The last record read is at 512 + 16
        // * 32 = 1024 and the reads reach byte 1043, so kmpData must hold at least 1044 bytes or
        // an ArrayIndexOutOfBoundsException is thrown.
        int zoneCount = 17;
        // The try closes both the CSV writer and the sample file, even when a read or a WAV write
        // throws.
        try (csvWriter; RandomAccessFile raf = new RandomAccessFile(pcmFile, "r")) {
            for (int i = 0; i < zoneCount; i++) {
                // For example, zone 2 starts at byte 576, and its start field is bytes 588 to 591.
                int offset = 512 + i * 32;
                int loKey = Byte.toUnsignedInt(kmpData[offset + 0]);
                int hiKey = Byte.toUnsignedInt(kmpData[offset + 1]);
                int rootKey = Byte.toUnsignedInt(kmpData[offset + 4]);
                int loVel = Byte.toUnsignedInt(kmpData[offset + 2]);
                int hiVel = Byte.toUnsignedInt(kmpData[offset + 3]);
                // The four bytes are read least significant first, so the bytes 00 10 00 00 give
                // 4096.
                int start = ByteBuffer.wrap(kmpData, offset + 12, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                int length = ByteBuffer.wrap(kmpData, offset + 16, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();

                // A zone with a negative start, an empty length or a range past the end of the
                // sample file gets no WAV and no CSV row, so the indexes in the output can have
                // gaps.
                if (start < 0 || length <= 0 || start + length > raf.length()) {
                    System.err.printf("[AVERTISMENT] Zona %d ignorată: start=%d, length=%d\n", i, start, length);
                    continue;
                }

                raf.seek(start);
                byte[] pcmData = new byte[length];
                raf.readFully(pcmData);

                // For example, zone 3 with root key 60 becomes "sample_03_60.wav".
                String fileName = String.format("sample_%02d_%d.wav", i, rootKey);
                File wavFile = new File(outputDir, fileName);
                saveAsWav(pcmData, wavFile);

                System.out.printf("Sample %2d extras: RootKey=%3d, Range=[%3d-%3d], Velocity=[%3d-%3d], Start=%6d, Len=%6d, File=%s\n",
                    i, rootKey, loKey, hiKey, loVel, hiVel, start, length, fileName);

                csvWriter.printf("%d,%d,%d,%d,%d,%d,%d,%d,%s\n",
                    i, rootKey, loKey, hiKey, loVel, hiVel, start, length, fileName);
            }
        }

        System.out.println("Metadatele au fost salvate în: " + csvFile.getAbsolutePath());
    }

    /**
     * The format is always 44100 Hz, 16-bit signed, mono, little-endian. The frame count is the
     * byte count halved, so a trailing odd byte is not counted: 1001 bytes give 500 frames.
     */
    public static void saveAsWav(byte[] rawData, File outFile) throws IOException {
        AudioFormat format = new AudioFormat(44100, 16, 1, true, false);
        ByteArrayInputStream bais = new ByteArrayInputStream(rawData);
        AudioInputStream audioInputStream = new AudioInputStream(bais, format, rawData.length / 2);
        AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, outFile);
    }
}
