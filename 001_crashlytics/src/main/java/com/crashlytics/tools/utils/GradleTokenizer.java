/*
 * Splits Gradle build text into tokens: each is a run of non-whitespace text or one special
 * symbol, with the whitespace before it kept, so summing token lengths gives offsets into the
 * data. The next token is read ahead after every move, so peek shows it and next returns it.
 * setPosition restarts reading at any offset, and extractString reads a quoted string straight
 * from the data.
 */
package com.crashlytics.tools.utils;

import com.crashlytics.tools.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class GradleTokenizer {
    private final String _data;

    /**
     * String openers that extractString accepts; matches compares them exactly against the trimmed
     * opening token.
     */
    public static enum QuoteType {
        SINGLE_QUOTES("'"), DOUBLE_QUOTES("\""), TRIPLE_QUOTES("\"\"\"");

        private String _quoteString;

        private QuoteType(final String quoteString) {
            _quoteString = quoteString;
        }

        public boolean matches(final String possibleQuoteString) {
            return _quoteString.equals(possibleQuoteString);
        }
    }

    /**
     * Read-ahead state: where the token that peek shows ends, and how many characters of a special
     * symbol at that offset are still to be taken into the next token.
     */
    private int _cachedCurrentPosition = 0;
    private int _cachedNumToIncludeInNextToken = 0;
    private int _currentNumToIncludeInNextToken = 0;
    private String _cachedNext = null;

    private int _currentPosition = 0;

    public GradleTokenizer(final String data) {
        _data = data;
        reset();
    }

    public static GradleTokenizer create(File buildFile) throws IOException {
        return new GradleTokenizer(FileUtils.fileToString(buildFile));
    }

    /**
     * Returns the current position for the tokenizer.
     * 
     * @return The current position.
     */
    public int getPosition() {
        return _currentPosition;
    }

    public String getContents() {
        return _data;
    }

    /**
     * Resets the tokenizer to the beginning of the data stream.
     */
    public void reset() {
        setPosition(0);
    }

    /**
     * Sets the position of the gradle tokenizer to {@code newPosition}.
     * 
     * @param newPosition
     *            The new absolute position to move the tokenizer to.
     */
    public void setPosition(int newPosition) {
        // Committed and read-ahead state both move and pending symbol characters are dropped, so
        // the next token starts exactly at newPosition.
        _cachedCurrentPosition = newPosition;
        _cachedNumToIncludeInNextToken = 0;
        _currentPosition = newPosition;
        _currentNumToIncludeInNextToken = 0;
        cacheNext();
    }

    /**
     * Tried in this order and the first match wins, so three double quotes form one token rather
     * than three.
     */
    private static final String[] SPECIAL_TOKENS = new String[] {
            "[", "]", "{", "}", "//", "/*", "*/", ".", "=", "\"\"\"", "\"", "'"
    };

    public String peek() {
        return _cachedNext;
    }

    /**
     * Makes the end of the peeked token the current position before reading ahead, so getPosition
     * then gives the end of the returned token; returns null once the data is used up.
     */
    public String next() {
        String previousVal = _cachedNext;
        _currentPosition = _cachedCurrentPosition;
        _currentNumToIncludeInNextToken = _cachedNumToIncludeInNextToken;
        cacheNext();
        return previousVal;
    }

    /**
     * For "apply plugin: 'android'" successive tokens are "apply", " plugin:", " '", "android",
     * "'", then null; whitespace at the end of the data becomes a last whitespace-only token.
     */
    public void cacheNext() {
        int startPosition = _cachedCurrentPosition;
        boolean hasReadContent = false;
        while (true) {
            // Still need to read in the token.
            if (_cachedNumToIncludeInNextToken > 0) {
                // A pending symbol is taken one character per pass, and the token ends right after
                // it.
                _cachedNumToIncludeInNextToken -= 1;
                _cachedCurrentPosition += 1;
                if (_cachedNumToIncludeInNextToken == 0) {
                    break;
                }
                continue;
            }

            // Copy up to the first whitespace character (leading whitespace
            // is included in the token).
            if (_data.length() > _cachedCurrentPosition) {
                char currentChar = _data.charAt(_cachedCurrentPosition);
                if (Character.isWhitespace(currentChar)) {
                    if (!hasReadContent) {
                        _cachedCurrentPosition += 1;
                        continue;
                    } else {
                        break;
                    }
                }
            } else {
                break;
            }

            boolean shouldBreak = false;
            boolean foundSpecialToken = false;
            for (final String specialToken : SPECIAL_TOKENS) {
                final int tokenLen = specialToken.length();
                if (_data.length() + 1 > _cachedCurrentPosition + tokenLen) {
                    final String stringAtPos = _data.substring(
                            _cachedCurrentPosition, _cachedCurrentPosition
                                    + tokenLen);
                    if (stringAtPos.equals(specialToken)) {
                        _cachedNumToIncludeInNextToken = tokenLen;
                        foundSpecialToken = true;
                        // Text was already read, so the token ends before the symbol, which stays
                        // pending and becomes the next token on its own.
                        if (hasReadContent) {
                            shouldBreak = true;
                        }
                        break;
                    }
                }
            }
            if (shouldBreak) {
                break;
            }
            // The special token is read in on the following iterations.
            if (foundSpecialToken) {
                continue;
            }

            hasReadContent = true;
            _cachedCurrentPosition += 1;
        }

        // Nothing consumed means the data is used up.
        if ((_cachedCurrentPosition - startPosition) == 0) {
            _cachedNext = null;
        } else {
            _cachedNext = _data.substring(startPosition, _cachedCurrentPosition);
        }
    }

    /**
     * Returns the text between an opening quote token and its closing quote, or null if the token
     * is not a quote. For 'abc' at offset 0 it returns abc and sets position 4, so the closing
     * quote is the next token.
     */
    public String extractString() {
        String next = next().trim();
        QuoteType stringType = null;

        if (QuoteType.DOUBLE_QUOTES.matches(next)) {
            stringType = QuoteType.DOUBLE_QUOTES;
        } else if (QuoteType.SINGLE_QUOTES.matches(next)) {
            stringType = QuoteType.SINGLE_QUOTES;
        } else if (QuoteType.TRIPLE_QUOTES.matches(next)) {
            stringType = QuoteType.TRIPLE_QUOTES;
        } else {
            // Last token wasn't the start of a string so this is invalid.
            return null;
        }

        // Quote is starting at current position.
        final int initialPosition = _currentPosition;
        int currentPosition = _currentPosition;
        char currentChar;
        boolean escaping = false;
        int charactersOfStringEndingRead = 0;
        while (currentPosition < _data.length()) {
            currentChar = _data.charAt(currentPosition++);
            // The character after a backslash is skipped, so an escaped quote never closes the
            // string.
            if (escaping) {
                escaping = false;
                continue;
            }

            if (currentChar == '\'' && QuoteType.SINGLE_QUOTES.equals(stringType)) {
                charactersOfStringEndingRead += 1;
                break;
            } else if (currentChar == '"' && QuoteType.DOUBLE_QUOTES.equals(stringType)) {
                charactersOfStringEndingRead += 1;
                break;
            } else if (currentChar == '"' && QuoteType.TRIPLE_QUOTES.equals(stringType)) {
                charactersOfStringEndingRead += 1;
                if (charactersOfStringEndingRead == 3) {
                    break;
                }
            } else if (currentChar == '\\') {
                charactersOfStringEndingRead = 0;
                escaping = true;
            } else {
                charactersOfStringEndingRead = 0;
            }
        }
        
        // Stop the next tokenizer from reading the ending quote.
        // Move back to the correct position.
        final int stringEnding = currentPosition - charactersOfStringEndingRead;
        // Without a closing quote the scan runs to the end of the data and everything read is
        // returned, less any trailing '"' run counted toward a triple close.
        setPosition(stringEnding);
        return _data.substring(initialPosition, stringEnding);
    }
}
