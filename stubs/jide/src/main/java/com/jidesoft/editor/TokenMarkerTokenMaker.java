// Part of the stand-in for JIDE's Code Editor (commercial, no registry serves it): lets a TokenMarker color an RSyntaxTextArea.
package com.jidesoft.editor;

import com.jidesoft.editor.tokenmarker.TokenMarker;
import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMakerBase;
import org.fife.ui.rsyntaxtextarea.TokenTypes;

import javax.swing.text.Segment;
import java.util.ArrayList;
import java.util.List;

/**
 * The RSyntaxTextArea token maker of a {@link TokenMarker}: each token id of the marker becomes a
 * token type of the text area, and a line that ends inside a token (state not 0) ends with an
 * empty token of that type, so that the next line starts in that state.
 */
class TokenMarkerTokenMaker extends TokenMakerBase {

    private static final int[] TYPES = {
        TokenTypes.IDENTIFIER,                  // 0 plain
        TokenTypes.COMMENT_EOL,                 // 1
        TokenTypes.COMMENT_MULTILINE,           // 2
        TokenTypes.LITERAL_STRING_DOUBLE_QUOTE, // 3
        TokenTypes.VARIABLE,                    // 4
        TokenTypes.ANNOTATION,                  // 5
        TokenTypes.RESERVED_WORD,               // 6
        TokenTypes.RESERVED_WORD_2,             // 7
        TokenTypes.FUNCTION,                    // 8
        TokenTypes.OPERATOR,                    // 9
        TokenTypes.ERROR_IDENTIFIER,            // 10
    };

    private final TokenMarker marker;

    TokenMarkerTokenMaker(TokenMarker marker) {
        this.marker = marker;
    }

    private static int typeOf(int id) {
        return id >= 0 && id < TYPES.length ? TYPES[id] : TokenTypes.IDENTIFIER;
    }

    private static byte stateOf(int type) {
        for (int i = 1; i < TYPES.length; i++) {
            if (TYPES[i] == type) {
                return (byte) i;
            }
        }
        return 0;
    }

    @Override
    public Token getTokenList(Segment text, int initialTokenType, int startOffset) {
        resetTokenList();
        List<int[]> tokens = new ArrayList<>();
        byte end = marker.markLine(stateOf(initialTokenType), text, 0, tokens);
        int offset = text.offset;
        int limit = text.offset + text.count;
        for (int[] t : tokens) {
            int length = Math.min(t[0], limit - offset);
            if (length <= 0) {
                break;
            }
            addToken(text, offset, offset + length - 1, typeOf(t[1]), startOffset + offset - text.offset);
            offset += length;
        }
        if (offset < limit) {
            addToken(text, offset, limit - 1, TokenTypes.IDENTIFIER, startOffset + offset - text.offset);
        }
        if (end == 0) {
            addNullToken();
        } else {
            addToken(text, limit, limit - 1, typeOf(end), startOffset + limit - text.offset);
        }
        return firstToken;
    }

    @Override
    public boolean getCurlyBracesDenoteCodeBlocks(int languageIndex) {
        return false;
    }
}
