package com.crashlytics.tools.utils;

import com.google.common.base.Optional;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class GradleParser {
    private GradleTokenizer _tokenizer;

    /**
     * The position is -1 for REACHED_EOF; otherwise it is an offset into the tokenized data.
     */
    public static class SearchResult {
        enum Result {
            FOUND,
            NOT_FOUND_IN_REGION,
            REACHED_EOF
        };

        private Result _searchResult;
        private int _position = -1;

        private SearchResult(final Result searchResult, final int position) {
            _searchResult = searchResult;
            _position = position;
        }

        public static SearchResult eof() {
            return new SearchResult(Result.REACHED_EOF, -1);
        }

        /**
         * Rejects negative offsets so -1 stays reserved for eof().
         */
        public static SearchResult notFound(final int lastOffsetOfSearch) {
            if (lastOffsetOfSearch < 0) {
                throw new IllegalArgumentException(
                        "Last position of search was out of bounds, search expected non-negative search region");
            }
            return new SearchResult(Result.NOT_FOUND_IN_REGION,
                    lastOffsetOfSearch);
        }

        public static SearchResult found(final int lastIndexOfResult) {
            return new SearchResult(Result.FOUND, lastIndexOfResult);
        }

        public boolean wasFound() {
            if (Result.FOUND == _searchResult) {
                return true;
            }

            return false;
        }

        public Result getResult() {
            return _searchResult;
        }

        public int getPosition() {
            return _position;
        }

        @Override
        public String toString() {
            return "Search Result: " + _searchResult + " (" + _position + ")";
        }
    }

    /**
     * A search result that also holds the tokens matched, as they stand in the data (leading
     * whitespace included), so the matched text can be measured back from the position.
     */
    public static class TokenSearchResult extends SearchResult {
        private final List<String> _tokens;

        private TokenSearchResult(final Result searchResult, final int position,
                final List<String> tokens) {
            super(searchResult, position);
            _tokens = tokens;
        }

        public List<String> getTokens() {
            return _tokens;
        }
    }

    public GradleParser(final GradleTokenizer tokenizer) {
        _tokenizer = tokenizer;
    }

    public final static String[] ANDROID_PLUGIN_STRINGS = new String[] {
            "apply", "plugin:", "'", "android", "'"
    };

    public final static String[] ANDROID_APPLICATION_PLUGIN_STRINGS = new String[] {
            "apply", "plugin:", "'", "com", ".", "android", ".", "application", "'"
    };

    public final static String[] CRASHLYTICS_PLUGIN_STRINGS = new String[] {
            "apply", "plugin:", "'", "crashlytics", "'"
    };

    /**
     * Consumes tokens up to the '}' that closes the current block, adding token lengths onto
     * delta. Nested blocks are skipped by recursion. Returns -1 if the data ends before that
     * brace.
     */
    private int passThroughCodeBlock(int delta,
            boolean returnAfterExitBracket) {
        String token = _tokenizer.next();
        while (token != null) {
            int length = token.length();
            String trimmedToken = token.trim();
            if (trimmedToken.equals("{")) {
                int result = passThroughCodeBlock(delta
                        + length, true);
                if (result == -1) {
                    return -1;
                } else {
                    delta = result;
                }
            } else if (trimmedToken.equals("}")) {
                // Whether the length of the closing brace is counted depends on the flag, so
                // callers can point either before or after the '}'.
                return returnAfterExitBracket ? delta + length : delta;
            } else {
                delta = delta + length;
            }

            token = _tokenizer.next();
        }

        return -1;
    }

    /**
     * Starts from the beginning of the data and looks for the tokens appearing one after another,
     * ignoring surrounding whitespace. The returned offset is the end of the last matched token.
     */
    public TokenSearchResult findTokenSet(final String... tokens) {
        _tokenizer.reset();
        int currentItem = 0;
        boolean found = false;
        String currentToken = _tokenizer.next();
        int currentOffset = 0;
        List<String> matchedTokens = new LinkedList<String>();
        while (!found) {
            if (currentItem == tokens.length) {
                found = true;
                break;
            } else if (currentToken == null) {
                break;
            }

            final String itemToCheck = tokens[currentItem];
            final String currentTokenFromGradle = currentToken
                    .trim();
            if (itemToCheck.equals(currentTokenFromGradle)) {
                currentItem += 1;
                matchedTokens.add(currentToken);
            } else {
                // On a mismatch the token that broke the match is not checked again as a new first
                // token, so a match can be missed when the first token repeats.
                currentItem = 0;
                matchedTokens.clear();
            }
            currentOffset += currentToken.length();
            currentToken = _tokenizer.next();
        }

        // A failed search here always reports eof, never notFound.
        if (found) {
            return new TokenSearchResult(SearchResult.Result.FOUND, currentOffset, matchedTokens);
        } else {
            return new TokenSearchResult(SearchResult.Result.REACHED_EOF, -1,
                    Collections.<String>emptyList());
        }
    }

    /**
     * Splits the text into tokens the way this parser reads the data and looks for them in the
     * data, so whitespace differences between the text and the data do not matter.
     */
    public TokenSearchResult tokenizeAndFind(final String text) {
        GradleTokenizer tokenizer = new GradleTokenizer(text);
        List<String> tokens = new LinkedList<String>();
        for (String token = tokenizer.next(); token != null; token = tokenizer.next()) {
            tokens.add(token.trim());
        }
        return findTokenSet(tokens.toArray(new String[tokens.size()]));
    }

    /**
     * The text between the '{' and the '}' of the given nested closures, or absent if they are not
     * found. The text starts at the position findNestedClosures reports.
     */
    public Optional<String> getScopeContent(final String... scope) throws IOException {
        SearchResult start = findNestedClosures(scope);
        if (!start.wasFound()) {
            return Optional.absent();
        }
        SearchResult end = findNestedClosuresEnding(scope);
        if (!end.wasFound()) {
            return Optional.absent();
        }
        return Optional.of(_tokenizer.getContents().substring(start.getPosition(), end.getPosition()));
    }

    /**
     * Whether the text appears anywhere in the data.
     */
    public boolean contains(final String text) {
        return _tokenizer.getContents().contains(text);
    }

    /**
     * Finds the line that applies the Android application plugin, by its old or its new id.
     */
    public SearchResult findAndroidPluginResult() {
        SearchResult result = findTokenSet(ANDROID_PLUGIN_STRINGS);
        if (result.wasFound()) {
            return result;
        }
        return findTokenSet(ANDROID_APPLICATION_PLUGIN_STRINGS);
    }

    /**
     * Finds the text inside the given nested closures; the position is where the text starts in
     * the data.
     */
    public SearchResult findTokenInScope(final String token, final String... scope)
            throws IOException {
        SearchResult scopeStart = findNestedClosures(scope);
        Optional<String> scopeContent = getScopeContent(scope);
        if (!scopeContent.isPresent()) {
            return SearchResult.eof();
        }
        int index = scopeContent.get().indexOf(token);
        if (index == -1) {
            return SearchResult.notFound(scopeStart.getPosition() + scopeContent.get().length());
        }
        return SearchResult.found(scopeStart.getPosition() + index);
    }

    public SearchResult findNestedClosures(String... searchItems)
            throws IOException {
        _tokenizer.reset();
        SearchResult result = findNestedClosuresInScope(Arrays
                .asList(searchItems));
        return result;
    }

    /**
     * Finds a set of tokens with a scoping that matches the provided tokens and
     * returns the position just before the ending '}' of that block.
     * 
     * @param searchItems
     *            The tokens to match in that order.
     * @return The result of the search, holding the position before the block's
     *         ending '}' if found.
     */
    public SearchResult findNestedClosuresEnding(String... searchItems)
            throws IOException {
        _tokenizer.reset();
        SearchResult result = findNestedClosuresInScope(Arrays
                .asList(searchItems));
        if (result.wasFound()) {
            int endOfBlock = passThroughCodeBlock(result.getPosition(),
                    false);
            if (endOfBlock == -1) {
                result = SearchResult.eof();
            } else {
                result = SearchResult.found(endOfBlock);
            }
        }

        return result;
    }

    /**
     * Matches the first identifier as a closure name, then searches inside that closure for the
     * rest. If the rest is not in that closure, it moves on to the next closure with the same
     * name.
     */
    private SearchResult findNestedClosuresInScope(List<String> identifiers)
            throws IOException {
        // No identifiers left, so the whole chain of closures was found.
        if (identifiers.size() == 0) {
            // The tokenizer's absolute position is used here; findClosureInScope returns offsets
            // relative to where its own scan began.
            return SearchResult.found(_tokenizer.getPosition());
        } else {
            final String head = identifiers.get(0);
            final List<String> tail = identifiers.subList(1,
                    identifiers.size());
            SearchResult currentSearch = findClosureInScope(head);
            // Only NOT_FOUND_IN_REGION retries the head; a FOUND or EOF result from the deeper
            // search ends the loop.
            while (currentSearch.wasFound()) {
                currentSearch = findNestedClosuresInScope(tail);
                if (SearchResult.Result.NOT_FOUND_IN_REGION != currentSearch
                        .getResult()) {
                    break;
                }
                currentSearch = findClosureInScope(head);
            }
            return currentSearch;
        }
    }

    /**
     * Finds the next closure within the scope of the current position that
     * matches the provided identifier.
     * 
     * @return The next instance of the identifier followed by a '{', otherwise
     *         NOT_FOUND_IN_REGION, REACHED_EOF for invalid input.
     */
    private SearchResult findClosureInScope(final String identifier)
            throws IOException {
        // Counts from zero, so positions returned here are relative to where the scan began, not
        // absolute offsets.
        int currentPosition = 0;
        String lastToken = null;
        String token = _tokenizer.next();
        while (token != null) {
            currentPosition += token.length();
            final String trimmedToken = token.trim();
            if (trimmedToken.equals("{")) {
                // Assuming that any '{' are starting a block here.
                if (token != null && identifier.equals(lastToken.trim())) {
                    if (token.trim().equals("}")) {
                        return SearchResult.notFound(currentPosition);
                    } else {
                        return SearchResult.found(currentPosition);
                    }
                } else {
                    // Steps over a block whose name did not match, so only the current scope is
                    // searched.
                    currentPosition = passThroughCodeBlock(
                            currentPosition, true);
                }
            } else if (trimmedToken.equals("}")) {
                return SearchResult.notFound(currentPosition);
            } else {
                lastToken = token;
            }

            token = _tokenizer.next();
        }

        return SearchResult.eof();
    }

    /**
     * Given a list of identifiers, finds the correct property in the gradle
     * file.
     * 
     * @param identifiers
     *            List of identifiers to search for.
     * @return {@code true} if the property was found, {@code false} otherwise.
     */
    private boolean findPropertyInScope(final LinkedList<String> identifiers) {
        // Nothing to do if the identifiers list is empty.
        if (identifiers.isEmpty()) {
            return true;
        }

        String token = _tokenizer.next();
        boolean result = false;
        while (token != null) {
            String trimmedToken = token.trim();
            // A closing brace ends the scope, so the search stops there.
            if (isEndOfClosure(trimmedToken)) {
                return false;
            } else if (isStartOfNewClosure(trimmedToken)) {
                passThroughCodeBlock(0, true);
            } else if (isMethodInvocationOrPropertyDefinition(trimmedToken)) {
                // Skips a dotted chain such as a.b.c, so that parts of it are not read as
                // identifiers.
                passThroughNamespace(0, token);
            } else if (trimmedToken.equals(identifiers.get(0))) {
                // Works on a copy, so a failed attempt leaves the caller's list untouched for the
                // next candidate.
                LinkedList<String> identifiersLeft = new LinkedList<String>(
                        identifiers);
                identifiersLeft.pop();

                // All identifiers have been found. Value is directly after the
                // final identifier.
                if (identifiersLeft.size() == 0) {
                    result = true;
                } else {
                    // Go until all of the identifiers are extracted. These will be used to
                    // build the namespace, and then we will search that scope as well.
                    boolean namespaceDeclarationMatchesTargetNamespace = extractIdentifiersFromNamespaceDeclaration(identifiersLeft);
                    if (namespaceDeclarationMatchesTargetNamespace) {
                        result = findPropertyInScope(identifiersLeft);
                    }
                }

                if (result) {
                    return result;
                }
            }

            token = _tokenizer.next();
            if (token == null) {
                result = false;
                break;
            }
        }

        return result;
    }

    private boolean isMethodInvocationOrPropertyDefinition(String trimmedToken) {
        return ".".equals(trimmedToken);
    }

    private boolean isEndOfClosure(String trimmedToken) {
        return "}".equals(trimmedToken);
    }

    private boolean isStartOfNewClosure(String trimmedToken) {
        return "{".equals(trimmedToken);
    }

    /**
     * Matches the remaining identifiers written as a dotted chain, such as .b.c, and accepts a
     * trailing '{' that opens a closure with the rest nested inside. It pops each match off the
     * list it is given.
     */
    private boolean extractIdentifiersFromNamespaceDeclaration(
            LinkedList<String> identifiersToExtract) {
        while(true) {
            // All of the required identifiers were extracted.
            if(identifiersToExtract.size() == 0) {
                return true;
            }
            
            // peek returns null at the end of the data, so this throws a NullPointerException if
            // the data ends here.
            boolean nextTokenIsNamespace = _tokenizer.peek().trim().equals(".");
            if(!nextTokenIsNamespace) {
                // No more namespace separators, look for a '{' in the file.
                break;
            }

            // Skip the namespace separator and compare the next identifier.
            _tokenizer.next();
            boolean nextTokenMatchesNextIdentifier = _tokenizer.peek().trim().equals(identifiersToExtract.get(0));
            if(!nextTokenMatchesNextIdentifier) {
                // Adjust one final time to ensure the next identifier is on the next() token.
                _tokenizer.next();
                return false;
            }
            identifiersToExtract.pop();
            _tokenizer.next();
        }
        
        if(_tokenizer.peek().trim().equals("{")) {
            _tokenizer.next();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Consumes tokens for as long as either the previous token or the next one is '.', and returns
     * the position advanced by the lengths consumed.
     */
    private int passThroughNamespace(int currentPosition,
            String lastToken) {
        String token = _tokenizer.peek();
        while (token != null
                && (".".equals(lastToken.trim()) || ".".equals(token.trim()))) {
            _tokenizer.next();
            currentPosition += token.length();
            lastToken = token;
            token = _tokenizer.peek();
        }
        return currentPosition;
    }

    public boolean isAndroidGradleProject() {
        return findAndroidPluginResult().wasFound();
    }

    public SearchResult findProperty(final String... propertyPath) {
        _tokenizer.reset();
        // findProperty leaves the tokenizer just after the last identifier, where the value
        // begins.
        if (findPropertyInScope(new LinkedList<String>(Arrays
                .asList(propertyPath)))) {
            return SearchResult.found(_tokenizer.getPosition());
        } else {
            return SearchResult.notFound(_tokenizer.getPosition());
        }
    }

    /**
     * Reads a list property of string values, given by a list of namespace
     * identifiers, such as buildscript.repositories.maven.url.
     * 
     * @param propertyPath
     *            The identifiers to search.
     * @return A List of the strings found at the first instance, or null if the
     *         property was not found.
     */
    public List<String> getStringListProperty(final String... propertyPath) {
        _tokenizer.reset();
        SearchResult result = findProperty(propertyPath);
        if (result.wasFound()) {
            removeAnyAssignments();
            return getList();
        } else {
            return null;
        }
    }

    public String getStringProperty(final String... propertyPath) {
        _tokenizer.reset();
        SearchResult result = findProperty(propertyPath);
        if (result.wasFound()) {
            removeAnyAssignments();
            return _tokenizer.extractString();
        } else {
            return null;
        }
    }

    /**
     * Skips an assignment character '=' if it is the next token.
     */
    private void removeAnyAssignments() {
        // Fails with a NullPointerException if nothing follows the property name.
        String next = _tokenizer.peek().trim();
        if (next.equals("=")) {
            _tokenizer.next().trim();
        }
    }

    /**
     * Gets the next set of Strings in a list in the open position of the
     * tokenizer. The list is empty if no list was found.
     */
    private List<String> getList() {
        String next = _tokenizer.next();
        List<String> item = new LinkedList<String>();
        // A value not written as a '[' list yields an empty list, not null.
        if (next.trim().equals("[")) {
            while (next != null) {
                String trimmedNext = next.trim();
                if (trimmedNext.equals("]")) {
                    _tokenizer.next();
                    return item;
                }

                if (trimmedNext.equals(",")) {
                    _tokenizer.next();
                }

                // Each element must be a quoted string; the first element that is not ends the
                // list early.
                String nextString = _tokenizer.extractString();
                if (nextString == null) {
                    return item;
                }
                item.add(nextString);
                next = _tokenizer.peek();
            }
        }
        return item;
    }
}
