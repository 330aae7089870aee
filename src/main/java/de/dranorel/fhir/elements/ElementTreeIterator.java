/*
 * Walks an element tree in pre-order using an explicit stack instead of recursion; each call to
 * next pops one node and pushes its children.
 */
package de.dranorel.fhir.elements;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * De-recursing pre-order traversal of an element tree.
 */
public final class ElementTreeIterator implements Iterator<IElementTreeNode> {

    private final Deque<IElementTreeNode> stack;

    ElementTreeIterator(final IElementTreeNode rootNode) {
        this.stack = new ArrayDeque<>();
        this.stack.addFirst(rootNode);
    }

    @Override
    public boolean hasNext() {
        return !this.stack.isEmpty();
    }

    @Override
    public IElementTreeNode next() {
        if (this.stack.isEmpty()) {
            throw new NoSuchElementException();
        }
        final IElementTreeNode nextElement = this.stack.removeFirst();

        // Children are pushed in reverse, so for children A, B, C the stack front reads A, B, C
        // and A comes out next.
        nextElement.getChildren().reverse().forEach(this.stack::addFirst);
        return nextElement;
    }

}
