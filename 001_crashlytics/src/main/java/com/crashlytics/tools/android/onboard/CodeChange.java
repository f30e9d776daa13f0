/*
 * Describes a titled set of edits to one Code target and applies them in position order. Each edit
 * is a BlockChange: either an Insertion at one offset or a Deletion over a range. The constructor
 * copies the edits into a list sorted by compareTo. applyChange wraps the sorted edits between the
 * target's start and complete calls. getPrettyTitle replays the same edits into a counting stub
 * instead of real code, and isSameAs compares titles, edit lists and the targets' current text.
 */
package com.crashlytics.tools.android.onboard;

import com.crashlytics.tools.utils.StringUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a description of a set of changes that should be applied to some
 * file.
 */
public class CodeChange implements HasChange {
    /**
     * Base edit spanning original offsets _start to _end; its applyChange does nothing, so each
     * subclass supplies the real edit.
     */
    public abstract static class BlockChange implements Comparable<BlockChange>, HasChange {
        protected final int _start;
        protected final int _end;
        protected final ChangePriority _priority;

        public BlockChange(int start, int end, ChangePriority type) {
            _start = start;
            _end = end;
            _priority = type;
        }

        public int getStart() {
            return _start;
        }

        public int getEnd() {
            return _end;
        }

        @Override
        public ChangePriority getPriority() {
            return _priority;
        }

        /**
         * Orders by start offset, and at equal starts a Deletion sorts after the other change, so
         * the insertion goes first. Through FileCode, inserting "ab" at 10 and then deleting 10 to
         * 15 keeps "ab" at 10 and removes original characters 10 to 14. In the reverse order the
         * offset falls by 5 first, so the insertion lands at index 5.
         */
        public int compareTo(BlockChange o) {
            int compare = _start - o.getStart();

            if (compare == 0) {
                if ((this instanceof Deletion)) {
                    compare = 1;
                } else if ((o instanceof Deletion)) {
                    compare = -1;
                }
            }
            return compare;
        }

        public void applyChange(Code code) throws Code.CodeModificationException {
            // do nothing
        }

        public String toString() {
            return "Change from position " + _start + " to " + _end + ":";
        }
    }

    public static class Deletion extends BlockChange {
        public Deletion(int startOffset, int endOffset, ChangePriority priority) {
            super(startOffset, endOffset, priority);
        }

        @Override
        public void applyChange(Code code) throws Code.CodeModificationException {
            // Passes a length, not an end: a Deletion from 4 to 9 removes 5 characters starting at
            // original offset 4.
            code.delete(_start, _end - _start);
        }

        @Override
        public String toString() {
            return "Delete from position " + _start + " to " + _end + ":";
        }

        /**
         * Equal only when class, both offsets and priority match; isSameAs relies on this through
         * List.equals, and hashCode mixes the same three fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Deletion deletion = (Deletion) o;

            if (_end != deletion._end) {
                return false;
            }

            if (_start != deletion._start) {
                return false;
            }

            if (_priority != deletion._priority) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = _priority.hashCode();
            result = 31 * result + _start;
            result = 31 * result + _end;
            return result;
        }
    }

    /**
     * Zero-width change: start and end are the same offset, and _content goes in at that point.
     */
    public static class Insertion extends BlockChange {
        protected final String _content;

        public Insertion(int startOffset, String content) {
            this(startOffset, content, ChangePriority.NEW);
        }


        public Insertion(int startOffset, String content, ChangePriority priority) {
            super(startOffset, startOffset, priority);
            this._content = content;
        }

        @Override
        public void applyChange(Code code) throws Code.CodeModificationException {
            code.insert(_start, _content);
        }

        @Override
        public String toString() {
            return "Insert at position " + _start + ":" + "\n" + _content;
        }

        /**
         * Also compares the inserted text, so two insertions at one offset with different content
         * differ; _content must be non-null here and in hashCode, since both call methods on it.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Insertion insertion = (Insertion) o;

            if (_end != insertion._end) {
                return false;
            }

            if (_start != insertion._start) {
                return false;
            }

            if (!_content.equals(insertion._content)) {
                return false;
            }

            if (_priority != insertion._priority) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = _priority.hashCode();
            result = 31 * result + _start;
            result = 31 * result + _end;
            result = 31 * result + _content.hashCode();
            return result;
        }
    }

    /**
     * Builds a change with no edits against an empty StubCode, for which isEmpty is true and
     * toString reports that no changes were detected.
     */
    public static CodeChange createEmptyChange(String changeTitle) {
        return new CodeChange(changeTitle, new StubCode(""), Collections.<BlockChange>emptyList());
    }

    private final Code _targetCode;
    private final String _changeTitle;
    private final List<BlockChange> _changes;
    private final ChangePriority _type;

    public CodeChange(String changeTitle,
                      Code targetCode,
                      Collection<BlockChange> changes) {
        // The priority is whatever ChangePriority.getMax computes from the edits.
        this(changeTitle, targetCode, changes, ChangePriority.getMax(changes));
    }

    public CodeChange(String changeTitle,
                      Code targetCode,
                      Collection<BlockChange> changes,
                      ChangePriority type) {
        if (null == changeTitle) {
            throw new IllegalArgumentException("Change title must not be null.");
        }
        if (null == targetCode) {
            throw new IllegalArgumentException("Target Code must not be null.");
        }
        if (null == changes) {
            throw new IllegalArgumentException("Changes must not be null.");
        }

        _type = type;
        _changeTitle = changeTitle;
        _targetCode = targetCode;
        // Sorts a private copy, so the caller's collection keeps its order, while applyChange,
        // toString and isSameAs all see the sorted list.
        _changes = new LinkedList<BlockChange>(changes);
        Collections.sort(_changes);
    }

    public Code getTarget() {
        return _targetCode;
    }

    /**
     * Pairs the lists position by position: both null counts as same, one null or different sizes
     * as different, and any pair failing isSameAs makes the result false.
     */
    public static boolean isSame(List<CodeChange> onboardChanges1, List<CodeChange> onboardChanges2) {
        if (onboardChanges1 == null && onboardChanges2 == null) {
            return true;
        }
        if (onboardChanges1 == null || onboardChanges2 == null || onboardChanges1.size() != onboardChanges2.size()) {
            return false;
        }

        Iterator<CodeChange> onboardChanges1Itr = onboardChanges1.iterator();
        Iterator<CodeChange> onboardChanges2Itr = onboardChanges2.iterator();

        boolean isSame = true;
        while (onboardChanges1Itr.hasNext() && onboardChanges2Itr.hasNext()) {
            CodeChange change1 = onboardChanges1Itr.next();
            CodeChange change2 = onboardChanges2Itr.next();
            if (!change1.isSameAs(change2)) {
                isSame = false;
            }
        }
        return isSame;
    }

    @Override
    public ChangePriority getPriority() {
        return _type;
    }

    /**
     * An IOException from reading either target's text yields false rather than propagating; edit
     * lists compare element by element in sorted order.
     */
    public boolean isSameAs(CodeChange that) {
        try {
            return _changeTitle.equals(that._changeTitle)
                    && _changes.equals(that._changes)
                    && _targetCode.getCode().equals(that._targetCode.getCode());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * complete runs in the finally block even when an edit throws, and the exception then reaches
     * the caller; sorted order matters because FileCode rejects offsets below the last one used.
     */
    public void applyChange(Code code) throws Code.CodeModificationException {
        try {
            code.start();

            for (BlockChange change : _changes) {
                change.applyChange(code);
            }
        } catch (Code.CodeModificationException exception) {
            throw exception;
        } finally {
            code.complete();
        }
    }

    public void applyChange() throws Code.CodeModificationException {
        applyChange(_targetCode);
    }

    public String getTitle() {
        return _changeTitle;
    }

    /**
     * Include a count of changes in the title, if possible.
     */
    public String getPrettyTitle() {
        // Atomic holders let the anonymous stub below update counts, since locals it captures must
        // be effectively final.
        final AtomicInteger numChanges = new AtomicInteger(0);
        final AtomicBoolean hasDeletions = new AtomicBoolean(false);

        // Records edits instead of performing them; complete is overridden to do nothing.
        Code changeVisitor = new StubCode("") {
            public void delete(int start, int numChars) throws Code.CodeModificationException {
                hasDeletions.set(true);
            }

            public void insert(int start, String text) throws Code.CodeModificationException {
                if (!StringUtils.isWhitespace(text)) {
                    numChanges.incrementAndGet();
                }
            }

            @Override
            public void complete() throws Code.CodeModificationException {
            }
        };

        try {
            applyChange(changeVisitor);
            // Any deletion switches the noun to "change". One deletion plus three non-whitespace
            // insertions gives "T (3 changes)"; with nothing counted and no deletion it reads "T
            // (no additions)".
            String changeOrAddition = hasDeletions.get() ? "change" : "addition";

            if (numChanges.get() == 0) {
                return String.format("%s (no %ss)", _changeTitle, changeOrAddition);
            } else if (numChanges.get() == 1) {
                return String.format("%s (1 %s)", _changeTitle, changeOrAddition);
            } else {
                return String.format("%s (%s %ss)", _changeTitle, numChanges.get(), changeOrAddition);
            }
        } catch (Code.CodeModificationException e) {
            // If replaying fails, the title comes back without a count.
            return String.format("%s", _changeTitle);
        }
    }

    public boolean isEmpty() {
        return _changes.size() == 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        if (_changes.size() == 0) {
            builder.append("Did not detect any changes required to ");
            builder.append(_changeTitle);
        } else {
            builder.append("Change Type: " + _type + " | ");
            builder.append("Updating ");
            builder.append(_changeTitle);
            builder.append(" with the following changes:\n");

            for (BlockChange change : _changes) {
                builder.append("---------------------------------------------\n");
                builder.append(change);
                builder.append("\n");
            }
            builder.append("---------------------------------------------\n");
        }

        return builder.toString();
    }

    /**
     * Returns the internal sorted list itself, not a copy.
     */
    public List<BlockChange> getChanges() {
        return _changes;
    }

}
