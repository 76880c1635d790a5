package com.alvanor.kstnote;

import com.formdev.flatlaf.FlatDarkLaf;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.StyleContext;

public class MainWindow extends JFrame {
    public JPanel rootPanel;
    private JButton yamahaStyleButton;
    private JButton convertFromKORGMidiFilesButton;
    private JTextArea logTextArea;
    private JButton loadTemplateKSTStyleButton;
    private JTabbedPane tabbedPane;
    private JButton donateButton;


    public MainWindow() {
        $$$setupUI$$$();

        logTextArea.append("The converted file will be saved in same folder with orginal file.\n");
        logTextArea.append("Import a KST template file or keep the file that is already imported by default.\n");
        logTextArea.append("Choose a Yamaha style or midi exported from Korg to convert into kst style..\n");

        yamahaStyleButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        yamahaStyleButton.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setMultiSelectionEnabled(true);
            FileNameExtensionFilter filter = new FileNameExtensionFilter("Yamaha styles (.sty, .prs)", "sty", "prs");
            chooser.setFileFilter(filter);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            int result = chooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                File[] files = chooser.getSelectedFiles();
                for (File file : files) {
                    if (file.isFile()) {
                        File output = new File(file.getParent(), file.getName().replaceFirst("\\.[^.]+$", "") + ".kst");
                        try {
                            KstNoteProcessor.replaceNotesPreservingStructure(file, new File("Templates/template.kst"), output);
                            logTextArea.append("✔ Done: " + output.getName() + "\n");
                        } catch (Exception ex) {
                            logTextArea.append("✘ Error: " + output.getName() + " : " + ex.getMessage() + "\n");
                        }
                    }
                }
            }
        });

        convertFromKORGMidiFilesButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        convertFromKORGMidiFilesButton.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setMultiSelectionEnabled(true);
            FileNameExtensionFilter filter = new FileNameExtensionFilter("Korg midi files (.mid, .midi)", "mid", "midi");
            chooser.setFileFilter(filter);
            chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

            int result = chooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                File[] files = chooser.getSelectedFiles();
                for (File file : files) {
                    if (file.isFile()) {
                        File output = new File(file.getParent(), file.getName().replaceFirst("\\.[^.]+$", "") + ".kst");
                        try {
                            KstNoteProcessor.replaceNotesPreservingStructure(file, new File("Templates/template.kst"), output);
                            logTextArea.append("✔ Done: " + output.getName() + "\n");
                        } catch (Exception ex) {
                            logTextArea.append("✘ Error: " + output.getName() + " : " + ex.getMessage() + "\n");
                        }
                    }
                }
            }
        });

        loadTemplateKSTStyleButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        loadTemplateKSTStyleButton.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();

            int result = chooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                File input = chooser.getSelectedFile();
                try {

                    Path sourcePath = Paths.get(input.getAbsolutePath());
                    String currentDir = System.getProperty("user.dir");
                    Path destinationPath = Paths.get(currentDir, "Templates/template.kst");
                    java.nio.file.Files.createDirectories(destinationPath.getParent());

                    java.nio.file.Files.copy(sourcePath, destinationPath, StandardCopyOption.REPLACE_EXISTING);
                    logTextArea.append("✔ Saved: " + destinationPath.getFileName() + "\n");

                } catch (Exception ex) {
                    logTextArea.append("✘ Error: " + ex.getMessage() + "\n");
                }
            }
        });

        donateButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        donateButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Open default web browser with the specified URL
                try {
                    Desktop.getDesktop().browse(new URI("http://donate.example/supporter"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            try {
                UIManager.setLookAndFeel(new FlatDarkLaf());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            MainWindow window = new MainWindow();
            window.setContentPane(window.rootPanel);
            window.setDefaultCloseOperation(EXIT_ON_CLOSE);
            window.pack();
            window.setLocationRelativeTo(null);
            window.setVisible(true);
        });
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        rootPanel = new JPanel();
        rootPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        rootPanel.setPreferredSize(new Dimension(600, 300));
        tabbedPane = new JTabbedPane();
        tabbedPane.setToolTipText("");
        rootPanel.add(tabbedPane, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(200, 200), null));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(7, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
        tabbedPane.addTab("Ketron", null, panel1, null);
        loadTemplateKSTStyleButton = new JButton();
        loadTemplateKSTStyleButton.setActionCommand("<html><br><b color=yellow>KETRON TEMPLATE</b><br>Style based on all style will be done.</html>");
        loadTemplateKSTStyleButton.setBackground(new Color(-13684686));
        loadTemplateKSTStyleButton.setBorderPainted(false);
        loadTemplateKSTStyleButton.setEnabled(true);
        loadTemplateKSTStyleButton.setFocusPainted(true);
        loadTemplateKSTStyleButton.setFocusable(true);
        Font loadTemplateKSTStyleButtonFont = this.$$$getFont$$$(null, -1, -1, loadTemplateKSTStyleButton.getFont());
        if (loadTemplateKSTStyleButtonFont != null) loadTemplateKSTStyleButton.setFont(loadTemplateKSTStyleButtonFont);
        loadTemplateKSTStyleButton.setHorizontalAlignment(2);
        loadTemplateKSTStyleButton.setHorizontalTextPosition(0);
        loadTemplateKSTStyleButton.setInheritsPopupMenu(true);
        loadTemplateKSTStyleButton.setLabel("<html><br><b color=white>KETRON TEMPLATE</b><br>Style based on all style will be done.</html>");
        loadTemplateKSTStyleButton.setOpaque(true);
        loadTemplateKSTStyleButton.setSelected(false);
        loadTemplateKSTStyleButton.setText("<html><br><b color=white>KETRON TEMPLATE</b><br>Style based on all style will be done.</html>");
        loadTemplateKSTStyleButton.setVerticalAlignment(0);
        loadTemplateKSTStyleButton.setVerticalTextPosition(0);
        panel1.add(loadTemplateKSTStyleButton, new GridConstraints(0, 0, 3, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(50, 70), null));
        yamahaStyleButton = new JButton();
        yamahaStyleButton.setBackground(new Color(-13684686));
        yamahaStyleButton.setBorderPainted(false);
        yamahaStyleButton.setFocusable(true);
        Font yamahaStyleButtonFont = this.$$$getFont$$$(null, -1, -1, yamahaStyleButton.getFont());
        if (yamahaStyleButtonFont != null) yamahaStyleButton.setFont(yamahaStyleButtonFont);
        yamahaStyleButton.setHideActionText(true);
        yamahaStyleButton.setHorizontalAlignment(2);
        yamahaStyleButton.setHorizontalTextPosition(11);
        yamahaStyleButton.setIconTextGap(4);
        yamahaStyleButton.setInheritsPopupMenu(false);
        yamahaStyleButton.setLabel("<html><b color=white>YAMAHA </b><br> Styles to convert based on template</html>");
        yamahaStyleButton.setText("<html><b color=white>YAMAHA </b><br> Styles to convert based on template</html>");
        panel1.add(yamahaStyleButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, 25), null));
        convertFromKORGMidiFilesButton = new JButton();
        convertFromKORGMidiFilesButton.setBackground(new Color(-13684686));
        convertFromKORGMidiFilesButton.setBorderPainted(false);
        convertFromKORGMidiFilesButton.setFocusable(true);
        Font convertFromKORGMidiFilesButtonFont = this.$$$getFont$$$(null, -1, -1, convertFromKORGMidiFilesButton.getFont());
        if (convertFromKORGMidiFilesButtonFont != null) convertFromKORGMidiFilesButton.setFont(convertFromKORGMidiFilesButtonFont);
        convertFromKORGMidiFilesButton.setHideActionText(true);
        convertFromKORGMidiFilesButton.setHorizontalAlignment(2);
        convertFromKORGMidiFilesButton.setLabel("<html><b color=white>KORG </b><br>Midi files to convert based on template</html>");
        convertFromKORGMidiFilesButton.setText("<html><b color=white>KORG </b><br>Midi files to convert based on template</html>");
        panel1.add(convertFromKORGMidiFilesButton, new GridConstraints(1, 1, 2, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(100, 25), null));
        logTextArea = new JTextArea();
        logTextArea.setEditable(false);
        logTextArea.setText("");
        panel1.add(logTextArea, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(150, 50), null));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
        panel1.add(panel2, new GridConstraints(4, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final Spacer spacer1 = new Spacer();
        panel2.add(spacer1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
        donateButton = new JButton();
        donateButton.setActionCommand("Button");
        donateButton.setBorderPainted(false);
        donateButton.setFocusable(true);
        donateButton.setLabel("Donate");
        donateButton.setText("Donate");
        panel2.add(donateButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return rootPanel;
    }

    private Font $$$getFont$$$(String fontName, int style, int size, Font currentFont) {
        if (currentFont == null) return null;
        String resultName;
        if (fontName == null) {
            resultName = currentFont.getName();
        } else {
            Font testFont = new Font(fontName, Font.PLAIN, 10);
            if (testFont.canDisplay('a') && testFont.canDisplay('1')) {
                resultName = fontName;
            } else {
                resultName = currentFont.getName();
            }
        }
        Font font = new Font(resultName, style >= 0 ? style : currentFont.getStyle(), size >= 0 ? size : currentFont.getSize());
        boolean isMac = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).startsWith("mac");
        Font fontWithFallback = isMac ? new Font(font.getFamily(), font.getStyle(), font.getSize()) : new StyleContext().getFont(font.getFamily(), font.getStyle(), font.getSize());
        return fontWithFallback instanceof FontUIResource ? fontWithFallback : new FontUIResource(fontWithFallback);
    }

}
