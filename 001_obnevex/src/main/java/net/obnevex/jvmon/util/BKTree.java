/*
 * A BK-tree that stores objects under a string key and finds those whose key lies within a given
 * distance of a query, using TextSearch.levenshteinDistance. add walks down from the root by
 * distance until it reaches a free child slot. search walks the tree recursively, visiting only
 * children whose edge distance can still hold a match, and keeps the nearest results in order.
 */
package net.obnevex.jvmon.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class BKTree<T> {

    /**
     * Pairs a matched node with its distance to the query, so that results can be sorted by
     * closeness.
     */
    private static class NodeAndDistance<T> {
        Node<T> node;
        int distance;

        public NodeAndDistance(Node<T> node, int distance) {
            this.node = node;
            this.distance = distance;
        }
    }

    private static class Node<T> {
        String value;
        T object;
        /**
         * Children are keyed by their distance to this node's value, so each node holds at most
         * one direct child per distance.
         */
        Map<Integer, Node<T>> children = new HashMap<>();

        Node(T object, String value) {
            this.value = value;
            this.object = object;
        }
    }

    private Node<T> root;

    public BKTree() {
    }

    public void add(T object) {
        add(object, object.toString());
    }

    /**
     * For example, with root "cat", adding "cut" (distance 1) goes under key 1 of the root, and
     * adding "cart" then goes to the "cut" node first and lands under key 2 there. An equal string
     * has distance 0 and is chained under key 0, so duplicates are kept rather than replaced.
     */
    public void add(T object, String value) {
        if (root == null) {
            root = new Node<>(object, value);
            return;
        }
        Node<T> current = root;
        int distance;
        while (true) {
            distance = TextSearch.levenshteinDistance(value, current.value);
            Node<T> child = current.children.get(distance);
            if (child == null) {
                break;
            } else {
                current = child;
            }
        }
        // The loop stops at the first node that has no child at this distance, so this slot is
        // known to be empty.
        current.children.put(distance, new Node<>(object, value));
    }

    public List<T> search(String query, int maxDist, int maxResult) {
        return searchNodes(query, maxDist, maxResult).stream().map(x -> x.node.object).collect(Collectors.toList());
    }

    private List<NodeAndDistance<T>> searchNodes(String query, int maxDist, int maxResult) {
        List<NodeAndDistance<T>> result = new ArrayList<>();
        searchRecursive(root, query, maxDist, maxResult, result);
        return result;
    }

    /**
     * Adding a match re-sorts the whole list and then drops the farthest entry once the size
     * exceeds maxResult, so the list always holds the closest maxResult matches found so far.
     * Reaching that size does not stop the walk.
     */
    private void searchRecursive(Node<T> node, String query, int maxDist, int maxResult, List<NodeAndDistance<T>> result) {
        if (node == null) {
            return;
        }

        int distance = TextSearch.levenshteinDistance(query, node.value);

        if (distance <= maxDist) {
            result.add(new NodeAndDistance<>(node, distance));
            result.sort(Comparator.comparing(item -> item.distance));
            if (result.size() > maxResult) {
                result.remove(result.size() - 1);
            }
        }

        // By the triangle inequality, a match can only lie under children keyed between
        // distance-maxDist and distance+maxDist. For example, with distance 3 and maxDist 1 only
        // keys 2, 3 and 4 are visited. Negative keys simply find no child.
        int start = distance - maxDist;
        int end = distance + maxDist;

        for (int i = start; i <= end; i++) {
            Node<T> child = node.children.get(i);
            if (child != null) {
                searchRecursive(child, query, maxDist, maxResult, result);
            }
        }
    }
}
