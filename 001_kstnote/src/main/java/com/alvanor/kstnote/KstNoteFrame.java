/*
 * Shows a small dark-themed Swing window whose button converts either one chosen style file or
 * every file in a chosen folder into .kst files. Each conversion calls
 * KstNoteProcessor.replaceNotesPreservingStructure with a template named temp.kst in the working
 * directory. Each conversion then appends a success or error line to the read-only log area.
 * Conversions run inside the button's listener, one after another.
 */
package com.alvanor.kstnote;

import com.formdev.flatlaf.FlatDarkLaf;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class KstNoteFrame extends JFrame {

    public KstNoteFrame() {
        // The look and feel is set before any component is created so that the components pick it
        // up. If it fails, only a stack trace is printed and the default look stays.
        try {
            UIManager.setLookAndFeel(new FlatDarkLaf());
        } catch (
                Exception ex) {
            ex.printStackTrace();
        }
        setSize(500, 200);
        // Without decorations the window has no title bar or close box, so the Exit button is how
        // the user closes it.
        setUndecorated(true);
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setLocationRelativeTo(null);
        // A GridLayout built with no arguments puts every component in one row. It ignores the
        // BorderLayout constraints passed to add, so the panel, button, log and Exit button sit
        // side by side in the order they are added.
        setLayout(new GridLayout());
        JPanel jPanel = new JPanel();
        JLabel jLabel = new JLabel();
        jLabel.setText("Ketron");
        jLabel.setSize(jLabel.getWidth(), 30);
        jPanel.add(jLabel);
        add(jPanel, BorderLayout.NORTH);
        JButton button = new JButton("Selectează stil Yamaha/Korg or folder");
        JTextArea log = new JTextArea();
        log.setEditable(false);

        // The conversion runs on the event dispatch thread, so the window does not repaint until
        // every chosen file has been processed.
        button.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            // A style file or a whole folder can be chosen, as the button's label says.
            chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
            int result = chooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                // A chosen file is converted alone, beside it; a chosen folder is converted whole.
                File input = chooser.getSelectedFile();
                if (!input.isDirectory()) {
                    // The regex drops only the last extension, so "Pop.v2.sty" becomes
                    // "Pop.v2.kst". A name with no dot keeps its whole name and gets ".kst" added.
                    File output = new File(input.getParent(),
                            input.getName().replaceFirst("\\.[^.]+$", "") + ".kst");

                    try {
                        // temp.kst is resolved against the working directory. It is the template
                        // whose header and non-note events the output keeps.
                        KstNoteProcessor.replaceNotesPreservingStructure(input, new File("temp.kst"), output);
                        log.append("✔ Salvat: " + output.getName() + "\n");
                    } catch (Exception ex) {
                        log.append("✘ Eroare: " + ex.getMessage() + "\n");
                    }
                } else {
                    File[] files = input.listFiles();
                    // Output goes to a "Ketron" subfolder of the input folder, created here when
                    // missing.
                    new File(input, "Ketron").mkdirs();
                    for (File file : files) {
                        // Subfolders, including the Ketron output folder itself, are skipped here.
                        if (file.isFile()) {
                            // Each file succeeds or fails on its own, and errors are logged while
                            // the loop continues.
                            File output = new File(file.getParent() + "/Ketron",
                                    file.getName().replaceFirst("\\.[^.]+$", "") + ".kst");
                            try {
                                KstNoteProcessor.replaceNotesPreservingStructure(file, new File("temp.kst"), output);
                                log.append("✔ Done: " + output.getName() + "\n");
                            } catch (Exception ex) {
                                log.append("✘ Error: " + output.getName() + " : " + ex.getMessage() + "\n");
                            }
                        }
                    }
                }

            }
        });
        add(button);
        JScrollPane jScrollPane = new JScrollPane(log);
        add(jScrollPane);
        JButton exit = new JButton("Exit");
        exit.addActionListener(e -> {
            System.exit(0);
        });
        add(exit, BorderLayout.SOUTH);

    }

    /**
     * The frame is built and shown on the event dispatch thread.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new KstNoteFrame().setVisible(true));
    }
}
