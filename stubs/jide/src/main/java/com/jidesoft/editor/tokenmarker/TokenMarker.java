// Stand-in for com.jidesoft.editor.tokenmarker.TokenMarker (JIDE Code Editor, commercial, no registry serves it): splits each line of code into colored tokens.
package com.jidesoft.editor.tokenmarker;

import javax.swing.text.Segment;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits a line of text into tokens. A subclass implements {@link #markTokensImpl(byte, Segment, int)}:
 * it gets the state the previous line ended in (0 for none), calls {@link #addToken(int, byte)} for
 * each run of the line in order, and returns the state the line ends in (0, or the id of a token
 * that goes on to the next line, like an unclosed string). Token ids: 0 plain, 1 comment,
 * 2 second comment kind, 3 string, 4 second literal kind, 5 label, 6 keyword, 7 second keyword
 * kind, 8 third keyword kind, 9 operator, 10 invalid.
 */
public abstract class TokenMarker {

    public static final byte NULL = 0;
    public static final byte COMMENT1 = 1;
    public static final byte COMMENT2 = 2;
    public static final byte LITERAL1 = 3;
    public static final byte LITERAL2 = 4;
    public static final byte LABEL = 5;
    public static final byte KEYWORD1 = 6;
    public static final byte KEYWORD2 = 7;
    public static final byte KEYWORD3 = 8;
    public static final byte OPERATOR = 9;
    public static final byte INVALID = 10;

    private List<int[]> tokens;

    protected abstract byte markTokensImpl(byte token, Segment line, int lineIndex);

    /**
     * Adds the next token of the line being marked.
     */
    protected void addToken(int length, byte id) {
        if (length > 0 && tokens != null) {
            tokens.add(new int[]{length, id});
        }
    }

    /**
     * Marks one line.
     *
     * @param tokensOut receives {length, id} for each token, in order
     * @return the state the line ends in
     */
    public synchronized byte markLine(byte state, Segment line, int lineIndex, List<int[]> tokensOut) {
        tokens = new ArrayList<>();
        try {
            byte end = markTokensImpl(state, line, lineIndex);
            tokensOut.addAll(tokens);
            return end;
        } finally {
            tokens = null;
        }
    }
}
