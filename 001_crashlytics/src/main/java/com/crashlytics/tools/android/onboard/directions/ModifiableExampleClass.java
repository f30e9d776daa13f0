/*
 * Collects edits requested for a template class and turns them into insertions at tagged character
 * offsets in the template text. `addImports`, `addFields` and `create` only record edits: imports
 * and fields go into collections, and `create` keeps one cached
 * `ModifiableExampleMethodInvocation` per `NestedMethodInvocation`, which gathers its own
 * statements and params. `getCodeChange` then looks up each tag in the location map and builds one
 * insertion per tag, indenting the inserted lines to match the text before the offset. `get`,
 * `hasMethodInvocation`, `replace` and `deleteMethodInvocation` report nothing and change nothing,
 * so only additions reach the output. `getCodeChange` reads the state as it is when called, so all
 * edits must come before it.
 */
package com.crashlytics.tools.android.onboard.directions;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.ClassType;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.StubCode;
import com.crashlytics.tools.android.onboard.dsl.ModifiableClass;
import com.crashlytics.tools.android.onboard.dsl.ModifiableMethodInvocation;
import com.crashlytics.tools.android.onboard.dsl.NestedMethodInvocation;
import com.crashlytics.tools.android.onboard.kits.KitUtils;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModifiableExampleClass implements ModifiableClass {

    private final String _exampleClassContents;
    private final ClassType _classType;
    private String _className;
    /**
     * Maps tag names to character offsets in `_exampleClassContents`; every tag that
     * `getCodeChange` asks for must be present.
     */
    private Map<String, Integer> _locationPositions;


    /**
     * Keys in the location map for the insertion points of imports and fields.
     */
    public static String IMPORT_LOCATION_TAG = "imports";
    public static String FIELD_LOCATION_TAG = "fields";

    public ModifiableExampleClass(String className, String exampleClassContents, Map<String, Integer> locationPositions,
            ClassType activity) {
        _className = className;
        _exampleClassContents = exampleClassContents;
        _locationPositions = locationPositions;

        _classType = activity;
    }

    /**
     * Keeps the order of addition and keeps duplicates; each element becomes one inserted line.
     */
    public List<String> _fields = new LinkedList<String>();

    @Override
    public void addFields(ImmutableList<String> fields) throws OnboardException {
        _fields.addAll(fields);
    }

    @Override
    public boolean deleteMethodInvocation(NestedMethodInvocation invocation)
            throws OnboardException {
        // No invocation is ever removed, so the caller is always told false.
        return false;
    }

    /**
     * A set, so repeated imports collapse to one line; lines come out in hash order, not request
     * order.
     */
    public Set<String> _imports = new HashSet<String>();

    @Override
    public void flagUpgrade() {
        return;
    }

    @Override
    public boolean hasMethodInvocation(NestedMethodInvocation method) {
        return false;
    }

    @Override
    public Optional<ModifiableMethodInvocation> replace(NestedMethodInvocation invocation,
            NestedMethodInvocation replacedMethod, List<String> strings) throws OnboardException {

        return Optional.absent();
    }

    @Override
    public ClassType getClassType() {
        return _classType;
    }

    /**
     * Keyed by invocation, so lookups depend on `NestedMethodInvocation` equality; iteration
     * order, and so the order of method blocks in the change list, is unspecified.
     */
    public Map<NestedMethodInvocation, ModifiableExampleMethodInvocation> methodsAdded = new HashMap<NestedMethodInvocation, ModifiableExampleMethodInvocation>();

    @Override
    public Optional<ModifiableMethodInvocation> get(NestedMethodInvocation invocation)
            throws OnboardException {

        return Optional.absent();
    }

    @Override
    public ModifiableMethodInvocation create(NestedMethodInvocation invocation, List<String> params)
            throws OnboardException {
        // A later call for the same invocation returns the cached object and ignores its params:
        // `create(inv, [a])` then `create(inv, [b])` gives one object whose params stay `[a]`.
        ModifiableExampleMethodInvocation methodAdded = methodsAdded.get(invocation);

        if (methodAdded == null) {
            methodAdded = new ModifiableExampleMethodInvocation(params);
            methodsAdded.put(invocation, methodAdded);
        }

        return methodAdded;
    }

    @Override
    public void addImports(ImmutableList<String> imports) throws OnboardException {
        List<String> importLines = new LinkedList<String>();
        for (String importName : imports) {
            // For example, `com.foo.Bar` becomes `import com.foo.Bar;`.
            importLines.add("import " + importName + ";");
        }
        this._imports.addAll(importLines);
    }

    @Override
    public CodeChange getCodeChange() throws OnboardException {

        List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();
        // Imports and fields are each emitted as an insertion even when empty; an empty collection
        // inserts an empty string.
        changes.add(insert(find(ModifiableExampleClass.IMPORT_LOCATION_TAG), this._imports));
        changes.add(insert(find(ModifiableExampleClass.FIELD_LOCATION_TAG), this._fields));

        for (Map.Entry<NestedMethodInvocation, ModifiableExampleMethodInvocation> invocationEntry : methodsAdded
                .entrySet()) {
            NestedMethodInvocation invocation = invocationEntry.getKey();
            ModifiableExampleMethodInvocation modifications = invocationEntry.getValue();
            // Each method block puts the statements from `insertBefore` first, then the invocation
            // line built from the current params, all at the tag of the invocation's parent
            // method.
            changes.add(insert(
                    find(getTag(invocation)),
                    new ImmutableList.Builder<String>().addAll(modifications.getStatements()).add(
                            createMethodInvocationString(invocation, modifications.getParams()))
                            .build()));
        }

        // The whole template text is wrapped as `StubCode`, and the insertions are applied against
        // its offsets.
        return new CodeChange(this._className, new StubCode(this._exampleClassContents), changes);
    }

    private String getTag(NestedMethodInvocation invocation) {
        // For example, parentMethod `onCreate` gives tag `method.onCreate`, which must exist in
        // the location map.
        return "method." + invocation.parentMethod;
    }

    private String createMethodInvocationString(NestedMethodInvocation invocation,
            List<String> params) {
        return KitUtils.createMethodInvocation(invocation, params);
    }

    /**
     * Inserts the given lines at the given location, each followed by a newline
     * and the leading whitespace of the line the location is on.
     */
    private CodeChange.BlockChange insert(int location, Collection<String> lines) {
        String leadingWhitespace = getWhitespace(location);

        StringBuilder insertedLines = new StringBuilder();

        DeveloperTools.logD("location: " + location);

        for (String line : lines) {
            // Each line is followed by a newline and the indent, so the next line and the original
            // text after the offset start at the same column: an indent of four spaces with lines
            // A and B gives `A\n    B\n    `.
            insertedLines.append(line + "\n" + leadingWhitespace);
        }

        return new CodeChange.Insertion(location, insertedLines.toString());
    }

    private int find(String locationByTag) {
        // Unboxing the map value means a tag with no entry throws NullPointerException here.
        return _locationPositions.get(locationByTag);
    }

    private String getWhitespace(int location) {
        // Searches backward from `location`; with no earlier newline the index is -1, so the
        // prefix is taken from the start of the text.
        int newLineIndex = _exampleClassContents.lastIndexOf("\n", location);

        // For contents `ab\n  X` and location 5, the newline is at 2, so `substring(3, 5)` gives
        // two spaces; if the character at `location` is itself a newline, the difference is 0 and
        // the result is empty.
        if (location - newLineIndex > 0) {
            return _exampleClassContents.substring(newLineIndex + 1, location);
        } else {
            return "";
        }
    }

    /**
     * Records the params and the preceding statements for one invocation that will be newly
     * inserted; `existed` is always false.
     */
    public static class ModifiableExampleMethodInvocation implements ModifiableMethodInvocation {

        private final List<String> _params;

        public ModifiableExampleMethodInvocation(List<String> params) {
            // Copied, so `addParameter` never alters the caller's list.
            this._params = new LinkedList<String>(params);
        }

        @Override
        public boolean addParameter(String param) throws OnboardException {
            this._params.add(param);
            // Always appends, even a duplicate, and always reports success.
            return true;
        }

        @Override
        public boolean isParameterSet(String param) throws OnboardException {
            return false;
        }

        private final List<String> _statements = new LinkedList<String>();

        @Override
        public void insertBefore(ImmutableList<String> statements) throws OnboardException {
            _statements.addAll(statements);
        }

        @Override
        public boolean removeParameter(String param) throws OnboardException {
            return false;
        }

        public List<String> getParams() {
            return _params;
        }

        public List<String> getStatements() {
            return _statements;
        }

        @Override
        public boolean existed() {
            return false;
        }

        @Override
        public Optional<String> getParameter(int position) {
            // Positions at or past the end give absent instead of throwing.
            return _params.size() > position ? Optional.of(_params.get(position)) : Optional
                    .<String> absent();
        }
    }
}
