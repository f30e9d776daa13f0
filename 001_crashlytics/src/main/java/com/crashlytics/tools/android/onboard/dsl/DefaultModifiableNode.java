/*
 * Models one XML element of the manifest as an editable node that remembers its character offsets
 * in the source, and converts edits into text insertions and deletions. Existing nodes come from
 * `fromDescriptor`, which recurses over the parsed children; new nodes come from `create`, placed
 * at the parent's closing-tag inner location. `getBlockChanges` walks the tree: a new node yields
 * one insertion of its full element text; an existing parent passes the request to its children;
 * an existing leaf whose attributes changed yields a deletion of its range plus a reinsertion.
 * Attribute changes on an existing parent therefore produce no output.
 */
package com.crashlytics.tools.android.onboard.dsl;

import com.crashlytics.tools.android.DeveloperTools;
import com.crashlytics.tools.android.onboard.CodeChange;
import com.crashlytics.tools.android.onboard.HasChange;
import com.crashlytics.tools.android.onboard.OnboardException;
import com.crashlytics.tools.android.onboard.dsl.manifest.NodeTemplate;
import com.crashlytics.tools.utils.StringUtils;
import com.crashlytics.tools.utils.xml.XmlNode;
import com.crashlytics.tools.utils.xml.XmlUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class DefaultModifiableNode implements com.crashlytics.tools.android.onboard.dsl.ModifiableNode {

    /**
     * Offset where the element text starts; for a new node it is the parent's closing-tag inner
     * location, where the insertion goes.
     */
    private final int _nodeStart;
    private final int _depth;
    private final int _nodeEnd;
    /**
     * True from construction for new nodes; for existing ones it becomes true only when
     * `setAttributes` changes a value.
     */
    private boolean _hasChange;
    private final QName _name;
    private final boolean _existed;
    private final String _lineSeparator;
    private final String _whitespace;
    private final Optional<Integer> _startInnerLocation;
    private final Optional<Integer> _closingTagInnerLocation;
    private final List<DefaultModifiableNode> _children;
    /**
     * Becomes true after the first `create`, so only the first created child is passed
     * `isFirstNewChild` = true.
     */
    private boolean _hasAddedAnyChildren = false;
    private final Map<QName, String> _attributes;

    /**
     * Creates a node not from an XML file but from the model. This assumes it
     * will be added later.
     */
    private static DefaultModifiableNode from(DefaultModifiableNode parent,
            NodeTemplate nodeTemplate, boolean isFirstNewChild) {
        DeveloperTools.logD("parent:" + parent);

        // Both parent locations are read with `Optional.get`, which throws IllegalStateException
        // if one is absent; the new node has no locations of its own and no children.
        return new DefaultModifiableNode(nodeTemplate.name, attributes(nodeTemplate),
                parent._closingTagInnerLocation.get(), parent._startInnerLocation.get(),
                Optional.<Integer> absent(), Optional.<Integer> absent(),
                Collections.<DefaultModifiableNode> emptyList(), false, parent._depth + 1,
                isFirstNewChild, parent._lineSeparator);
    }

    private static Map<QName, String> attributes(NodeTemplate nodeTemplate) {
        // Keeps only the template attributes that have a value: `{name: "x", value: absent}` gives
        // `{name: "x"}`.
        return new ImmutableMap.Builder<QName, String>().putAll(Maps.transformValues(
                Maps.filterValues(nodeTemplate.matchedAttributes,
                        new Predicate<Optional<String>>() {
                            @Override
                            public boolean apply(Optional<String> input) {
                                return input.isPresent();
                            }
                        }), new Function<Optional<String>, String>() {
                    @Override
                    public String apply(Optional<String> input) {
                        return input.get();
                    }
                })).build();

    }

    public static DefaultModifiableNode fromDescriptor(XmlNode descriptor,
            final String lineSeparator) {
        // Parsed nodes are marked as existing and never as a first new child.
        return new DefaultModifiableNode(descriptor.getName(), descriptor.getAttributes(),
                descriptor.getStartElementLocation(), descriptor.getEndElementLocation(),
                Optional.of(descriptor.getEndInnerLocation()), descriptor.startInnerLocation(),
                children(descriptor, lineSeparator), true, descriptor.getDepth(), false,
                lineSeparator);
    }

    private static List<DefaultModifiableNode> children(XmlNode descriptor,
            final String lineSeparator) {
        // Builds the whole subtree eagerly, depth first, in source order.
        return new ImmutableList.Builder<DefaultModifiableNode>().addAll(Iterables.transform(
                descriptor.getChildren(), new Function<XmlNode, DefaultModifiableNode>() {
                    @Override
                    public DefaultModifiableNode apply(XmlNode input) {
                        return DefaultModifiableNode.fromDescriptor(input, lineSeparator);
                    }
                })).build();
    }

    public DefaultModifiableNode(QName name, Map<QName, String> attributes, int offset, int endOffset,
            Optional<Integer> endInnerLocation, Optional<Integer> startInnerLocation,
            List<DefaultModifiableNode> children, boolean existed, int depth,
            boolean isFirstNewChild, String lineSeparator) {

        _name = name;

        // Copied into a mutable map so `setAttributes` can edit it whatever map the caller passed.
        _attributes = new HashMap<QName, String>();
        _attributes.putAll(attributes);

        _nodeStart = offset;
        _nodeEnd = endOffset;
        _closingTagInnerLocation = endInnerLocation;
        // A mutable copy, because the given lists are immutable and `create` appends to this one.
        _children = new LinkedList<DefaultModifiableNode>(children);

        _existed = existed;
        // A new node always counts as changed, so it is always emitted.
        _hasChange = !existed;
        _startInnerLocation = startInnerLocation;
        _depth = depth;
        _lineSeparator = lineSeparator;
        _whitespace = XmlUtils.getTabWhitespace(_depth);
    }

    @Override
    public Optional<DefaultModifiableNode> get(final NodeTemplate childNodeTemplate) {
        // Returns the first match, in source order followed by the order of creation.
        return Iterables.tryFind(_children, new Predicate<DefaultModifiableNode>() {
            public boolean apply(DefaultModifiableNode input) {
                return input.matches(childNodeTemplate);
            };
        });
    }

    @Override
    public boolean matches(NodeTemplate childNodeTemplate) {
        return childNodeTemplate.matches(_name, _attributes);
    }

    @Override
    public DefaultModifiableNode create(NodeTemplate childNodeTemplate) throws OnboardException {
        // Only nodes parsed from the file can take new children, since a new node has no source
        // offsets to anchor them.
        if (!_existed) {
            throw new OnboardException(
                    "Creating a child of a child node dynamically is not yet supported." + this
                            + " vs " + childNodeTemplate);
        }

        // A child can only be placed before a closing tag, so the node needs that inner location.
        if (!_closingTagInnerLocation.isPresent()) {
            throw new OnboardException(
                    "Crashlytics does not know where to place this new XML node because it was "
                            + "originally a closed node.");
        }

        DefaultModifiableNode newNode = DefaultModifiableNode.from(this, childNodeTemplate,
                !_hasAddedAnyChildren);
        _children.add(newNode);
        _hasAddedAnyChildren = true;
        return newNode;
    }

    /**
     * Ensures that the given attributes are set in XML node so that they are
     * printed in the final manifest.
     */
    @Override
    public DefaultModifiableNode setAttributes(Map<QName, String> attributes) {
        for (Map.Entry<QName, String> e : attributes.entrySet()) {
            // An equal value is skipped so that `_hasChange` stays false and the element is not
            // rewritten; setting `name="x"` on a node that already has it changes nothing.
            if (_attributes.containsKey(e.getKey()) && _attributes.get(e.getKey()).equals(e.getValue())) {
                continue;
            }
            _hasChange = true;
            _attributes.put(e.getKey(), e.getValue());
        }

        return this;
    }

    private String addWhitespace(String xmlString) {
        // New non-root nodes get one indent unit before the element and, after it, a line
        // separator plus depth-1 units, so the text that follows keeps its indentation.
        if (!_existed && _depth != 0) {
            return (XmlUtils.getTabWhitespace(1) + xmlString + _lineSeparator + XmlUtils.getTabWhitespace(_depth - 1));
        } else {
            return xmlString;
        }
    }

    private boolean isLeaf() {
        return _children.size() == 0;
    }

    /**
     * Returns a list of block changes needed to produce all changes at or below
     * this node.
     */
    public List<CodeChange.BlockChange> getBlockChanges() {

        if (!_existed) {
            DeveloperTools.logD("Adding this node: " + _name);
            // Any children added under a new node are not emitted, because only this node's own
            // element text is inserted.
            return Arrays.<CodeChange.BlockChange> asList(new CodeChange.Insertion(_nodeStart, addWhitespace(XmlUtils
                    .getElementString(_name, _attributes, _whitespace, _lineSeparator)),
                    HasChange.ChangePriority.NEW));
        }

        // Existing parents are never rewritten themselves; only their children's changes are
        // collected.
        if (!this.isLeaf()) {
            // If the node exists and is a parent then pass on the request.
            List<CodeChange.BlockChange> changes = new LinkedList<CodeChange.BlockChange>();
            for (DefaultModifiableNode child : _children) {
                changes.addAll(child.getBlockChanges());
            }
            return changes;
        }

        // Else this node is an existing leaf node

        if (_hasChange) {
            // The deletion removes the range from `_nodeStart` to `_nodeEnd`, and the insertion
            // puts the regenerated element at the same start, both with UPDATE priority.
            return Arrays.<CodeChange.BlockChange> asList(
                    new CodeChange.Deletion(_nodeStart, _nodeEnd, HasChange.ChangePriority.UPDATE),
                    new CodeChange.Insertion(_nodeStart, addWhitespace(XmlUtils.getElementString(_name,
                            _attributes, _whitespace, _lineSeparator)), HasChange.ChangePriority.UPDATE));
        } else {
            return Collections.<CodeChange.BlockChange> emptyList();
        }
    }

    @Override
    public String toString() {
        // Prints the element, its depth and offsets, then its children indented one level below
        // it.
        return XmlUtils.getElementString(_name, _attributes, _whitespace, _lineSeparator) + " ("
                + _depth + " " + _nodeStart + " " + _startInnerLocation + " " + _nodeEnd + ")\n"
                + StringUtils.tabAppender(1).apply(Joiner.on("\n").join(_children));
    }
}
