/*
 * Swing window that creates a random DESede key, Base64-encodes it, encrypts that text with
 * GatewaySec, then shows the result and copies it to the system clipboard. The constructor builds
 * the label, text area and button and then generates a first key. Each button press replaces the
 * text and the clipboard contents with a new key. SymmetricEncryptedLock's constructor undoes this
 * string by calling GatewaySec.decrypt and then Base64.decode.
 */
package com.garvozo.ignition.common.licensing.runtimelock;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.GatewaySec;
import com.garvozo.ignition.common.util.SecurityUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Simple generator of new license keys, for encrypted oem resource locks.
 */
public class KeyGenApp extends JPanel {

    JTextArea textArea;
    
    /**
     * Create the GUI and show it.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame("OEM Lock Key Generator");
        frame.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        frame.setContentPane(new KeyGenApp());
        frame.pack();
        frame.setVisible(true);
    }
    
    
    public KeyGenApp() {
        super(new BorderLayout());
        setPreferredSize(new Dimension(500, 100));
        initComponents();
        
        // Must run after initComponents, because generateNewKey writes into textArea, which is
        // null until then.
        generateNewKey();
    }
    
    protected void initComponents() {
        
        add(new JLabel("<html>Once a key is generated, it's automatically placed on your clipboard. So, " +
                       "you can immediately go and paste it."), BorderLayout.NORTH);
        
        textArea = new JTextArea();
        add(new JScrollPane(textArea), BorderLayout.CENTER);
        
        JButton refresh = new JButton("Generate new key");
        refresh.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                generateNewKey();
            } 
        });
        
        add(refresh, BorderLayout.SOUTH);
        
    }
    
    
    protected void generateNewKey() {
        try {
            // The key bytes are Base64-encoded before encryption, which matches the
            // decrypt-then-decode order in SymmetricEncryptedLock.
            String newKey = GatewaySec.encrypt(Base64.encodeBytes(SecurityUtils.generateDESedKey()));
            textArea.setText(newKey);
            
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(newKey),
                    new ClipboardOwner() {
                        // The owner callback is empty, since losing the clipboard to another copy
                        // needs no handling.
                        public void lostOwnership(Clipboard clipboard, Transferable contents) {
                        }
                    });
            
        } catch(Exception e) {
            // On failure the exception text replaces the key in the text area. If the failure
            // comes before the clipboard call, the clipboard keeps its old contents.
            textArea.setText(e.toString());
        }
        
        
    }
}
