package com.crashlytics.tools.ide.onboard;

import com.crashlytics.tools.ide.onboard.Code.CodeModificationException;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a set of changes that should be applied to a particular code file.
 * 
 */
public class CodeChange {
    /**
     * Kept sorted by start offset, so block changes are applied in ascending position order.
     */
    private final List<CodeChange.BlockChange> _changes;
    private final String _changeTitle;
    private final Code _targetCode;

    /**
     * Creates a NoChange instance that contains just the given, provided Code.
     * 
     * @param changeTitle
     *            The custom title to use for the CodeChange.
     * @param code
     *            The code to set as the target.
     * 
     * @return A CodeChange instance with no changes.
     */
    public static CodeChange createEmptyChange(final String changeTitle,
            final String code) {
        return new CodeChange(changeTitle, new StubCode(code),
                Collections.<CodeChange.BlockChange> emptyList());
    }

    /**
     * Creates a new Code Change.
     * 
     * @param changeTitle
     *            A human readable version of the change to be made.
     * @param targetCode
     *            The code to modify.
     * @param changes
     *            The list of block changes to make to the target code.
     */
    public CodeChange(final String changeTitle, final Code targetCode,
            final Collection<CodeChange.BlockChange> changes) {
        if (changeTitle == null) {
            throw new IllegalArgumentException(
                    "Change title must not be null.");
        } else if (targetCode == null) {
            throw new IllegalArgumentException(
                    "Target Code must not be null.");
        } else if (changes == null) {
            throw new IllegalArgumentException("Changes must not be null.");
        }

        _changeTitle = changeTitle;
        _targetCode = targetCode;
        // Copied so that sorting and later changes to the caller's collection cannot affect each
        // other.
        _changes = new LinkedList<BlockChange>(changes);
        Collections.sort(_changes);
    }

    /**
     * Gets the target code to modify in the changes.
     */
    public Code getTarget() {
        return _targetCode;
    }

    /**
     * Compares two lists of changes and validates they each have the same
     * representation (same size and {@link CodeChange#isSameAs(CodeChange)}
     * passes).
     * 
     * @param onboardChanges1
     *            The first list of changes to be compared.
     * @param onboardChanges2
     *            The second list of changes to be compared.
     * 
     * @return {@code true} If the lists are the same, {@code false} otherwise.
     */
    public static boolean isSame(final List<CodeChange> onboardChanges1,
            final List<CodeChange> onboardChanges2) {
        boolean isSame = true;

        // Two null lists count as the same; one null list and one non-null list never do.
        if (onboardChanges1 == null && onboardChanges2 == null) {
            return true;
        } else if ((onboardChanges1 == null && onboardChanges2 != null)
                || (onboardChanges1 != null && onboardChanges2 == null)
                || onboardChanges1.size() != onboardChanges2.size()) {
            return false;
        }

        final Iterator<CodeChange> onboardChanges1Itr = onboardChanges1
                .iterator();
        Iterator<CodeChange> onboardChanges2Itr = onboardChanges2.iterator();
        // The sizes were checked to be equal above, so both iterators run out together.
        while (onboardChanges1Itr.hasNext() && onboardChanges2Itr.hasNext()) {
            final CodeChange change1 = onboardChanges1Itr.next();
            final CodeChange change2 = onboardChanges2Itr.next();

            // Keeps looping after a mismatch; the result is still false once any pair differs.
            if (!change1.isSameAs(change2)) {
                isSame = false;
            }
        }

        return isSame;
    }

    /**
     * Checks if two changes are the same. Deemed the same if the names and list
     * of block changes are the same, as well as the {@Code targetCode} has the
     * same code in it.
     * 
     * @param that
     *            The other {@link CodeChange}.
     * 
     * @return {@code true} if the changes are the same, {@code false}
     *         otherwise.
     */
    public boolean isSameAs(final CodeChange that) {
        try {
            // A block change without its own equals override compares by identity, so two lists
            // holding distinct plain BlockChange objects never match.
            if (_changeTitle.equals(that._changeTitle)
                    && _changes.equals(that._changes)
                    && _targetCode.getCode().equals(that._targetCode.getCode())) {
                return true;
            }
        } catch (IOException e) {
            // Code that cannot be read is treated as not the same.
        }

        return false;
    }

    /**
     * Applies a set of block changes to a given target visitor. Block changes
     * must be within the code being visited.
     * 
     * @param code
     *            The code to be modified based on the {@link CodeChange}
     *            instance.
     * 
     * @throws CodeModificationException
     *             If there is an error performing a change in the Visitor.
     */
    public void applyChange(final Code code)
            throws CodeModificationException {
        try {
            // start is always paired with complete in the finally block, even when a block change
            // throws.
            code.start();

            // Offsets are applied as stored in ascending order; each edit may shift the text after
            // it, and the code does nothing to adjust for that.
            for (final CodeChange.BlockChange change : _changes) {
                change.applyChange(code);
            }
        } catch (CodeModificationException exception) {
            throw exception;
        } finally {
            code.complete();
        }
    }

    /**
     * Gets the title of the change that can be displayed to the users.
     * 
     * @return The title representing the changes.
     */
    public String getTitle() {
        return _changeTitle;
    }

    /**
     * Gets the "pretty" title of the change that can be displayed to the users.
     * The difference with the {@code pretty} vs. the normal title is that the
     * {@code pretty} title includes information about the number of change
     * blocks that will be affected by the changes as well as identifying the
     * changes as another "addition" to the code vs. a change/update.
     * 
     * @return The pretty title representing the changes.
     */
    public String getPrettyTitle() {
        // Count how many insertions exist in total.
        final AtomicInteger numChanges = new AtomicInteger(0);

        // Track whether any change block has a deletion.
        final AtomicBoolean hasDeletions = new AtomicBoolean(false);
        // A counting visitor: running the changes against it tallies insertions and notes
        // deletions without touching any real code.
        final Code changeVisitor = new StubCode("") {
            @Override
            public void delete(final int offset, final int length)
                    throws CodeModificationException {
                hasDeletions.set(true);
            }

            @Override
            public void insert(final int offset, final String codeToInsert)
                    throws CodeModificationException {
                numChanges.incrementAndGet();
            }

            // complete is left as a no-op because applyChange always calls it.
            @Override
            public void complete() throws CodeModificationException {
                // No operation
            }
        };

        try {
            applyChange(changeVisitor);

            // Any deletion makes the title say "change", otherwise "addition"; for example, 3
            // insertions and no deletions gives "Title (3 additions)".
            String changeOrAddition = hasDeletions.get() ? "change"
                    : "addition";

            // Determine if no code changes indeed, or if some.
            if (numChanges.get() == 0) {
                return String.format("%s (no %ss)", _changeTitle,
                        changeOrAddition);
            } else if (numChanges.get() == 1) {
                return String.format("%s (1 %s)", _changeTitle,
                        changeOrAddition);
            } else {
                return String.format("%s (%s %ss)", _changeTitle,
                        numChanges.get(), changeOrAddition);
            }
        } catch (CodeModificationException e) {
            // If counting fails, falls back to the plain title.
            return String.format("%s", _changeTitle);
        }
    }

    /**
     * Checks to see if there are any changes represented in the
     * {@link CodeChange} instance.
     * 
     * @return {@code true} if there are no changes, {@code false} otherwise.
     */
    public boolean isEmpty() {
        if (_changes.size() == 0) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "Changing:" + _changeTitle + " with " + _changes;
    }

    /**
     * Represents a single change to block of code in a file. A change can be an
     * insertion, deletion, etc.
     * 
     */
    public static abstract class BlockChange implements Comparable<BlockChange> {
        protected final int _start;
        protected final int _end;

        public BlockChange(final int start, final int end) {
            _start = start;
            _end = end;
        }

        public int getStart() {
            return _start;
        }

        public int getEnd() {
            return _end;
        }

        @Override
        public int compareTo(final BlockChange o) {
            // Orders by start offset only. The subtraction is safe only while offsets stay far
            // from the int limits, which holds for non-negative offsets.
            return _start - o.getStart();
        }

        /**
         * Applies the block change to the specified Visitor. Each block change
         * uses different Visitor methods to carry out its change.
         * 
         * @param target
         *            The visitor on which to effect changes.
         */
        public void applyChange(final Code target)
                throws CodeModificationException {
            // No operation
        }

        @Override
        public String toString() {
            return "(change " + _start + ":" + _end
                    + ")";
        }
    }

    /**
     * Removes the range from start up to, but not including, end; for example, 4:10 deletes 6
     * characters.
     */
    public static class Deletion extends BlockChange {
        public Deletion(final int startOffset, final int endOffset) {
            super(startOffset, endOffset);
        }

        public void applyChange(final Code target)
                throws CodeModificationException {
            // Expects end to be at least start, or the length becomes negative.
            target.delete(_start, _end - _start);
        }

        @Override
        public String toString() {
            return "(delete " + _start + ":" + _end + ")";
        }

        @Override
        public boolean equals(final Object aThat) {
            if (this == aThat) {
                return true;
            }
            if (!(aThat instanceof Deletion)) {
                return false;
            }
            final Deletion that = (Deletion) aThat;
            if (that._start == _start && that._end == _end) {
                return true;
            }
            return false;
        }
    }

    /**
     * Start and end are equal, so the change takes up no range in the original code.
     */
    public static class Insertion extends BlockChange {
        private final String _content;

        public Insertion(final int startOffset, final String content) {
            super(startOffset, startOffset);
            _content = content;
        }

        public void applyChange(final Code target)
                throws CodeModificationException {
            target.insert(_start, _content);
        }

        @Override
        public String toString() {
            return "(insert " + _content + " " + _start + ")";
        }

        @Override
        public boolean equals(final Object aThat) {
            if (this == aThat) {
                return true;
            }
            if (!(aThat instanceof Insertion)) {
                return false;
            }
            final Insertion that = (Insertion) aThat;
            if (that._start == _start && that._end == _end
                    && that._content.equals(_content)) {
                return true;
            }
            return false;
        }
    }
}
